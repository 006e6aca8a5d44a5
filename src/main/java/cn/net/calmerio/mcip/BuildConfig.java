package cn.net.calmerio.mcip;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

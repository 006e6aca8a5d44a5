/*
 * Initialises xUtils at process start, with debug logging following the build type, and keeps the
 * local database config that activities pass to x.getDb.
 */
package cn.net.calmerio.mcip.android.application;

import android.app.Application;

import cn.net.calmerio.mcip.BuildConfig;

import org.xutils.DbManager;
import org.xutils.x;

public class MyApplication extends Application {

	private DbManager.DaoConfig daoConfig;

	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
		x.Ext.setDebug(BuildConfig.DEBUG);
		daoConfig = new DbManager.DaoConfig().setDbName("mcip.db").setDbVersion(1);
	}

	/** 本地数据库的配置，其中的users表保存登录记录 */
	public DbManager.DaoConfig getDaoConfig() {
		return daoConfig;
	}
}

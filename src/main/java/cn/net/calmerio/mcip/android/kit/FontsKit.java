/*
 * Process-wide holder that loads typefaces from assets and reuses them, so each asset path is read
 * from disk once however many TextViews get that font.
 */
package cn.net.calmerio.mcip.android.kit;

import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontsKit {

	private static FontsKit instance;

	/** 已加载的字体，按 assets 路径缓存 **/
	private Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * Created lazily on first call and kept for the life of the process, together with its cache.
	 */
	public static FontsKit getInstance() {
		if (instance == null) {
			instance = new FontsKit();
		}
		return instance;
	}

	/**
	 * 把 textView 的字体换成 assets 中 path 处的字体
	 */
	public void replaceFontFromAsset(TextView textView, String path) {
		Typeface typeface = typefaces.get(path);
		// Cache miss: the font is loaded through the assets of this TextView's context and stored
		// under the path, so later calls with the same path skip createFromAsset.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(textView.getContext().getAssets(), path);
			typefaces.put(path, typeface);
		}
		textView.setTypeface(typeface);
	}

}

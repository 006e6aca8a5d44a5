/*
 * Single static check of whether the device currently has a connected network, read from
 * ConnectivityManager.
 */
package cn.net.calmerio.mcip.android.kit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkKit {

	/**
	 * @return 当前是否有已连接的网络
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

}

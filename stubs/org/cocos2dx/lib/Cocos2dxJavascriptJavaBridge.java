// Stand-in for the Cocos2d-x script engine's bridge: no scripts run here, so each script that
// would be evaluated is logged, and a run shows what reached the script side.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	private static final String TAG = "Cocos2dxJavascriptJavaBridge";

	public static void evalString(String value) {
		Log.i(TAG, value);
	}
}

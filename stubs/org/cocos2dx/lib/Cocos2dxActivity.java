// Stand-in for the Cocos2d-x engine's activity: the engine is not part of this project. It shows
// an empty GL view where the engine would draw the script game, and has no GL thread of its own.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";
	protected GLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// A plain view with no renderer, unlike the engine's own GL view.
		mGLSurfaceView = new GLSurfaceView(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
		Log.i(TAG, "engine view ready");
	}

	// There is no GL thread here: the runnable runs on the UI thread.
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}

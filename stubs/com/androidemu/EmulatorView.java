// Stand-in for the emulator core's screen view: a plain view that draws no frames.
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class EmulatorView extends View {
	private static final String TAG = "EmulatorView";
	private Emulator emulator;
	private int scalingMode;
	private int actualWidth;
	private int actualHeight;

	public EmulatorView(Context context) {
		super(context);
	}

	public void setEmulator(Emulator emulator) {
		this.emulator = emulator;
	}

	public void setScalingMode(int mode) {
		Log.i(TAG, "setScalingMode " + mode);
		scalingMode = mode;
	}

	public void setActualSize(int width, int height) {
		Log.i(TAG, "setActualSize " + width + "x" + height);
		actualWidth = width;
		actualHeight = height;
	}
}

// Stand-in for the native GBA emulator core, which is not part of this project: it emulates no
// CPU, keeps the state it is given and logs each call.
package com.androidemu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Emulator {
	private static final String TAG = "Emulator";
	private String romPath;
	private boolean paused;
	private int keyStates;
	private final Map<String, String> options = new HashMap<String, String>();

	public boolean initialize(String libDir, String dataDir) {
		Log.i(TAG, "initialize " + libDir + " " + dataDir);
		return new File(dataDir).isDirectory();
	}

	public void run() {
		Log.i(TAG, "run");
	}

	public boolean loadBIOS(String file) {
		Log.i(TAG, "loadBIOS " + file);
		return new File(file).canRead();
	}

	public boolean loadROM(String file) {
		Log.i(TAG, "loadROM " + file);
		if (!new File(file).canRead()) {
			return false;
		}
		romPath = file;
		return true;
	}

	public void unloadROM() {
		Log.i(TAG, "unloadROM");
		romPath = null;
	}

	public void pause() {
		Log.i(TAG, "pause");
		paused = true;
	}

	public void resume() {
		Log.i(TAG, "resume");
		paused = false;
	}

	public void setKeyStates(int states) {
		Log.i(TAG, "setKeyStates " + states);
		keyStates = states;
	}

	public void setOption(String name, boolean value) {
		setOption(name, String.valueOf(value));
	}

	public void setOption(String name, String value) {
		Log.i(TAG, "setOption " + name + " " + value);
		options.put(name, value);
	}

	// A state file holds the ROM's path and the key states, a line each.
	public void saveState(String file) {
		Log.i(TAG, "saveState " + file);
		try {
			FileWriter out = new FileWriter(file);
			out.write(romPath + "\n" + keyStates + "\n");
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveState " + e);
		}
	}

	public void loadState(String file) {
		Log.i(TAG, "loadState " + file);
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			romPath = in.readLine();
			keyStates = Integer.parseInt(in.readLine());
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "loadState " + e);
		}
	}
}

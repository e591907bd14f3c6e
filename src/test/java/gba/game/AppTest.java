package gba.game;

import com.billing.GameBilling;

import java.io.File;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts GBActivity as the app does, and afterwards deletes the download folder and resets the
 * singletons, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<GBActivity> controller;
	protected GBActivity activity;

	@Before
	public void startActivity() {
		controller = Robolectric.buildActivity(GBActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void resetApp() {
		// The folder is emptied first because File.delete removes only empty folders.
		File folder = new File(GBADownload.instance().getFolderStorage());
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		folder.delete();
		// The names must match the singletons' private fields; after a rename, this fails only at
		// runtime.
		ReflectionHelpers.setStaticField(GBADownload.class, "_inst", null);
		ReflectionHelpers.setStaticField(GameBilling.class, "_inst", null);
	}

	/** The scripts the engine was given, in order, their payloads decoded. */
	protected static String scripts() throws Exception {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
			all.append(item.msg).append('\n');
		}
		// The whole log is decoded at once, so a '+' in any message also turns into a space.
		return URLDecoder.decode(all.toString(), "UTF-8");
	}

	protected Object emulator(String field) {
		// Reads a private field of the activity's emulator by name, so a rename on either side
		// fails only at runtime.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "emulator"), field);
	}
}

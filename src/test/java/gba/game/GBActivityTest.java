/*
 * Exercises GBActivity through the static GBAConnect calls the scripts use: layout and bundled
 * data files at start, banner and interstitial ads, the store link, app and device info, and the
 * emulator's games, save slots, pause, sound, keys and scaling. Private fields are read by
 * reflection, and emulator state comes from the Emulator class, which keeps what it is given.
 * Games open from a file written straight to the game path, so no download takes place.
 */
package gba.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import galberel.rubyversionrom.gbaemulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class GBActivityTest extends AppTest {

	private View view(String field) {
		return ReflectionHelpers.getField(activity, field);
	}

	/**
	 * Writes a three-byte rom where the downloader keeps games, so openGame finds the file and
	 * never fetches the URL.
	 */
	private String openRom(String id) throws Exception {
		String path = GBADownload.instance().getGamePath(id);
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		GBAConnect.openGame(id, "http://unused/" + id + ".gba");
		return path;
	}

	@Test
	public void startShowsEngineEmulatorAndBanners() {
		View content = activity.findViewById(android.R.id.content);
		// The engine's surface sits inside a container within the content view, while the emulator
		// view and both banners are direct children that start hidden.
		assertSame(content, view("mGLSurfaceView").getParent().getParent());
		for (String field : new String[] { "emulatorView", "mAdView", "xAdView" }) {
			assertSame(content, view(field).getParent());
			assertEquals(View.INVISIBLE, view(field).getVisibility());
		}
		// Start copies the bios and the game config into the private data folder.
		File data = activity.getDir("data", Context.MODE_PRIVATE);
		assertTrue(new File(data, "gba_bios.bin").exists());
		assertTrue(new File(data, "game_config.txt").exists());
	}

	@Test
	public void bannersLoadAndShowThenHide() {
		// An empty banner id falls back to the ad_baner_unit_id resource, while a non-empty one,
		// as for the X banner, is used as given.
		GBAConnect.setBannerID("");
		assertEquals(activity.getString(R.string.ad_baner_unit_id), ReflectionHelpers.getField(view("mAdView"), "adUnitId"));
		// Ad type "1" is the banner: true shows it and false hides it.
		GBAConnect.doAds("1", true);
		assertEquals(View.VISIBLE, view("mAdView").getVisibility());
		GBAConnect.doAds("1", false);
		assertEquals(View.INVISIBLE, view("mAdView").getVisibility());

		GBAConnect.setBannerIDX("x-banner");
		assertEquals("x-banner", ReflectionHelpers.getField(view("xAdView"), "adUnitId"));
		GBAConnect.doAdsX("1", true);
		assertEquals(View.VISIBLE, view("xAdView").getVisibility());
		GBAConnect.doAdsX("1", false);
		assertEquals(View.INVISIBLE, view("xAdView").getVisibility());
	}

	@Test
	public void interstitialsShowOnceLoaded() {
		GBAConnect.setInterstitialID("");
		GBAConnect.doAds("2", true);
		// Index 2 is the third log of the tag, after setting the unit id and loading, so the show
		// follows the load; an empty id again falls back to a string resource.
		assertEquals("show " + activity.getString(R.string.ad_pager_unit_id), ShadowLog.getLogsForTag("InterstitialAd").get(2).msg);
		GBAConnect.setInterstitialIDX("x-page");
		GBAConnect.doAdsX("2", true);
		assertEquals("show x-page", ShadowLog.getLogsForTag("PublisherInterstitialAd").get(2).msg);
	}

	/**
	 * The ad type is parsed as an integer, so a non-numeric type throws.
	 */
	@Test(expected = NumberFormatException.class)
	public void adTypeMustBeANumber() {
		GBAConnect.doAds("x", true);
	}

	@Test
	public void storeOpensMarketOrElseTheWebPage() {
		String id = activity.getPackageName();
		// With nothing checked, the market URI starts. Once checkActivities is on, the market
		// link, which nothing resolves, cannot start, so the https store page that the added
		// browser handles is opened instead.
		GBAConnect.openInStore();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + id, market.getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		GBAConnect.openInStore();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void appInfoComesFromManifestSettingsAndSignature() throws Exception {
		assertEquals("1", GBAConnect.getVersionShort());
		assertEquals("1.0", GBAConnect.getBuildVersion());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		assertEquals("device-1", GBAConnect.getDeviceId());

		String id = activity.getPackageName();
		PackageInfo info = activity.getPackageManager().getPackageInfo(id, PackageManager.GET_SIGNATURES);
		info.signatures = new Signature[] { new Signature(new byte[] { 7, 8 }) };
		shadowOf(activity.getPackageManager()).installPackage(info);
		// The key is the package name followed by the Base64 of the signature's SHA-1 digest, with
		// default flags, which end it in a newline. With no signatures, the package name is
		// repeated.
		String digest = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] { 7, 8 }), 0);
		assertEquals(id + digest, GBAConnect.getAppKey());
		info.signatures = null;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertEquals(id + id, GBAConnect.getAppKey());
	}

	@Test
	public void openCloseAndResetGame() throws Exception {
		String path = openRom("rom1");
		assertEquals(View.VISIBLE, view("emulatorView").getVisibility());
		assertEquals(path, emulator("romPath"));
		GBAConnect.closeGame();
		assertEquals(View.INVISIBLE, view("emulatorView").getVisibility());
		// Regaining focus after a close does not resume the emulator.
		controller.windowFocusChanged(true);
		assertTrue((Boolean) emulator("paused"));
		// Reset reopens the rom by its id and shows the emulator again.
		GBAConnect.resetGame("rom1", "unused");
		assertEquals(View.VISIBLE, view("emulatorView").getVisibility());
		assertEquals(path, emulator("romPath"));
	}

	@Test
	public void slotsSaveLoadAndDelete() throws Exception {
		String path = openRom("rom2");
		// Keys set to 5 before the save go into the slot file. Loading after the keys were cleared
		// and the rom unloaded therefore restores both.
		GBAConnect.gamePadPress(5);
		GBAConnect.saveGame("rom2", "1");
		assertEquals(1, GBAConnect.isSlotAvailable("rom2", "1"));
		GBAConnect.gamePadPress(0);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity, "emulator"), "unloadROM");
		GBAConnect.loadGame("rom2", "1");
		assertEquals(5, emulator("keyStates"));
		assertEquals(path, emulator("romPath"));
		// Deleting an already empty slot again leaves it unavailable (0) without failing.
		GBAConnect.deleteSlot("rom2", "1");
		assertEquals(0, GBAConnect.isSlotAvailable("rom2", "1"));
		GBAConnect.deleteSlot("rom2", "1");
		assertEquals(0, GBAConnect.isSlotAvailable("rom2", "1"));
	}

	@Test
	public void controlsPauseSoundKeysAndSize() {
		controller.windowFocusChanged(true);
		GBAConnect.pauseEmulator(1);
		GBAConnect.enableSound(1);
		assertTrue((Boolean) emulator("paused"));
		GBAConnect.pauseEmulator(0);
		assertFalse((Boolean) emulator("paused"));
		GBAConnect.enableSound(0);
		assertEquals("false", ((Map<?, ?>) emulator("options")).get("soundEnabled"));
		GBAConnect.gamePadPress(9);
		assertEquals(9, emulator("keyStates"));
		GBAConnect.resizeGame();
		// resizeGame puts the emulator view in scaling mode 4.
		assertEquals((Object) 4, ReflectionHelpers.getField(view("emulatorView"), "scalingMode"));
	}

	@Test
	public void lifecyclePausesAndFocusResumes() {
		// Losing focus pauses, and pauseEmulator(0) cannot resume while focus is away; regaining
		// focus resumes and clears held keys, so 3 becomes 0.
		controller.windowFocusChanged(false);
		assertTrue((Boolean) emulator("paused"));
		GBAConnect.pauseEmulator(0);
		assertTrue((Boolean) emulator("paused"));
		GBAConnect.gamePadPress(3);
		controller.windowFocusChanged(true);
		assertFalse((Boolean) emulator("paused"));
		assertEquals(0, emulator("keyStates"));
		controller.pause();
		assertTrue((Boolean) emulator("paused"));
		// Once the scripts have paused the emulator, regaining focus leaves it paused.
		GBAConnect.pauseEmulator(1);
		controller.windowFocusChanged(true);
		assertTrue((Boolean) emulator("paused"));
	}
}

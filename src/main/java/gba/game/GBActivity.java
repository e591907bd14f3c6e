/*
 * Hosts a Game Boy Advance emulator inside a Cocos2d-x activity and exposes public methods that
 * open, close, save, load and configure games, control AdMob and DoubleClick publisher ads, and
 * open links. Many public methods post their work to the UI thread with runOnUiThread, while
 * callJS goes the other way and posts a script call to the GL thread. onCreate sets the static
 * instance and then builds the emulator and its view before the ad views, so the ads stack above
 * the game. The isGamePaused flag ties script pause requests to focus and lifecycle callbacks:
 * losing focus or onPause pauses the core, and regaining focus resumes it only when the flag is
 * clear.
 */
package gba.game;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import galberel.rubyversionrom.gbaemulator.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath") public class GBActivity extends Cocos2dxActivity{
    
	/**
	 * Passed to addTestDevice on every ad request built in doAds and doAdsX.
	 */
	private static final String deviceTest1 = "C1B186E9C401713440A35D0F4566FE0F";
	// scaling modes cycled through by resizeScreen()
	private static final int []SCREEN_SCALE_SIZE = {
		  4,
		};
	/**
	 * Index into SCREEN_SCALE_SIZE; with one entry, resizeScreen moves it from 0 to 1, wraps it
	 * back to 0 and reapplies mode 4 each time.
	 */
	private int emulatorSize = 0;
	public static final String TAG_GAME = "GBA";
	/**
	 * Static handle set in onCreate; ThreadEmulator reaches the emulator through it.
	 */
	public static GBActivity instance;
	private EmulatorView emulatorView;
	private Emulator emulator;
	/**
	 * Requested banner visibility, read by the banner's load listener so that an ad finishing its
	 * load after doAds(1, false) stays hidden.
	 */
	private boolean isBanerShow;
	private boolean isXBanerShow;
	// Set while a game is closed or paused from the scripts, so regaining focus leaves it paused.
	private boolean isGamePaused = true;
	private Thread emuThread = null;
	private InterstitialAd mInterstitial;
	private AdView mAdView;
	private PublisherAdView xAdView;
	private PublisherInterstitialAd xInterstitial;
    static {
         // Loaded when the class is loaded, before any activity instance exists.
         System.loadLibrary("cocos2djs");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initEmulatorView, because the thread started there reads emulator through
		// this field.
		instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters: the emulator view is added to the content frame first, so the ad views
        // added next sit above it, and doAds and doAdsX need mAdView and xAdView to exist already;
        // the two calls ask for both banners to start hidden.
        initEmulatorView();
        initAdMob();
        initAdX();
        doAds(1, false);
        doAdsX(1, false);
        GBADownload.instance().init();
	}
    protected void initAdMob() {
		FrameLayout parent = findViewById(android.R.id.content); 
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        parent.addView(mAdView);
		mAdView.bringToFront();
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
				Log.i("Admob", "Load banner");
			}
		});
		isBanerShow = false;
		// create the interstitial
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Shows as soon as a load completes, so a load started by doAds(2, true) ends with
				// the ad on screen.
				mInterstitial.show();
				Log.i("Admob", "Load interstitial");
			}
		});
	}
    
	protected void initAdX(){
		FrameLayout parent = findViewById(android.R.id.content); 
		xAdView = new PublisherAdView(this);
		xAdView.setAdSizes(AdSize.BANNER);
	    parent.addView(xAdView,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	    xAdView.bringToFront();
		isBanerShow = false;
		// create the interstitial
		xInterstitial = new PublisherInterstitialAd(this);
		xInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					xInterstitial.show();
					Log.i("AdX", "Load interstitial");
				}
		});
	}
	
	
	
    public void setKeyBanner(String unitID){
    	// An empty ID falls back to the string resource; unitID must not be null, since equals is
    	// called on it.
    	if(unitID.equals("")) unitID = getResources().getString(R.string.ad_baner_unit_id);
    	Log.i(TAG_GAME, "setKeyBanner " + unitID);
		if(mAdView != null) {
			mAdView.setAdUnitId(unitID);
		}
    }

    public void setKeyPage(String unitID){
    	if(unitID.equals("")) unitID = getResources().getString(R.string.ad_pager_unit_id);
    	Log.i(TAG_GAME, "setKeyPage " + unitID);
		if(mInterstitial != null) {
			mInterstitial.setAdUnitId(unitID);
		}
    }
	
    public void setKeyBannerX(String unitID){
    	if(unitID.equals("")) unitID = getResources().getString(R.string.vi_ad_baner_unit_id);
    	Log.i(TAG_GAME, "setKeyBannerX " + unitID);
		if(xAdView != null) {
			xAdView.setAdUnitId(unitID);
		}
    }

    public void setKeyPageX(String unitID){
    	if(unitID.equals("")) unitID = getResources().getString(R.string.vi_ad_pager_unit_id);
    	Log.i(TAG_GAME, "setKeyPageX " + unitID);
		if(xInterstitial != null) {
			xInterstitial.setAdUnitId(unitID);
		}
    }

	    
	/**
	 * Hashes each signing certificate with SHA-1 and Base64; the loop keeps only the last
	 * certificate's text, which with Base64.DEFAULT ends in a newline. The result is the package
	 * name followed by that text, or the package name twice if the lookup or digest throws.
	 */
	public String generateHashKey()
    {
    	String retVal = "";
    	try
    	{
    	    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    	    for (Signature signature : info.signatures)
    	    {
    	        MessageDigest md = MessageDigest.getInstance("SHA");
    	        md.update(signature.toByteArray());
    	        retVal = new String(Base64.encode(md.digest(), Base64.DEFAULT));
    	    }
    	}
    	catch (Exception ex)
    	{
    		retVal = getPackageName();
    	}


    	return getPackageName() + retVal;
    }
	 
	protected void initEmulatorView() {
		Log.i("GBE", "Init Emulator View ");
		FrameLayout parent = findViewById(android.R.id.content); 
        File datadir = getDir( "data", Context.MODE_PRIVATE );
		// The view is created only when the native side initializes; otherwise emulatorView stays
		// null and the game methods that check it do nothing.
		if(initEmulator(datadir)) {
			Log.i("GBE", "Emulator Initial Success !");
			ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			emulatorView = new EmulatorView(this);
			emulatorView.setEmulator(emulator);
			emulatorView.setLayoutParams(view_params);
			emulatorView.requestFocus();
			// Hidden until loadROM loads both the BIOS and the ROM.
			emulatorView.setVisibility(View.INVISIBLE);
			parent.addView(emulatorView);
		}
	}
	
	private boolean initEmulator(File datadir) {
		 if(emulator == null) {
			 // Native emulator core, loaded on first initialization; libdir points at the app's
			 // native library folder under the standard data path.
			 System.loadLibrary("gba");
        	 String libdir = "/data/data/" + getPackageName() + "/lib";
        	 emulator = new Emulator();
        	 if(!emulator.initialize(libdir, datadir.getAbsolutePath())) {
        		 return false;
        	 }
        	 // Started at most once per activity, so emulator.run() runs off the UI thread.
        	 if(emuThread == null) {
        		 emuThread = new ThreadEmulator();
        		 emuThread.start();
        	 }
         }
		return true;
	}
	
    class ThreadEmulator extends Thread {
    	@Override
		public void run() {
    		// Reads the static instance, so onCreate must set it before this thread starts.
    		if(instance != null) {
    			if(instance.emulator != null) {
    				instance.emulator.run();
    			}
    		}
    	}
    };
	
	public void emulatorAction(int keyState) {
		if(emulator != null){
			// keyState goes straight to the core; onWindowFocusChanged sends 0 here to release
			// every key.
			emulator.setKeyStates(keyState);
		}
	}
	
	public void openGame(final String game) {
		Log.i("GBE", "Activity Open Game " + game);
		// Runs on the calling thread before the UI post; raising the Cocos2d-x surface to the top
		// lets the scripted UI draw over the emulator view, and closeGame lowers it again.
		mGLSurfaceView.setZOrderOnTop(true);
		if(emulator != null && emulatorView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pauses and hides first, so the old game neither runs nor shows while loadROM
					// swaps in the new ROM.
					emulator.pause();
					emulatorView.setVisibility(View.INVISIBLE);
					loadROM(game);
				}
			});
		}
	}
	
	public void closeGame() {
		mGLSurfaceView.setZOrderOnTop(false);
		if(emulator != null && emulatorView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set so that a later focus gain does not resume the closed game.
					isGamePaused = true;
					emulator.pause();
					emulatorView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	
	public void resetGame(final String id, final String url) {
		if(emulator != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unloads the running ROM before GBADownload opens the game by id and url.
					emulator.unloadROM();
					GBADownload.instance().openGame(id, url);
				}
			});
		}
	}
	
	public void saveGame(final String id, final String slot) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// saveState posts again, so the write happens on a later turn of the UI loop.
				saveState(id, slot);
			}
		});
	}
	
	public void loadGame(final String id, final String slot) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadState(id, slot);
			}
		});
	}
	
	public void deleteSlot(final String id, final String slot) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A missing slot file is skipped without error.
				String fileName = GBADownload.instance().getGameSlotPath(id, slot);
				File file = new File(fileName);
				if(file.exists()){
					file.delete();
				}
			}
		});
	}
	
	/**
	 * Runs synchronously on the caller's thread, unlike the posted methods, and checks only that
	 * the slot file exists.
	 */
	public boolean checkGameSlotAvailable(String id, String slot) {
		File file = new File(GBADownload.instance().getGameSlotPath(id, slot));
		return file.exists();
	}
	
	public void enableSound(final int sound) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(emulator != null) {
					// Only 1 enables sound; any other value disables it.
					emulator.setOption("soundEnabled", sound == 1);
					// The pause and resume cycle makes the new sound option take effect; a game
					// paused from the scripts takes it on its next resume.
					emulator.pause();
					if(!isGamePaused) emulator.resume();
				}
			}
		});
	}
	
	public void resizeScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emulatorSize++;
				if(emulatorSize >= SCREEN_SCALE_SIZE.length) emulatorSize = 0;
				// emulatorView is used without a null check, so this needs initEmulatorView to
				// have succeeded.
				emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
			}
		});
		
	}
	
	public void doPauseEmulator(final int pause) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only 1 pauses; any other value resumes.
				if(pause == 1){
					pauseEmulator();
				} else {
					resumeEmulator();
				}
			}
		});
	}
	
	
	 private void loadROM(String rom) {
	     if(emulator != null) {
	    	 Log.i("GBE", "Load Game " +rom);
		     emulator.unloadROM();
		     // Resets frame skipping and sound to their defaults for each new game.
		     loadDefaultSetting();
		     File datadir = getDir( "data", Context.MODE_PRIVATE );
		     //You need put gba_bios.bin file into data folder
		     if(emulator.loadBIOS(datadir + "/gba_bios.bin")){
		    	 Log.i("GBE", "Load room " +rom);
		    	 // The view is shown and the flag cleared only when both loads succeed; on failure
		    	 // the game stays hidden.
		    	 if(emulator.loadROM(rom)) {
		    		 Log.i("GBE", "Load room success ");
		    		 emulatorView.setVisibility(View.VISIBLE);
		    		 // 240 by 160 is the Game Boy Advance screen resolution.
		    		 emulatorView.setActualSize(240, 160);
		    		 isGamePaused = false;
		    		 emulator.resume();
		    	 }
		     }
	     }
	 }
	 
	 private void loadDefaultSetting(){
		 emulator.pause();
		 emulator.setOption("autoFrameSkip", true);
		 // Passed as a string, unlike the boolean options.
		 emulator.setOption("maxFrameSkips", "2");
		 emulator.setOption("soundEnabled", true);
		 emulator.resume();
	 }
	 
	 private void saveState(final String id, final String slot) {
		 if(emulator != null) {
			 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Saves to the slot path that GBADownload builds from id and slot;
						// loadState reads the same path.
						emulator.saveState(GBADownload.instance().getGameSlotPath(id, slot));
					}
				});
		 }
	 }
	 
	 private void loadState(final String id, final String slot){
		 if(emulator != null) {
			 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						emulator.loadState(GBADownload.instance().getGameSlotPath(id, slot));
					}
			 });
		 }
	 }
	 
	 private void pauseEmulator(){
		 // The flag is set first, so a later focus gain keeps the game paused.
		 isGamePaused = true;
		 if(emulator != null) {
			 emulator.pause();
		 }
	 }
	 
	 private void resumeEmulator(){
		 isGamePaused = false;
		 // Without focus only the flag is cleared; onWindowFocusChanged resumes the core when
		 // focus returns.
		 if(emulator != null && hasWindowFocus()) {
			 emulator.resume();
		 }
	 }

	
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing lifecycle and activity results are forwarded to GameBilling.
		GameBilling.instance().onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GameBilling.instance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(emulator != null) {
			// isGamePaused is left unchanged, so the game resumes on the next focus gain if the
			// scripts had it running.
			emulator.pause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(emulator != null) {
			if(hasFocus) {
				// Clears key states so that a key held when focus was lost is not left pressed.
				emulator.setKeyStates(0);
				if(!isGamePaused) emulator.resume();
			}else {
				emulator.pause();
			}
		}
		
	}
	
	public void doAds(final int type, final boolean visible){
		Log.i("GameActivity", "visibleAds " + type +"/" + visible );
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// type 1 is the banner and type 2 the interstitial; other values do nothing.
				switch(type) {
						case 1:
								isBanerShow = visible;
								// Showing requests a fresh ad each time; hiding only changes
								// visibility.
								if(isBanerShow){
									AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
									mAdView.loadAd(adRequest);
								}
								mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
								break;
						case 2:
								if(visible){
									//if interstitial loaded show it
									if(mInterstitial.isLoaded()){
										mInterstitial.show();
									}else{
										AdRequest adIRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
										mInterstitial.loadAd(adIRequest);
									}
								}
								break;
				}
						
			}
			
		});
	}
	
	
	/**
	 * Same contract as doAds, using the publisher banner and interstitial and the isXBanerShow
	 * flag; the publisher banner has no load listener, so its visibility is set only here.
	 */
	public void doAdsX(final int type, final boolean visible){
		Log.i("GameActivity", "visibleAdsX " + type +"/" + visible);
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				switch(type) {
				case 1:
						isXBanerShow = visible;
						if(isXBanerShow){
								PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice(deviceTest1).build();
								xAdView.loadAd(adRequest);
						}
						xAdView.setVisibility(isXBanerShow ? View.VISIBLE : View.INVISIBLE);
						break;
				case 2:
						if(visible){
							if(xInterstitial.isLoaded()){
								xInterstitial.show();
							}else{
								PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice(deviceTest1).build();
								xInterstitial.loadAd(adRequest);
							}
						}
						break;
				}
			}
		});
	}
	
	public void openURL(final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No app handles the URL; the error is only logged.
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public void openInStore(){
		runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// NO_HISTORY keeps the store page off the back stack once the user leaves
						// it.
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							// Without a store app, falls back to the web listing through openURL,
							// which posts to the UI thread again.
							String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
							openURL(url);
						}
					}
				});
	}
	
	public void callJS(final String func, final String obj) {
		// Script evaluation goes through the GL thread, where the Cocos2d-x script engine runs.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					// URL-encoding keeps quotes and spaces from breaking the string literal: an
					// obj of a b"c becomes a+b%22c, giving func("a+b%22c");. func is inserted
					// unencoded and must name a callable script function.
					String params = URLEncoder.encode(obj, "UTF-8");
					String callback = func + "(" + "\"" + params + "\"" + ");";
					Cocos2dxJavascriptJavaBridge.evalString(callback);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}

/*
 * Static entry points that forward their string and int arguments to the shared
 * GBActivity.instance, the GameBilling singleton or the GBADownload singleton. GBActivity.instance
 * must already be set before any method here runs, since none of them check it. The device,
 * version and key getters catch any exception and return a fixed fallback string instead. The two
 * billing response methods send data the other way: they post work to the GL thread, which
 * evaluates a JavaScript call carrying the URL-encoded payload.
 */
package gba.game;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.billing.GameBilling;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GBAConnect {  
    /**
     * num is parsed as a decimal int, so a non-numeric string throws NumberFormatException back to
     * the caller before any ad call is made.
     */
    public static void     doAds(final String num,final boolean visible){
    	GBActivity.instance.doAds(Integer.parseInt(num), visible);
    }
    public static void     doAdsX(final String num,final boolean visible){
    	GBActivity.instance.doAdsX(Integer.parseInt(num), visible);
    }
    public static void    setBannerID(String unitID){
    	GBActivity.instance.setKeyBanner(unitID);
    }
    public static void    setInterstitialID(String unitID){
    	GBActivity.instance.setKeyPage(unitID);
    }
    public static void    setBannerIDX(String unitID){
    	GBActivity.instance.setKeyBannerX(unitID);
    }
    public static void    setInterstitialIDX(String unitID){
    	GBActivity.instance.setKeyPageX(unitID);
    }
    public static void initIAP(String content){
    	GameBilling.instance().initBilling(content);
    }
    public static void buyItem(String _billingID){
    	GameBilling.instance().onPurchaseItem(_billingID);
    }
    public static void openInStore(){
    	GBActivity.instance.openInStore();
    }
    /**
     * The fallback is returned only when the lookup throws; the exception is swallowed.
     */
    public static String getDeviceId(){
    	String id = "Android_Unknow";
    	try{
    		id = Settings.Secure.getString(GBActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	}catch(Exception e){}
    	return id;
    }
    
    /**
     * The integer versionCode becomes its decimal text through concatenation, for example 12 gives
     * "12"; "0" is returned if the package lookup fails.
     */
    public static String getVersionShort(){
    	String ret ="0";
    	try{
    		PackageInfo pInfo = GBActivity.instance.getPackageManager().getPackageInfo(GBActivity.instance.getPackageName(), 0);
    		ret = ""+pInfo.versionCode;
    	}catch(Exception e){}
    	return ret;
    }
    /**
     * Concatenation turns a null versionName into the text "null", so "0.0" only covers a thrown
     * exception.
     */
    public static String getBuildVersion(){
    	String ret ="0.0";
    	try{
    		PackageInfo pInfo = GBActivity.instance.getPackageManager().getPackageInfo(GBActivity.instance.getPackageName(), 0);
    		ret = ""+pInfo.versionName;
    	}catch(Exception e){}
    	return ret;
    }
    /**
     * "gba" is returned only if generateHashKey throws.
     */
    public static String getAppKey(){
    	String s = "gba";
    	try{
    		s = GBActivity.instance.generateHashKey();
    	}catch(Exception e){}
    	return s;
    }
    
    /**
     * The four strings are stored as callback names that GBADownload later passes to
     * GBActivity.callJS; until this runs they are empty strings.
     */
    public static void setupDownloaderCallback(String downStart,String downProgress,String downSuccess,String downFail){
    	GBADownload.instance().setCallback(downStart,downProgress,downSuccess,downFail);
    }
    
    public static void pauseEmulator(final int pause){
    	GBActivity.instance.doPauseEmulator(pause);
    }
    public static void resetGame(final String id,final String url){
    	GBActivity.instance.resetGame(id,url);
    }
    public static void saveGame(final String id,final String slot){
    	GBActivity.instance.saveGame(id,slot);
    }
    public static void loadGame(final String id,final String slot){
    	GBActivity.instance.loadGame(id,slot);
    }
    public static void deleteSlot(final String id,final String slot){
    	GBActivity.instance.deleteSlot(id,slot);
    }
    public static void enableSound(final int sound){
    	GBActivity.instance.enableSound(sound);
    }
    public static void gamePadPress(int key){
    	GBActivity.instance.emulatorAction(key);
    }
    public static void resizeGame(){
    	GBActivity.instance.resizeScreen();
    }
    /**
     * The boolean result is mapped to an int, 1 for available and 0 otherwise.
     */
    public static int isSlotAvailable(String id,String slot){
    	return GBActivity.instance.checkGameSlotAvailable(id,slot)?1:0;
    }
    public static String getSlotImage(String id,String slot){
    	return "";
    }
    /**
     * GBADownload decides whether to open a local file, download from url or copy a bundled asset.
     */
    public static void openGame(String id,String path){
    	GBADownload.instance().openGame(id, path);
    }
	public static void closeGame(){
		GBActivity.instance.closeGame();
	}

	/**
	 * The Runnable runs on the GL thread so evalString executes there. The payload is URL-encoded
	 * so quotes cannot end the JavaScript string literal early; for example {"a":1} becomes
	 * %7B%22a%22%3A1%7D and spaces become +, so the receiving side has to decode it.
	 */
	public static void responseProductInfo(final String obj){
		GBActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					String json = URLEncoder.encode(obj,"UTF-8");
					String js ="Bridge.onResponseProductDetails(\""+json+"\");";
					org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evalString(js);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Same encoding and GL-thread hand-off as responseProductInfo, but calls
	 * Bridge.onPurchaseSuccess.
	 */
	public static void purchaseSuccess(final String obj){
		GBActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					String json = URLEncoder.encode(obj,"UTF-8");
					
					String js ="Bridge.onPurchaseSuccess(\""+json+"\");";
					org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evalString(js);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
}

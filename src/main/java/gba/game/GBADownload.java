/*
 * Resolves a game id to a local .gba file in the app's download folder: it uses an existing file,
 * fetches it over HTTP through DownloadManagerPro, or copies it from bundled assets. It then
 * reports start, progress, success and failure to script code by passing the callback names set in
 * setCallback to GBActivity.callJS. The class is a lazily created singleton. init must run first,
 * because it sets folderStorage and dm and copies game_config.txt and gba_bios.bin into the
 * private data directory. The downloads map links each download token to its GBADownloadState, so
 * the listener methods can turn a task id back into a game id.
 */
package gba.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.emu.download.core.DownloadManagerPro;
import com.emu.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GBADownload implements DownloadManagerListener{
	public static final String DOWNLOAD_TAG = "GBA-Download";
	private static final int MAX_FILE_DOWNLOAD = 10;
	private static GBADownload _inst = null;
	
	private DownloadManagerPro dm = null;
	private String folderStorage = "";
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	
	/**
	 * Keyed by the token from addTask; an entry lives from downloadFile until completion, a
	 * failed start or a lost connection.
	 */
	private Map<Long,GBADownloadState> downloads = new HashMap<Long,GBADownloadState>();
	
	/**
	 * The instance is created on first call without locking.
	 */
	public static GBADownload instance(){
		if(_inst == null)
			_inst = new GBADownload();
		
		return _inst;
	}
	
	@SuppressLint("SdCardPath")
	public void init(){
		// The folder ends in "/", so path helpers append directly: for package p and id "abc",
		// getGamePath gives "/data/data/p/download/abc.gba".
		folderStorage = "/data/data/"+GBActivity.instance.getPackageName()+"/download/";
		dm = new DownloadManagerPro(GBActivity.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
		
		// Any failure while copying is swallowed, so init still completes with dm ready.
		try{
			File datadir = GBActivity.instance.getDir("data", Context.MODE_PRIVATE);
			File game_config = new File(datadir,"game_config.txt");
			copyAssetDirect(game_config);
			File bios_file= new File(datadir,"gba_bios.bin");
			copyAssetDirect(bios_file);
		}catch(Throwable e){}
	}
	
	public void setCallback(String sCB,String pCB,String cCB,String fCB){
		startCB = sCB;
		progressCB = pCB;
		successCB = cCB;
		failCB = fCB;
	}
	
	public void openGame(String id,String url){
		Log.i("GBE","Open Game "+id+" | "+url);
		// An existing file is checked first, so a game already on disk is never fetched again.
		// Otherwise a url containing "http" is downloaded and anything else is treated as an asset
		// path.
		if(isGameExists(id)){
			GBActivity.instance.openGame(getGamePath(id));
		}
		else{
			if(isGameDownload(url)){
				downloadFile(id,url);
			}
			else{
				moveFile(id,url);
			}
		}
	}
	
	public void downloadFile(String id,String url){
		Log.i(DOWNLOAD_TAG,"DownloadFile "+id+" : "+url);
		// The int token is boxed as a Long key because listener callbacks pass a long taskId,
		// which autoboxes to Long. An Integer key would never equal it.
		int token = dm.addTask(id, url, true, true);
		GBADownloadState nState = new GBADownloadState(id,url);
		downloads.put(new Long(token), nState);
		try {
			dm.startDownload(token);
			Log.i(DOWNLOAD_TAG,"StartDownload "+token+" | "+nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// If the start fails, the entry is dropped at once and failure is reported, since no
			// listener callback will follow.
			downloads.remove(new Long(token));
			failDownloadCB(id);
		}
	}
	public void moveFile(String id,String url){
		Log.i(DOWNLOAD_TAG,"MoveFile "+id+" : "+url);
		try{
			AssetManager aMgr = GBActivity.instance.getAssets();
			// copyAsset deletes a partial target on error, so a failed copy does not leave a file
			// that isGameExists would later accept.
			if(copyAsset(aMgr,url,getGamePath(id))){
				GBActivity.instance.openGame(getGamePath(id));
				return;
			}
		}catch(Exception e){
			
		}
		failDownloadCB(id);
	}
	
	public String getFolderStorage(){
		return folderStorage;
	}
	public String getGamePath(String id){
		return folderStorage+id+".gba";
	}
	public String getGameSlotPath(String id,String slot){
		return folderStorage+id+"_"+slot+".bin";
	}
	public String getGameImageSlotPath(String id,String slot){
		return folderStorage+id+"_"+slot+".png";
	}
	
	private boolean isGameExists(String id){
		File file = new File(getGamePath(id));
		return file.exists();
	}
	private boolean isGameDownload(String url){
		return url.indexOf("http")>-1;
	}

	public void startDownloadCB(String id){
		GBActivity.instance.callJS(startCB, id);
	}
	public void progressDownloadCB(String id,double percent){
		try{
			// The payload is a JSON object such as {"id":"abc","per":42.5}.
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per",percent);
			GBActivity.instance.callJS(progressCB, obj.toString());
		}catch(Exception e){
			
		}
		
	}
	public void successDownloadCB(String id,String url){
		GBActivity.instance.callJS(successCB, id);
	}
	public void failDownloadCB(String id){
		GBActivity.instance.callJS(failCB, id);
	}
	
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    // The copy runs in 1024-byte chunks until read signals end of stream with -1.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
	    
		try {
			Log.i(DOWNLOAD_TAG,"Copy assest "+fromAssetPath+" -> "+toPath);
			InputStream in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			OutputStream out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			new File(toPath).delete();
			return false;
		}
	}
	
	// Copies the asset of the same name into the given file unless it already exists.
	private boolean copyAssetDirect(File file) throws Throwable{
    	// An existing file is kept as is, so a changed asset does not replace a copy made earlier.
    	if (file.exists())
        	return true;

    	InputStream in = null;
    	OutputStream out = null;
    	try {
        	in = GBActivity.instance.getAssets().open(file.getName());
        	out = new FileOutputStream(file);

        	byte [] buf = new byte[8192];
        	int len;
        	while ((len = in.read(buf)) > 0) {
            	out.write(buf, 0, len);
        	}
    	} catch (Exception e) {
        	e.printStackTrace();
        	// The partial file is deleted so the exists check lets the next init retry the copy.
        	file.delete();
        	return false;
    	} finally {
        	// If closing out throws, false is returned from finally, and that replaces the pending
        	// return value.
        	try {
        		if (out != null) out.close();
        	} catch (IOException f) {
			return false;
		}
        	if (in != null) in.close();
    	}

    	return true;
	}

	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted "+taskId+" vs "+downloads.toString());
		// The long taskId autoboxes to Long, matching the keys stored in downloadFile.
		GBADownloadState nState = downloads.get(taskId);
		startDownloadCB(nState.id);
	}
	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused "+taskId);
	}
	@Override
	public void onDownloadProcess(long taskId, double percent,
			long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess "+taskId+" : "+percent+" : "+downloadedLength);
		GBADownloadState nState = downloads.get(taskId);
		// The latest percent is kept in the state and also forwarded to the progress callback.
		nState.per = percent;
		progressDownloadCB(nState.id,percent);
		
	}
	@Override
	public void OnDownloadFinished(long taskId) {
		// This only logs; success is reported from OnDownloadCompleted.
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished "+taskId);
	}
	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart "+taskId);
	};
	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished "+taskId);
	}
	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted "+taskId);
		GBADownloadState nState = downloads.get(taskId);
		// The success callback fires before the entry is removed, and the file is not opened here.
		successDownloadCB(nState.id,nState.url);
		downloads.remove(taskId);
	}
	@Override
	public void connectionLost(long taskId) {
		Log.i(DOWNLOAD_TAG, "connectionLost "+taskId);
		// remove returns the state, so the fail callback still gets the game id after the entry is
		// dropped.
		GBADownloadState nState = downloads.remove(taskId);
		failDownloadCB(nState.id);
	};
}

/*
 * Holds one download's game id, source URL, latest progress percent and state code; every new
 * instance starts as downloading with zero progress.
 */
package gba.game;

public class GBADownloadState {
	public static final int STATE_SUCCESS 		= 0;
	public static final int STATE_FAIL 		= 1;
	public static final int STATE_DOWNLOADING 	= 2;
	public static final int STATE_PAUSE 		= 3;
	public String id;
	public String url;
	public double per;
	public int state;
	
	public	GBADownloadState(String _id,String _url){
		id = _id;
		url = _url;
		per = 0;
		state = STATE_DOWNLOADING;
	}
	@Override
	public String toString(){
		return id+"|"+per+"|"+state;
	}
}

/*
 * Holds one game's catalogue data and fills it from a server reply. The overridden hooks supply
 * the endpoint name and a POST body that carries only the game id. The reply's JSON object is
 * copied into the public fields after the base class has handled it.
 */
package com.melvolix.game20160908092000;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLGameInfo extends GLData
{
	public String name = null ;
	public String alias = null ;
	public String developer = null ;
	public String type = null ;
	public String language = null ;
	public ArrayList < String > tags = null ;
	public String version = null ;
	public String adId = null ;
	public String iconURL = null ;
	public ArrayList < String > previewImageURLs = null ;
	public String detail = null ;
	public String originURL = null ;
	public String videoContent = null ;
	/**
	 * Scores and hot-index counts stay 0 until a reply is parsed; they are read with getDouble and
	 * narrowed to float.
	 */
	public float gsScore = 0 ;
	public float gsHotIndex = 0 ;
	public float gsHotIndexLikeCount = 0 ;
	public float gsHotIndexUnlikeCount = 0 ;
	public String systemRequired = null ;
	/**
	 * Read with getInt, so the value must fit an int.
	 */
	public int freeBytesCountNeeded = 0 ;
	public String needGooglePlayToPlay = null ;
	public String needVPNToPlay = null ;
	public String bundleId = null ;
	public String fileURL = null ;
	public String fileSize = null ;
	public String dataPackageURL = null ;

	/**
	 * The id may be null; the request body then sends an empty gameId.
	 */
	public GLGameInfo( String gameId )
	{
		super( gameId ) ;
	}

	@Override
	protected String didGetServerDataPort()
	{
		// Endpoint name handed to the base class.
		return "TwoGetSyContent" ;
	}
	
	@Override
	protected String didGetRequestParamsForPOST()
	{
		// Builds the body by concatenation: id "42" gives {"gameId":"42"}, and a null id gives
		// {"gameId":""}.
		String gameIdAvailable = "" ;
		
		if ( this.id != null )
		{
			gameIdAvailable = this.id ;
		}
		
		return "{\"gameId\":\"" + gameIdAvailable + "\"}" ;
	}
	
    /**
     * Fields are filled in order, and the first missing or mistyped key throws. Fields before that
     * point are updated, while later ones keep their old values, and the fetch is marked failed.
     */
    @Override
    protected void didReciveJSONObjectFromServer ( JSONObject jsonObject , JSONArray jsonArray )
    {
        // The base class runs first; only the object argument is read here, and jsonArray is
        // ignored.
        super.didReciveJSONObjectFromServer ( jsonObject , jsonArray ) ;

        if ( jsonObject != null )
        {
            JSONObject gameInfoJSON = jsonObject ;

    	    if ( gameInfoJSON != null )
    	    {
    	        try
    	        {
	                // The id is replaced by the one in the reply.
	                this.id = gameInfoJSON.getString ( "gameId" ) ;
	            	this.name = gameInfoJSON.getString ( "title" ) ;
	                this.alias = gameInfoJSON.getString ( "subtitle" ) ;
	                this.developer = gameInfoJSON.getString ( "developer" ) ;
	                this.type = gameInfoJSON.getString ( "type" ) ;
	            	
	                this.language = gameInfoJSON.getString ( "language" ) ;
	            	this.tags = this.getStringArrayInJSONObject ( gameInfoJSON , "tags" , false ) ;
	                this.version = gameInfoJSON.getString ( "version" ) ;
	                // adId arrives as a number and is stored as text: 1005 becomes "1005".
	                this.adId = String.valueOf ( gameInfoJSON.getInt ( "adId" ) ) ;
	                this.iconURL = gameInfoJSON.getString ( "iconURL" ) ;
	                this.previewImageURLs = this.getStringArrayInJSONObject ( gameInfoJSON , "previewImageURLs" , false ) ;
	                this.detail = gameInfoJSON.getString ( "detail" ) ;
	                this.originURL = gameInfoJSON.getString ( "originURL" ) ;
	                this.videoContent = gameInfoJSON.getString ( "videoContent" ) ;
	                this.gsScore =  (float) gameInfoJSON.getDouble ( "score" ) ;
	                this.gsHotIndex = (float) gameInfoJSON.getDouble ( "gsHotIndex" ) ;
	                this.gsHotIndexLikeCount = (float) gameInfoJSON.getDouble ( "gsHotIndexLikeCount" ) ;
	                this.gsHotIndexUnlikeCount = (float) gameInfoJSON.getDouble ( "gsHotIndexUnlikeCount" ) ;
	                this.systemRequired = gameInfoJSON.getString ( "systemRequired" ) ;
	                this.freeBytesCountNeeded = gameInfoJSON.getInt ( "freeBytesCountNeeded" ) ;
	                this.needGooglePlayToPlay = gameInfoJSON.getString ( "needGooglePlayToPlay" ) ;
	                this.needVPNToPlay = gameInfoJSON.getString ( "needVPNToPlay" ) ;
	                this.bundleId = gameInfoJSON.getString ( "bundleId" ) ;
	                this.fileURL = gameInfoJSON.getString ( "fileURL" ) ;
	                this.fileSize = gameInfoJSON.getString ( "fileSize" ) ;
    	        	// This field's key is dataPackage, not dataPackageURL.
    	        	this.dataPackageURL = gameInfoJSON.getString ( "dataPackage" ) ;
    	        }
    	    	catch ( JSONException e )
    	    	{
    				GSBaseLog.log ( "GLGameInfo从JSON中建立出错:\n" + e.toString () ) ;
    				// The fetch is marked failed only here; a parse that reaches the end leaves
    				// the state as the base class set it.
    				this.lastGetState = kOperateDataState.failed ;
    			}
    	    }
        }
    }
}

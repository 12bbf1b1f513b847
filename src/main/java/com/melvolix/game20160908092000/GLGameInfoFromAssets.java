/*
 * Builds a GLGameInfo from the gameinfo.json file bundled in the app's assets instead of from a
 * server request. The constructor reads the file line by line and hands the joined text to the
 * inherited response-string handler. isValid then tells whether a non-empty name was set.
 */
package com.melvolix.game20160908092000;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GLGameInfoFromAssets extends GLGameInfo
{
	public GLGameInfoFromAssets( AssetManager assetManager )
	{
		// No id yet; parsing replaces it with the gameId in the file.
		super( null ) ;
		
	    // A null AssetManager leaves every field at its default, so isValid returns false.
	    if ( assetManager != null )
	    {
	        try
	        {
		        InputStream gameInfoReadStream = assetManager.open ( "gameinfo.json" , AssetManager.ACCESS_STREAMING ) ;
		        
		        if ( gameInfoReadStream != null )
		        {
		        	try
		            {
		        		InputStreamReader gameInfoInputStreamReader = new InputStreamReader( gameInfoReadStream ) ;
		        		BufferedReader gameInfoReadBuffer = new BufferedReader ( gameInfoInputStreamReader ) ;
		        		
		        		StringBuffer gameInfoBuffer = new StringBuffer () ;
		        		// Lines are joined without line breaks.
		        		String gameInfoReadString = gameInfoReadBuffer.readLine () ;
		        		
		        		while( gameInfoReadString != null )
		        		{
		        			gameInfoBuffer.append ( gameInfoReadString ) ;
		        			
		        			gameInfoReadString = gameInfoReadBuffer.readLine () ;
		        		}
		        		
		        		String configJSONString = gameInfoBuffer.toString () ;
		        		
		        		// Set to completed before parsing so that a parse error, which sets
		        		// failed, overrides it.
		        		this.lastGetState = GSBaseData.kOperateDataState.completed ;
		        		
		        		this.didReciveResponseStringFromServer ( configJSONString ) ;
		            }
		            catch ( Exception readGameInfoException )
		            {
		                GSBaseLog.error ( "加载GameInfoFromAssets出错:\n" + readGameInfoException.toString() ) ;
		            }

		        	// Closed after both a successful read and a caught read failure; an exception
		        	// from close itself is caught by the outer handler.
		        	gameInfoReadStream.close () ;
		        }
	        }
	        catch ( Exception e )
	        {
	            GSBaseLog.error ( "加载GameInfoFromAssets出错:\n" + e.toString() ) ;
	        }
	    }
	}
	
	public boolean isValid ()
	{
		// Only name is checked, so other fields may still be null.
		return ( this.name != null && this.name.length () > 0 ) ;
	}
}

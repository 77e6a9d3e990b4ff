/*
 * Static client for a JSON web service reached with plain HTTP GET requests. Each public method
 * fills a Bundle with the service password and its own parameters. `getUrl` turns the Bundle into
 * a query string with `encodeUrl`, opens the connection and passes the body to `read`, and the
 * method then parses the text as a JSONObject or JSONArray. Network and parse failures are
 * swallowed and reported as null. Calls block, so they must run off the UI thread, as
 * `FetchMedalsTask` does in doInBackground.
 */
package com.norratia.android.poc.highscore;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighscoreClient
{

	private static final String TAG = "HighscoreClient";

	/**
	 * The base address can be overridden with the `poc.highscore.url` system property; endpoint
	 * names are appended directly, so the value must end with a slash.
	 */
	private static final String WS_ADR = System.getProperty("poc.highscore.url", "http://203.0.113.10:8080/powerofcheering/json/");


	/**
	 * Returns the service's position object for the given id, or null on any failure.
	 */
	public static JSONObject getPlayerPosition( long facebookId )
	{
		JSONObject nearby = null;
		String urlExtension = "myposition.jsp";
		Bundle parameters = new Bundle();
		parameters.putString( "password", "YOUR_WS_PASSWORD" );
		parameters.putString( "facebookid", Long.toString( facebookId ) );
		 
		try
		{
			String response = getUrl( WS_ADR + urlExtension, parameters );

			try
			{
				nearby = new JSONObject( response );
			}
			catch( JSONException e )
			{
				return null;
			}
		}
		catch( FileNotFoundException e )
		{
		}
		catch( MalformedURLException e )
		{
		}
		catch( IOException e )
		{
		}

		return nearby;
	}

	public static String getTeamInLead( )
	{
		String urlExtension = "teaminlead.jsp";
		Bundle parameters = new Bundle( );
		parameters.putString( "password", "YOUR_WS_PASSWORD" );
		parameters.putString( "limit", "1" );

		try
		{
			String response = getUrl( WS_ADR + urlExtension, parameters );

			try
			{
				// `limit` 1 asks for one team, and only the first element's `country` is read; an
				// empty array throws JSONException and yields null.
				String country = new JSONArray( response ).getJSONObject( 0 ).getString( "country" );
				return country;
			}
			catch( JSONException e )
			{
				return null;
			}
		}
		catch( FileNotFoundException e )
		{
		}
		catch( MalformedURLException e )
		{
		}
		catch( IOException e )
		{
		}

		return null;
	}

	public static JSONArray getTeamHighscore( )
	{
		JSONArray jsonData = null;
		// Same endpoint as `getTeamInLead`, but without `limit`, and the whole array is returned.
		String urlExtension = "teaminlead.jsp";
		Bundle parameters = new Bundle( );
		parameters.putString( "password", "YOUR_WS_PASSWORD" );

		try
		{
			String response = getUrl( WS_ADR + urlExtension, parameters );

			try
			{
				jsonData = new JSONArray( response );
			}
			catch( JSONException e )
			{
				return null;
			}
		}
		catch( FileNotFoundException e )
		{
		}
		catch( MalformedURLException e )
		{
		}
		catch( IOException e )
		{
		}

		return jsonData;
	}

	public static JSONArray fetchNewMedals( long facebookId )
	{
		JSONArray medals = null;
		String urlExtension = "medalflag.jsp";
		Bundle parameters = new Bundle( );
		parameters.putString( "password", "YOUR_WS_PASSWORD" );
		parameters.putString( "facebookid", Long.toString( facebookId ) );

		try
		{
			String response = getUrl( WS_ADR + urlExtension, parameters );

			try
			{
				JSONObject jResult = new JSONObject( response );
				// The reply must be an object holding a `result` array; anything else yields null.
				medals = jResult.getJSONArray( "result" );
			}
			catch( JSONException e )
			{
				return null;
			}
		}
		catch( FileNotFoundException e )
		{
		}
		catch( MalformedURLException e )
		{
		}
		catch( IOException e )
		{
		}

		return medals;
	}

    /**
     * 
     * @return returns the json data; the facebook id is only sent when it is not 0
     */
    public static JSONObject getMainHighscore( long facebookId )
    {
    	JSONObject rObj = null;
    	String urlExtension = "mainhighscore.jsp";
    	Bundle parameters = new Bundle();
    	parameters.putString( "password", "YOUR_WS_PASSWORD");
        // An id of 0 stands for no logged-in user, so the parameter is left out.
        if( facebookId != 0 )
        {
        	parameters.putString( "facebookid", Long.toString( facebookId ) );
        }

        try
        {
        	String response = getUrl( WS_ADR + urlExtension, parameters );
        	
        	try
        	{
                rObj = new JSONObject( response );
            }
            catch( JSONException e )
            {
            	return null;
            }
        }
        catch( FileNotFoundException e )
        {
        } catch (MalformedURLException e) {

        } catch (IOException e) {

        }
		return rObj;
    }


    /**
     * 
     * @return Returns a JSON object with player statistics
     */
	public static JSONObject getCategoryHighscore( int category, long [] friends, long me )
	{
		JSONObject jsonData = null;

		// Categories 1 to 4 select an endpoint; any other value returns null without a request.
		switch( category )
		{
			case 1:
	    		jsonData = getIndividualHighscore( "mostgeneratedenergy.jsp", friends, me );
				break;

			case 2:
	    		jsonData = getIndividualHighscore( "longestcheering.jsp", friends, me );
				break;

			case 3:
	    		jsonData = getIndividualHighscore( "biggestfan.jsp", friends, me );
				break;

			case 4:
	    		jsonData = getIndividualHighscore( "mostenergetic.jsp", friends, me );
				break;

			default:
				jsonData = null;
				break;
		}

		return jsonData;
	}

	public static JSONObject getIndividualHighscore( String urlEnd, long [] friends, long me )
	{
		Bundle parameters = new Bundle();
		parameters.putString( "password", "YOUR_WS_PASSWORD");

		// Three cases. With friends and a user id, a `facebookid IN (...)` filter lists the
		// friends and then the user: friends {11, 22} and me 33 give "11,22,33", and an empty
		// friends array gives "33". With no friends but a user id, only `myfacebookid` is sent.
		// With me == 0, only the password is sent.
		if( friends != null && me != 0 )
		{
			String friendsFB = "";
	    	for( int i = 0; i < friends.length; i++ )
	    	{
    			friendsFB = friendsFB + friends[i] + ",";
	    	}
	    	friendsFB = friendsFB + me;

			parameters.putString( "sql", "facebookid IN (" + friendsFB + ")" );
		}
		else if( friends == null && me != 0 )
		{
        	parameters.putString( "myfacebookid", Long.toString( me ) );
		}

    	try
        {
        	String response = getUrl( WS_ADR + urlEnd, parameters );
        	Log.v( TAG, response );

        	try
        	{
                return new JSONObject( response ); 
            }
            catch( JSONException e )
            {
    			Log.v(TAG, e.getMessage());
            }
        }
        catch( MalformedURLException e )
        {
			// An HTTP error status surfaces from getInputStream as an IOException
			// (FileNotFoundException for a 404) and ends in the null return.
			Log.v(TAG, e.getMessage());
        }
        catch( IOException e )
        {
			Log.v(TAG, e.getMessage());
        }

		return null;
	}

	
	public static JSONObject postHighscore( float energy, int timeCheered, String country, long facebookId )
	{
		String urlExtension = "insertresult.jsp";
		Bundle parameters = new Bundle();
		parameters.putString( "password", "YOUR_WS_PASSWORD");
		String url = WS_ADR + urlExtension;

		// Float.toString formats the energy, so 12.5f is sent as "12.5"; duration is sent as a
		// plain integer string.
		parameters.putString("energy", Float.toString( energy ) );
		parameters.putString( "duration", Integer.toString( timeCheered ) );
		parameters.putString( "country", country );
        if( facebookId != 0 )
        {
        	parameters.putString( "facebookid", Long.toString( facebookId ) );
        }

    	try
        {
        	String response = getUrl( url, parameters );
        	
        	try
			{
				return new JSONObject( response );
			}
			catch( JSONException e )
			{
			}
        }
        catch( MalformedURLException e )
        {
        }
        catch( IOException e )
        {
        }

		return null;
	}

    /**
     * Encodes every key and value with `URLEncoder`'s single-argument form, which turns spaces
     * into '+' and punctuation into percent escapes: "facebookid IN (1,2)" becomes
     * "facebookid+IN+%281%2C2%29". Pair order is whatever keySet yields.
     */
    private static String encodeUrl( Bundle parameters )
    {
        if( parameters != null )
        {
	    	StringBuilder sb = new StringBuilder();
	        boolean first = true;

	        for( String key : parameters.keySet() )
	        {
	            if( first )
	            {
	            	first = false;
	            }
	            else
	            {
	            	sb.append( "&" );
	            }

	            sb.append( URLEncoder.encode( key ) + "=" + URLEncoder.encode( parameters.getString(key) ) );
	        }

	        return sb.toString();
        }
        else
        {
        	// A null Bundle gives an empty string, so `getUrl` builds a URL that ends with a bare
        	// '?'.
        	return "";
        }
    }


    private static String getUrl( String url, Bundle parameters ) throws MalformedURLException, IOException, FileNotFoundException
    {
    	HttpURLConnection con;

    	String fullUrl = url + "?" + encodeUrl( parameters );

    	// The query string carries the password, so only the base URL is logged
    	Log.d(TAG, "GET URL: " + url);

    	URL u = new URL( fullUrl );
    	// No timeouts are set, so a stalled server blocks the calling thread for as long as the
    	// platform defaults allow.
    	con = (HttpURLConnection) u.openConnection();

    	return read( con.getInputStream() );
    }

    private static String read( InputStream in ) throws IOException
    {
       StringBuilder sb = new StringBuilder();
       // readLine strips line terminators, so a multi-line body is joined into one line; the
       // reader decodes with the platform default charset.
       BufferedReader r = new BufferedReader( new InputStreamReader( in ), 1000 );

       for( String line = r.readLine(); line != null; line = r.readLine() )
       {
          sb.append( line );
       }

       in.close();

       return sb.toString();
    }

}

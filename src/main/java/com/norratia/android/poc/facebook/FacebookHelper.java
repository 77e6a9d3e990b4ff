/*
 * Static helpers that query the Facebook Graph API through a `Facebook` session object and reduce
 * the JSON replies to arrays and maps. Batch lookups join user ids into one comma list sent as
 * `ids` to the root path, then read one JSON object per id, keyed by its decimal string. Friend
 * lookups request `me/friends` and walk the reply's `data` array. `getLoggedInUserId` caches the
 * current user's id in shared preferences, so only a cache miss costs a request. Checked failures
 * are logged and reported as null, 0 or false instead of being thrown.
 */
package com.norratia.android.poc.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.norratia.android.poc.PocApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

    private static final String TAG = "FacebookHelper";

    private static final String FQL_BASE_URL = "https://api.facebook.com/method/fql.query";
    private static final String LOGGED_IN_USER_ID = "user_id";

    private static final String GRAPH_PATH_ME = "me";

    private static final String GRAPH_PATH_FRIENDS = "me/friends";

    public static final int MSG_LOG_IN_SUCCESS = 1;
    public static final int MSG_LOG_IN_CANCEL = 2;

	public static final int MSG_LOG_OUT_SUCCESS = 3;

    /**
     * Keys of the per-user maps built by `getFacebookProfiles` and `getFriends`; they double as
     * Graph field names when reading the replies.
     */
    public static final String KEY_FB_ID = "id";
    public static final String KEY_FB_PICTURE = "picture";
    public static final String KEY_FB_NAME = "name";

    /**
     * Sentinel returned when no valid session or id is available; it also marks "nothing cached
     * yet" in preferences.
     */
    private static final long ID_NOT_LOGGED_IN = 0;

    /**
     * Fetches the names of the given facebook users, or null on failure
     */
    public static String[] getFacebookNames(long [] userId)
    {
    	// Builds its own `Facebook` instance instead of taking the caller's session as
    	// `getFacebookProfiles` does.
    	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    	
    	String ids = "";

    	// Joins the ids with commas and no trailing separator: {5, 7, 9} becomes "5,7,9", and an
    	// empty array gives "".
    	for(int i = 0, l = userId.length; i < l; i++)
    	{
    		ids = ids + userId[i];
    		
    		if(i != l -1)
    		{
    			ids = ids + ",";
    		}
    		
    	}
    	Bundle parameters = new Bundle();
    	parameters.putString("ids", ids);
    	parameters.putString("fields", "name");
    	

    	String name = null;
    	JSONObject responseJSON = null;
    	String[] names = null;
    	try{
    		// An empty graph path with `ids` asks the root endpoint for several objects at once;
    		// the reply is one JSON object with a member per requested id.
    		String response = facebook.request("", parameters);
    		responseJSON = new JSONObject(response);
    		names = new String[userId.length];
    		for(int i = 0, l = userId.length; i < l; i++)
    		{
    	    	// If any requested id is missing from the reply, getJSONObject throws and the
    	    	// catch below discards every name already read.
    	    	JSONObject friendJSON = responseJSON.getJSONObject(Long.toString(userId[i]));
    	    	name = friendJSON.getString("name");
    	    	
    	    	names[i] = name;
    	    	Log.v(TAG, name + "");
    		}

    	}catch (Exception e) {
    		Log.e(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
    		// Reset so that a partly filled array is never returned; callers see either all names,
    		// in input order, or null.
    		names = null;
		}

    	return names;
    }
    
    
	/**
	 * Same batch request as `getFacebookNames`, but it uses the caller's session and returns a map
	 * from each id to its `name` and `picture` values; any missing id or field makes the whole
	 * result null.
	 */
	public static Map<Long, Map<String, String>> getFacebookProfiles(Facebook facebook, long [] userId)
    {
 
    	
    	String ids = "";

    	for(int i = 0, l = userId.length; i < l; i++)
    	{
    		ids = ids + userId[i];
    		
    		if(i != l -1)
    		{
    			ids = ids + ",";
    		}
    		
    	}
    	Bundle parameters = new Bundle();
    	parameters.putString("ids", ids);
    	parameters.putString("fields", "id,name,picture");
    	

    	try{
    		String response = facebook.request("", parameters);
    		Log.v(TAG, response);
    		Map<Long, Map<String, String>> usersMap = new HashMap<Long, Map<String, String>>();
    		JSONObject usersJSONObject = new JSONObject(response);
    		for(int i = 0, l = userId.length; i < l; i++)
    		{

    	    	JSONObject userJSON = usersJSONObject.getJSONObject(Long.toString(userId[i]));
    	    	Map<String, String> userMap = new HashMap<String, String>();
    	    	userMap.put(KEY_FB_NAME, userJSON.getString(KEY_FB_NAME));
    	    	userMap.put(KEY_FB_PICTURE, userJSON.getString(KEY_FB_PICTURE));
    	    	usersMap.put(userId[i], userMap);
    		}
    		
    		// Returned from inside the try, so the `return null` below is reached only after one
    		// of the caught exceptions.
    		return usersMap;

    	}catch(MalformedURLException e){
		} catch (IOException e) {
			Log.v(TAG, "IOException: " + e.getMessage());
		} catch (JSONException e) {
			Log.v(TAG, "JSONException: " + e.getMessage());
		}
    	return null;
    }

    /**
     * Gets the facebook id from a facebook session
     * 
     * @param facebook
     * @param c
     * @return
     */
    public static long getLoggedInUserId(Facebook facebook, Context c) {
        // Stays 0 when the session is invalid, and also when the lookup below fails, because the
        // assignment to `id` is skipped on an exception.
        long id = ID_NOT_LOGGED_IN;
        if (facebook.isSessionValid()) {
        	
        	// Mode 0 is `MODE_PRIVATE`; the application context is used so the same preferences
        	// file is read whichever Context is passed in.
        	SharedPreferences prefs = c.getApplicationContext().getSharedPreferences( "com.norratia.android.poc.preferences", 0 );
        	id = prefs.getLong("com.norratia.android.poc.preferences.facebook_id", ID_NOT_LOGGED_IN);

        	// Cache miss: only then is a `me` request made, asking for the `id` field alone.
        	if(id == ID_NOT_LOGGED_IN)
        	{
                Log.v(TAG, "Fetching facebook id");
        		Bundle bundle = new Bundle();
        		bundle.putString("fields", "id");
            	try{
            		String response = facebook.request(GRAPH_PATH_ME, bundle);
            		JSONObject responseObject = new JSONObject(response);
            		
            		id = responseObject.getLong("id");
            		//Save, so no further requests will be made
            		SharedPreferences.Editor edit = prefs.edit();
            		edit.putLong("com.norratia.android.poc.preferences.facebook_id", id);
            		// `commit` writes synchronously. Later calls with a valid session read this
            		// stored value and make no request.
            		edit.commit();
        		} catch (MalformedURLException e) {
        			Log.v(TAG, e.getMessage());
        		} catch (IOException e) {
        			Log.v(TAG, e.getMessage());
        		} catch (JSONException e) {
        			Log.v(TAG, e.getMessage());
        		}
        	}
        }
        
        return id;
    }
    
    /**
     * Returns the friend ids in reply order; an empty `data` array gives a zero-length array, and
     * a request or parse failure gives null.
     */
    public static long[] getFriendIds(Facebook facebookSession)
    {
    	Bundle bundle = new Bundle();
    	bundle.putString("fields", "id");
    	try{
    		String response = facebookSession.request(GRAPH_PATH_FRIENDS, bundle);
    		
    		JSONObject jsonObject = new JSONObject(response);
    		JSONArray friendsJSON = jsonObject.getJSONArray("data");
    		int arrayLength = friendsJSON.length();
    		
    		long[] friends = new long[arrayLength];
    		JSONObject friendJSON = null;
    		for(int i = 0; i < arrayLength; i++)
    		{
    			friendJSON = friendsJSON.getJSONObject(i);
    			friends[i] = friendJSON.getLong("id");
    		}
    		
    		return friends;
    	}catch(MalformedURLException e){
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e.getMessage() );
		} catch (JSONException e) {
			Log.i(TAG, "JSONException: " + e.getMessage());
		}
    	return null;
    	
    }

    /**
     * Same request as `getFriendIds` but for the `name` field, so index i here lines up with index
     * i there only if both replies list friends in the same order.
     */
    public static String[] getFriendNames(Facebook facebookSession)
    {
    	Bundle bundle = new Bundle();
    	bundle.putString("fields", "name");
    	try{
    		String response = facebookSession.request(GRAPH_PATH_FRIENDS, bundle);
    		JSONObject jsonObject = new JSONObject(response);
    		JSONArray friendsJSON = jsonObject.getJSONArray("data");
    		int arrayLength = friendsJSON.length();
    		
    		String[] friends = new String[arrayLength];
    		JSONObject friendJSON = null;
    		for(int i = 0; i < arrayLength; i++)
    		{
    			friendJSON = friendsJSON.getJSONObject(i);
    			friends[i] = friendJSON.getString("name");
    		}
    		
    		return friends;
    	}catch(MalformedURLException e){
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e.getMessage() );
		} catch (JSONException e) {
			Log.i(TAG, "JSONException: " + e.getMessage());
		}
    	return null;
    	
    }

    /**
     * Builds an id → {name, picture} map from `me/friends`. A friend listed twice collapses into
     * one entry, and HashMap order says nothing about reply order.
     */
    public static Map<Long, Map<String, String>> getFriends(Facebook facebookSession)
    {

    	Bundle bundle = new Bundle();
    	bundle.putString("fields", "id,name,picture");
    	try{
    		Map<Long, Map<String, String>> friendsMap = new HashMap<Long, Map<String, String>>();
    		String response = facebookSession.request(GRAPH_PATH_FRIENDS, bundle);
    		JSONObject jsonObject = new JSONObject(response);
    		JSONArray friendsJSONArray = jsonObject.getJSONArray("data");
    		int arrayLength = friendsJSONArray.length();
    		
    		JSONObject friendJSON = null;
    		for(int i = 0; i < arrayLength; i++)
    		{
    			friendJSON = friendsJSONArray.getJSONObject(i);
    			//Add the names, etc to the map
    			Map<String, String> friend = new HashMap<String, String>();
    			friend.put(KEY_FB_NAME, friendJSON.getString(KEY_FB_NAME));
    			friend.put(KEY_FB_PICTURE, friendJSON.getString(KEY_FB_PICTURE));
    			friendsMap.put(friendJSON.getLong(KEY_FB_ID), friend);
    		}
    		
    		return friendsMap;
    	}catch(MalformedURLException e){
		} catch (IOException e) {
			Log.i(TAG, "IOException: " + e.getMessage() );
		} catch (JSONException e) {
			Log.i(TAG, "JSONException: " + e.getMessage());
		}
    	return null;
    }



    
    /**
     * Uses the app-wide session from `PocApp`; with no valid session it returns false without any
     * network call.
     */
    public static boolean postWall(Context c, String msg)
    {
    	Facebook facebook = PocApp.getFacebookInstance(c);
        if (!facebook.isSessionValid())
        {
        	return false;
        }
        else
        {
        	String request = "me/feed";
        	Bundle parameters = new Bundle();
        	// Every post carries the same fixed title, image and link; only the message text comes
        	// from the caller.
        	parameters.putString("name", "The Power of Cheering");
        	parameters.putString("picture", "http://www.themobilelife.com/tmp/powerofcheering/icon-big.png");
        	parameters.putString("link", "https://market.android.com/details?id=com.norratia.android.poc");
        	parameters.putString("message", msg);
        	try {
				String response = facebook.request(request, parameters, "POST");
				JSONObject responseJSON = new JSONObject(response);
				// The reply is parsed as JSON, and the presence of an `error` member is the only
				// test for failure; any other parseable reply counts as success.
				if(responseJSON.has("error"))
				{
					return false;
				}
				else
				{
					Log.v(TAG, response);
					return true;
				}
				
			} catch (FileNotFoundException e) {
				Log.v(TAG, e.getMessage());	
			} catch (MalformedURLException e) {
    			Log.v(TAG, e.getMessage());
			} catch (IOException e) {
    			Log.v(TAG, e.getMessage());
			} catch (JSONException e) {
			}
			
			// Reached only after a caught exception, including an unparseable reply.
			return false;
        }
    }

}

/*
 * Background task that finds the logged-in user's Facebook id, asks the highscore service for
 * newly awarded medals, and then, back on the UI thread, starts one `MedalDialog` activity per
 * medal in the returned array.
 */
package com.norratia.android.poc.highscore;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.activity.MedalDialog;
import com.norratia.android.poc.facebook.FacebookHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMedalsTask extends AsyncTask< Void, Void, JSONArray>
{

	private Context context;
	
	public FetchMedalsTask(Context c)
	{
		context = c;
	}
	
	@Override
	protected JSONArray doInBackground(Void... params) {
		long fbid = FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(context), context.getApplicationContext());
		// An id of 0 means no valid session or a failed lookup, so the service is not contacted
		// and no dialogs appear.
		return ( fbid == 0 ? null : HighscoreClient.fetchNewMedals(fbid) );
	}

    @Override
    protected void onPostExecute( JSONArray medals )
    {
        super.onPostExecute( medals );

    	try
    	{
    		if( medals != null )
    		{

	        	// Each medal starts its own activity. If a later entry lacks a field, the
	        	// JSONException ends the loop, but dialogs already started stay open.
	        	for( int i = 0, l = medals.length(); i < l; i++ )
	        	{
	    			JSONObject medal = medals.getJSONObject( i );

	    			Bundle b = new Bundle();
	    			// `categorytype` and `category` are copied into a bundle, which travels as a
	    			// single extra for `MedalDialog` to read.
	    			b.putString( "com.norratia.android.poc.category", medal.getString( "categorytype" ) );
	    			b.putString( "com.norratia.android.poc.medal", medal.getString( "category" ) );
	    			
	    			Intent intent = new Intent( context, MedalDialog.class );
	    			intent.putExtra( "com.norratia.android.poc.extra.bundle", b );

	                // Show the medal dialog
	    			context.startActivity( intent );
	        	}
    		}
    	}
    	catch( JSONException e )
    	{
    		Log.v( "FetchMedalsTask", e.getMessage() );
    	}
    }

}

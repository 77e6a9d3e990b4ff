/*
 * List adapter that binds `HighscoreIndividual.HighscoreEntry` items to rows inflated from
 * `highscore_individual_list_item`. Inflated rows are reused by the list, and a `ViewHolder`
 * stored in each row's tag keeps its child views, so findViewById runs once per row. Because a
 * recycled row still shows the previous entry's state, every bind sets text, visibility, image and
 * background for every field that can vary. Profile pictures load asynchronously through the
 * shared `DrawableManager`, and country codes become display names through `PocApp`'s country map
 * and a string array resource.
 */
package com.norratia.android.poc.highscore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.poc.DrawableManager;
import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.activity.HighscoreIndividual;

import java.util.ArrayList;

public class HighscoreAdapter extends ArrayAdapter<HighscoreIndividual.HighscoreEntry>
{
    /**
     * Same list handed to the superclass; `getView` reads entries from it directly by position.
     */
    private ArrayList<HighscoreIndividual.HighscoreEntry> items;
    
    private LayoutInflater mInflater;
    /**
     * Shared manager from `PocApp` that fetches images off the UI thread and sets them on the
     * given ImageView.
     */
    private DrawableManager mDrawableManager = PocApp.DrawableManager;
    private Resources mResources;

    public HighscoreAdapter( Context context, int textViewResourceId, ArrayList<HighscoreIndividual.HighscoreEntry> items )
    {
        super( context, textViewResourceId, items );
        mInflater = LayoutInflater.from( context );
        mResources = context.getResources();
        this.items = items;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
    	ViewHolder holder;

    	// A new row is inflated only when the list offers no view to recycle; it is inflated with
    	// a null parent.
    	if( convertView == null )
    	{
    		convertView = mInflater.inflate( R.layout.highscore_individual_list_item, null );

    		holder = new ViewHolder();
    		holder.listRoot = (RelativeLayout) convertView.findViewById( R.id.list_root );
    		holder.imgProfile = (ImageView) convertView.findViewById( R.id.list_item_img );
    		holder.imgGold = (ImageView) convertView.findViewById( R.id.list_item_img_medal_gold );
    		holder.imgSilver = (ImageView) convertView.findViewById( R.id.list_item_img_medal_silver );
    		holder.imgBronze = (ImageView) convertView.findViewById( R.id.list_item_img_medal_bronze );
    		holder.txtName = (TextView) convertView.findViewById( R.id.list_item_txt_name );
    		holder.txtPosition = (TextView) convertView.findViewById( R.id.list_item_txt_position );
    		holder.txtScore = (TextView) convertView.findViewById( R.id.list_item_txt_score );
    		holder.txtGold = (TextView) convertView.findViewById( R.id.list_item_txt_medal_gold );
    		holder.txtSilver = (TextView) convertView.findViewById( R.id.list_item_txt_medal_silver );
    		holder.txtBronze = (TextView) convertView.findViewById( R.id.list_item_txt_medal_bronze );
    		holder.txtCountry = (TextView) convertView.findViewById( R.id.list_item_txt_country );

    		convertView.setTag( holder );
    	}
    	else
    	{
    		// Recycled rows always carry the holder set at inflation, so this cast holds for rows
    		// created by this adapter.
    		holder = (ViewHolder) convertView.getTag( );
    	}

        HighscoreIndividual.HighscoreEntry item = items.get( position );
        // Rank is shown with a trailing dot: position 3 displays "3.".
        holder.txtPosition.setText( item.position + "." );
        holder.txtName.setText( item.name );
        
        try
        {
	        // Looks the country code up in the map to get an index into `country_strings`. An
	        // unknown code unboxes null and throws, and an index past the array end also throws;
	        // both leave the field blank.
	        int countryId = PocApp.getCountryMap().get( item.country );
	        String country = mResources.getStringArray( R.array.country_strings )[countryId];
	        holder.txtCountry.setText( country );
        }
        catch( Exception e )
        {
        	//could not find the country
        	holder.txtCountry.setText( "" );
        }
        
        holder.txtScore.setText( item.score );

        // A non-zero count shows the icon and, for example, "x 2"; zero hides both with GONE so
        // the row closes up. Silver and bronze follow the same rule.
        if( item.gold != 0 )
        {
        	holder.txtGold.setText( "x " + item.gold );
        	holder.imgGold.setVisibility( View.VISIBLE );
            holder.txtGold.setVisibility( View.VISIBLE );
        }
        else
        {
        	holder.imgGold.setVisibility( View.GONE );
            holder.txtGold.setVisibility( View.GONE );
        }

        if( item.silver != 0 )
        {
        	holder.txtSilver.setText( "x " + item.silver );
        	holder.imgSilver.setVisibility( View.VISIBLE );
            holder.txtSilver.setVisibility( View.VISIBLE );
        }
        else
        {
        	holder.imgSilver.setVisibility( View.GONE );
            holder.txtSilver.setVisibility( View.GONE );
        }

        if( item.bronze != 0 )
        {
        	holder.txtBronze.setText( "x " + item.bronze );
        	holder.imgBronze.setVisibility( View.VISIBLE );
            holder.txtBronze.setVisibility( View.VISIBLE );
        }
        else
        {
        	holder.imgBronze.setVisibility( View.GONE );
            holder.txtBronze.setVisibility( View.GONE );
        }

        //This is to avoid that we show the old image when we scroll in the list
        holder.imgProfile.setImageDrawable( null );
        
        //Fetch image
        mDrawableManager.fetchDrawableOnThread(item.profilePicture, holder.imgProfile);
        
        if( item.highlight )
        {
        	// Highlighted rows get a roughly half-opaque tint (alpha 125 of 255); other rows are
        	// reset to transparent so the tint does not follow a recycled view.
        	holder.listRoot.setBackgroundColor( Color.argb( 125, 240, 180, 33 ) );
        }
        else
        {
        	holder.listRoot.setBackgroundColor( Color.TRANSPARENT );
        }
        
        return convertView;
    }
    
    /**
     * Per-row cache of child views, created once per inflated row and attached as its tag.
     */
    static class ViewHolder
    {
    	RelativeLayout listRoot;
    	ImageView imgProfile;
    	ImageView imgGold;
    	ImageView imgSilver;
    	ImageView imgBronze;
    	TextView txtName;
    	TextView txtPosition;
    	TextView txtScore;
    	TextView txtGold;
    	TextView txtSilver;
    	TextView txtBronze;
    	TextView txtCountry;
    }
}

/*
 * Fills the team high-score list from a JSONArray, where each row shows its rank, a flag, a
 * country name and the total energy. The count and the items come from the array, not from the
 * ArrayAdapter's own list, which stays empty. A country code is looked up in the shared country
 * map to get one index, and that index is used in both the flag array and the country-name array,
 * so the two resource arrays must keep the same order. Rows are recycled through ViewHolder tags.
 */
package com.norratia.android.poc.highscore;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHighscoreAdapter extends ArrayAdapter<JSONObject> implements
		ListAdapter {
	private LayoutInflater mInflater;
	private JSONArray mItems;
	final Map<String, Integer> mCountryMap = PocApp.getCountryMap();
	TypedArray mFlags;
	String[] mCountries;

	public TeamHighscoreAdapter(Context context,
			int textViewResourceId, JSONArray items) {
		super(context, textViewResourceId);
		this.mItems = items;
		this.mInflater = LayoutInflater.from(context);
		// Load resources
		Resources res = context.getResources();
		this.mFlags = res.obtainTypedArray(R.array.flags);
		this.mCountries = res.getStringArray(R.array.country_strings);
	}

	static class ViewHolder {
		TextView position;
		ImageView flag;
		TextView country;
		TextView score;
	}

	@Override
	public int getCount() {
		return mItems.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject jObject = null;
		try {
			jObject = mItems.getJSONObject(position);
		} catch (JSONException e) {
		}
		return jObject;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a row without a recycled view is inflated and given a new holder; recycled rows
		// reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.highscore_team_list_item,
					null);
			holder = new ViewHolder();
			holder.flag = (ImageView) convertView
					.findViewById(R.id.list_item_flag);
			holder.position = (TextView) convertView
					.findViewById(R.id.list_item_txt_position);
			holder.country = (TextView) convertView
					.findViewById(R.id.list_item_txt_country);
			holder.score = (TextView) convertView
					.findViewById(R.id.list_item_txt_score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject jObject = mItems.getJSONObject(position);
			String country = jObject.getString("country");
			holder.position.setText((position+1)+".");
			// The energy is cut toward zero, so 12.7 is shown as "12 Ws".
			int score = (int) jObject.getDouble("totalenergy");
			holder.score.setText(score + " Ws");
			if (mCountryMap.containsKey(country)) {
				int flagId = mCountryMap.get(country);
				holder.country.setText(mCountries[flagId]);
				holder.flag.setImageDrawable(mFlags.getDrawable(flagId));
				// Set again because a recycled row may still have its flag hidden from an earlier
				// unknown country.
				holder.flag.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the flag's space in the row, and the raw
				// country string is shown as the name.
				holder.flag.setVisibility(View.INVISIBLE);
				holder.country.setText(country);
			}

		} catch (JSONException e) {
			// An entry without country or energy keeps nothing of the row's earlier entry
			holder.position.setText((position+1)+".");
			holder.score.setText("");
			holder.country.setText("");
			holder.flag.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}

/*
 * Lets the user pick a Facebook friend: a background task loads the friend names, sorts them
 * case-insensitively and fills the list while a progress dialog is shown. Tapping a row returns
 * that name to the caller with result code 1 and closes the screen.
 */
package com.norratia.android.poc.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;

import java.util.Arrays;

public class PickFriendList extends ListActivity {

	private GetFriendsTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ListView lv = getListView();
		// Typing while the list has focus filters the rows through the adapter's filter.
		lv.setTextFilterEnabled(true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// Rows come from an ArrayAdapter on list_item_friend, whose root must be a
				// TextView, so the cast reads the friend's name directly.
				data.putExtra("com.norratia.android.poc.friend", ((TextView) view).getText());
				setResult(1, data);
				finish();
			}
		});

		mTask = new GetFriendsTask();
		mTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running must not leave its dialog on the closed screen
		mTask.dialog.dismiss();
	}

	class GetFriendsTask extends AsyncTask<Void, Void, String[]> {
		PocProgressDialog dialog;

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null name list leaves the list without an adapter, so it stays empty.
			if (result != null) {
				setListAdapter(new ArrayAdapter<String>(PickFriendList.this, R.layout.list_item_friend, result));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the load starts; onPostExecute dismisses it.
			dialog = PocProgressDialog.show(PickFriendList.this, getString(R.string.loading));
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String[] names = FacebookHelper.getFriendNames(PocApp.getFacebookInstance(PickFriendList.this));
			if (names != null) {
				Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			}

			return names;
		}
	}
}

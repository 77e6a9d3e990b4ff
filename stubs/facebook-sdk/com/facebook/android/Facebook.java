/*
 * Stand-in for the Facebook Android SDK's Facebook class, which can't be had here. It holds only
 * the members that the app calls and answers from a small social graph in a data file
 * (stubs/facebook-sdk/graph.json, or the file that the system property facebook.graph names).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** How long a login lasts: 60 days */
	private static final long SESSION_LENGTH = 60L * 24 * 3600 * 1000;

	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Stands in for the login dialog: signs in as the data file's login user at once.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		try {
			String user = graph().getString("login");
			mAccessToken = user;
			mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			listener.onComplete(values);
		} catch (IOException | JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()));
		}
	}

	/** The stand-in's login completes in authorize, so there is no result to forward. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters) throws IOException {
		return request(graphPath, parameters, "GET");
	}

	/**
	 * Answers "me", "me/friends", "" with ids, and POST "me/feed" in the Graph API's shapes.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		try {
			JSONObject graph = graph();
			if (graphPath.isEmpty()) {
				JSONObject result = new JSONObject();
				for (String id : parameters.getString("ids").split(",")) {
					JSONObject user = record(graph, id);
					if (user == null) {
						return error("Unknown id " + id);
					}
					result.put(id, profile(user));
				}
				return result.toString();
			}
			JSONObject me = isSessionValid() ? record(graph, mAccessToken) : null;
			if (me == null) {
				return error("An active access token must be used");
			}
			if (graphPath.equals("me")) {
				return new JSONObject().put("id", me.getString("id")).toString();
			}
			if (graphPath.equals("me/friends")) {
				JSONArray data = new JSONArray();
				JSONArray friends = me.getJSONArray("friends");
				for (int i = 0; i < friends.length(); i++) {
					data.put(profile(record(graph, friends.getString(i))));
				}
				return new JSONObject().put("data", data).toString();
			}
			if (graphPath.equals("me/feed") && "POST".equals(httpMethod)) {
				Log.i("Facebook", parameters.getString("message"));
				return new JSONObject().put("id", me.getString("id") + "_" + System.currentTimeMillis()).toString();
			}
			return error("Unknown path " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	private static File graphFile() {
		return new File(System.getProperty("facebook.graph", "stubs/facebook-sdk/graph.json"))
				.getAbsoluteFile();
	}

	private static JSONObject graph() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(graphFile().toPath()), StandardCharsets.UTF_8));
	}

	/** The data file's record of the user, or null. */
	private static JSONObject record(JSONObject graph, String id) throws JSONException {
		JSONArray users = graph.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("id").equals(id)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** The user's id, name and picture, the picture as a file URL beside the data file. */
	private static JSONObject profile(JSONObject user) throws JSONException {
		String picture = new File(graphFile().getParentFile(), user.getString("picture")).toURI().toString();
		return new JSONObject().put("id", user.getString("id")).put("name", user.getString("name"))
				.put("picture", picture);
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}

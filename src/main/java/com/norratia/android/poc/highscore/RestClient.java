/*
 * Sends GET, POST, PUT and DELETE requests through the Apache HttpClient and returns the response
 * body as text. Each public method turns its name/value pairs into a query string, adds one header
 * and passes the request to executeRequest. executeRequest opens a new client for each call, reads
 * the body through convertStreamToString and shuts the client down. Callers get null when the
 * response has no body or the call throws.
 */
package com.norratia.android.poc.highscore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RestClient {

	public static String restGet(String url, ArrayList<NameValuePair> params,
			BasicNameValuePair header) {
		String urlParam = "";
		// With an empty list the URL is used unchanged, with no trailing question mark.
		if (!params.isEmpty()) {
			urlParam += "?";
			for (NameValuePair p : params) {
				String str = p.getName() + "=" + p.getValue();
				// While the string holds only "?" its length is 1, so the first pair goes in
				// without "&"; pairs a=1 and b=2 give "?a=1&b=2". Names and values are appended as
				// given.
				if (urlParam.length() > 1) {
					urlParam += "&" + str;
				} else {
					urlParam += str;
				}
			}
		}

		// now call the url
		HttpGet httpget = new HttpGet(url + urlParam);
		httpget.addHeader(header.getName(), header.getValue());
		return executeRequest(httpget);
	}

	/**
	 * As in the other methods, the pairs go into the query string and no request body is set.
	 */
	public static String restPost(String url, ArrayList<NameValuePair> params,
			BasicNameValuePair header) {
		String urlParam = "";
		if (!params.isEmpty()) {
			urlParam += "?";
			for (NameValuePair p : params) {
				String str = p.getName() + "=" + p.getValue();
				if (urlParam.length() > 1) {
					urlParam += "&" + str;
				} else {
					urlParam += str;
				}
			}
		}

		// now call the url
		HttpPost httppost = new HttpPost(url + urlParam);
		httppost.addHeader(header.getName(), header.getValue());
		return executeRequest(httppost);
	}

	public static String restPut(String url, ArrayList<NameValuePair> params,
			BasicNameValuePair header) {
		String urlParam = "";
		if (!params.isEmpty()) {
			urlParam += "?";
			for (NameValuePair p : params) {
				String str = p.getName() + "=" + p.getValue();
				if (urlParam.length() > 1) {
					urlParam += "&" + str;
				} else {
					urlParam += str;
				}
			}
		}

		// now call the url
		HttpPut httpput = new HttpPut(url + urlParam);
		httpput.addHeader(header.getName(), header.getValue());
		return executeRequest(httpput);
	}

	public static String restDelete(String url,
			ArrayList<NameValuePair> params, BasicNameValuePair header) {
		String urlParam = "";
		if (!params.isEmpty()) {
			urlParam += "?";
			for (NameValuePair p : params) {
				String str = p.getName() + "=" + p.getValue();
				if (urlParam.length() > 1) {
					urlParam += "&" + str;
				} else {
					urlParam += str;
				}
			}
		}

		// now call the url
		HttpDelete httpdelete = new HttpDelete(url + urlParam);
		httpdelete.addHeader(header.getName(), header.getValue());
		return executeRequest(httpdelete);
	}

	private static String executeRequest(HttpUriRequest request) {
		// A new client per request means no connection is reused between calls; the finally block
		// shuts its connection manager down after both success and failure.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpclient.execute(request);

			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream instream = httpEntity.getContent();
				String result = convertStreamToString(instream);
				instream.close();
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached when the response carries no entity, or when executing or reading the request
		// threw.
		return null;
	}

	/**
	 * Reads line by line and adds "\n" after each line, so non-empty text always ends in a newline
	 * and CRLF endings become LF. On a read error it returns what was read so far and still closes
	 * the stream.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}

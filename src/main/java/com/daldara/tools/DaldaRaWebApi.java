package com.daldara.tools;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.daldara.interfaces.DaldaRaWebResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's client of its account server. The app hands it the server's address at start.
 */
public class DaldaRaWebApi {

	/**
	 * Created lazily; getInstance is synchronized so two threads cannot each create an instance
	 * with its own server address.
	 */
	private static DaldaRaWebApi instance;

	private String serverUrl = "";

	public static synchronized DaldaRaWebApi getInstance() {
		if (instance == null) {
			instance = new DaldaRaWebApi();
		}
		return instance;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Asks the server whether a phone is bound to the account; the reply body, or null when the
	 * request fails, goes to result on a worker thread.
	 */
	public void daldaraCheckPhone(String accessToken, final DaldaRaWebResult result) {
		// The URL is built on the calling thread before the worker starts, so a later setServerUrl
		// does not change this request.
		final String url = buildUrl("checkPhone", "access_token", accessToken);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Called on the worker thread, also with null; callers must post to the main
				// thread before touching views.
				result.result(get(url));
			}
		}).start();
	}

	/**
	 * The server's function page for the extras that the floating ball hands to
	 * DaldaRaFullScreenActivity.
	 */
	public String daldaraFunctionUrl(Bundle extras) {
		// Parameters keep this order in the URL, e.g.
		// function_code=6&access_token=tok%201&user_id=user7&…&server_name=Server%20%26%20One.
		return buildUrl("function",
				"function_code", String.valueOf(extras.getInt("FUNCTION_CODE")),
				"access_token", extras.getString("DaldaRa_AccessToken"),
				"user_id", extras.getString("DaldaRa_JH_UserId"),
				"package_id", extras.getString("DaldaRa_PackageId"),
				"role_id", extras.getString("DaldaRa_Role_Id"),
				"role_name", extras.getString("DaldaRa_Role_Name"),
				"server_id", extras.getString("DaldaRa_Server_Id"),
				"server_name", extras.getString("DaldaRa_Server_Name"));
	}

	// path under the server's address, then the query as name, value pairs
	private String buildUrl(String path, String... query) {
		Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendPath(path);
		// query must hold an even number of strings; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < query.length; i += 2) {
			// Name and value are percent-encoded, so "Server & One" becomes Server%20%26%20One and
			// cannot split the query.
			builder.appendQueryParameter(query[i], query[i + 1]);
		}
		return builder.build().toString();
	}

	private String get(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			// Any I/O failure, including an HTTP error status raised by getInputStream, ends as
			// null for the caller.
			Log.e("kxd", "request failed: " + url, e);
			return null;
		} finally {
			// Runs on both paths so the connection is released after success or failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

/*
 * Runs one HTTP request off the UI thread with Apache HttpClient and hands the response text to an
 * AsyncResponse delegate. Callers build it with an optional body (form pairs, a JSON string or a
 * JSONObject), set delegate, then call execute(url[, method[, user, password]]). doInBackground
 * picks GET, POST or PUT from the second argument, sends the request and stores either the body or
 * a {code, message} error JSON built from string resources in ReceiveStr. Its own return value is
 * always empty, and onPostExecute passes ReceiveStr to the delegate instead.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.MyHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

	public AsyncResponse delegate = null;
	/**
	 * Value that reaches the delegate: the response body, a code/message error JSON, or null when
	 * reading the body throws; starts as an empty string.
	 */
	private String ReceiveStr = "";
	/**
	 * Supplies the application context for the HTTP client and the error strings, so it must be
	 * non-null before execute runs.
	 */
	public Activity owner;
	/**
	 * Body sources: POST uses the first non-null of nameValuePairs, jsonObject and realJsonObject,
	 * while PUT uses only nameValuePairs.
	 */
	List<BasicNameValuePair> nameValuePairs;
    JSONObject realJsonObject;
	String jsonObject;

	public AsyncHttpRequest(Activity owner) {
		this.owner = owner;
	}

	public AsyncHttpRequest(Activity owner, List<BasicNameValuePair> nameValuePairs) {
		this(owner);
		this.nameValuePairs = nameValuePairs;
	}

	public AsyncHttpRequest(Activity owner, String jsonObject) {
		this(owner);
		this.jsonObject = jsonObject;
	}

    public AsyncHttpRequest(Activity owner, JSONObject jsonObject) {
        this(owner);
        this.realJsonObject = jsonObject;
    }

	@Override
	protected String doInBackground(String... params) {
		
	    DefaultHttpClient client = null;
		try {
			
			client = MyHttpClient.getInstance(owner.getApplicationContext());
			URL url = new URL(params[0]);

			String username = "";
			String password = "";

			// "post" gives POST, "put" clears both flags and gives PUT, and any other or missing
			// second argument gives GET; for example execute(url) is a GET.
			boolean isPost = false;
			boolean isGet = true;
			if (params.length > 1) {
				if (params[1].equals("post")){
					isPost = true;
					isGet = false;
				}
				else if (params[1].equals("put")) {
					isGet = false;
				}
			}
			
			// Credentials are applied only with four or more arguments, as in execute(url, "post",
			// user, pass); URL.getPort() returns -1 when the URL names no port.
			if (params.length > 3) {
				username = params[2];
				password = params[3];
				((MyHttpClient) client).setAuth(url.getHost(), url.getPort(), username, password);
			}
			
			HttpResponse response;
			if (isGet == true) {
				HttpGet httpGet = new HttpGet(params[0]);
				
				if (params[0].contains("campaign.json")) {
				}
				// A failure to execute returns early with the server error JSON and skips the
				// status handling below.
				try {
					response = client.execute(httpGet);
				} catch (Exception e1){
					StringWriter errors = new StringWriter();
					e1.printStackTrace(new PrintWriter(errors));
					Log.e(getClass().getName(), "error to commiunicate with the server\n"+errors.toString());
					ReceiveStr = "{\"code\": \"" + owner.getString(R.string.application_server2_error_message_code)
							+ "\", \"message\": \"" + owner.getString(R.string.application_server2_error_message) + "\"}";
					return "";
				}
			}
			else if (isPost == true){
				HttpPost httpPost = new HttpPost(params[0]);

				// With a stg-maido URL and no caller credentials, an Authorization header is built
				// from a fixed user:password pair, Base64 encoded without line breaks.
				if (params[0].contains("stg-maido") && params.length <= 2) {
					String authorizationString = "BASIC_AUTH_USER" + ":" + "BASIC_AUTH_PASSWORD";

					httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(authorizationString.getBytes(), Base64.NO_WRAP));
				}
				
				if (nameValuePairs != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} else if(jsonObject != null){
					httpPost.addHeader("Content-type", "application/json");
					httpPost.addHeader("Accept", "application/json");
					httpPost.setEntity(new ByteArrayEntity(jsonObject.getBytes("UTF8")));//This can send Japanese characters
				} else if(realJsonObject != null){
                    StringEntity se = new StringEntity(realJsonObject.toString(),"UTF8");//This can send Japanese characters
                    httpPost.setEntity(se);
                    httpPost.setHeader("Content-type", "application/json");
                    httpPost.addHeader("Accept", "application/json");
                }
				
				try {

					// For URLs containing maido, the client's parameters are replaced by a fresh
					// set holding a 3000 ms connection timeout before the POST is executed.
					if (params[0].contains("maido")) {
						BasicHttpParams httpParameters = new BasicHttpParams();
						client.setParams(httpParameters);
						HttpConnectionParams.setConnectionTimeout(httpParameters,3000);
					}
					response = client.execute(httpPost);
				} catch (Exception e1) {
					Log.e(getClass().getName(), "error to commiunicate with the server\n"+e1.getStackTrace());
					e1.printStackTrace();

					ReceiveStr = "{\"code\": \"" + owner.getString(R.string.application_server2_error_message_code)
							   + "\", \"message\": \"" + owner.getString(R.string.application_server2_error_message) + "\"}";
					return "";
				}
			}
			else {
				HttpPut httpPut = new HttpPut(params[0]);
				// PUT sends form pairs only; a JSON string or JSONObject given to the constructor
				// is not sent here.
				if (nameValuePairs != null) {
					httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				}
				
				try {
					response = client.execute(httpPut);
				} catch (Exception e1) {
					Log.e(getClass().getName(), "error to commiunicate with the server\n"+e1.getStackTrace());
					e1.printStackTrace();

					ReceiveStr = "{\"code\": \"" + owner.getString(R.string.application_server2_error_message_code)
							   + "\", \"message\": \"" + owner.getString(R.string.application_server2_error_message) + "\"}";
					return "";
				}
			}
			// Both 200 and other statuses keep the body text; ByteArrayOutputStream.toString()
			// decodes it with the platform default charset.
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = null;
			if (200 == status) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					entity = response.getEntity();
					entity.writeTo(bos);

					ReceiveStr = bos.toString();
				} catch (Exception e) {
					Log.e(getClass().getName(), "error to receive data from the server\n" + e.getStackTrace());
					ReceiveStr = null;
				}
			} else {
				String msg = String.format("http status error %d", status);
				Log.e(getClass().getName(), msg);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					entity = response.getEntity();
					entity.writeTo(bos);
					ReceiveStr = bos.toString();
				} catch (Exception e) {
					Log.e(getClass().getName(), "error to receive data from the server\n" + e.getStackTrace());
					ReceiveStr = null;
				}

				// A 401 replaces whatever body was read with the authentication error JSON.
				if (status == 401) {
					ReceiveStr = "{\"code\": \"" + owner.getString(R.string.application_auth_error_message_code)
							+ "\", \"message\": \"" + owner.getString(R.string.application_auth_error_message) + "\"}";
				}
			}
			
		} catch (Exception e) {
			// Anything thrown outside the execute calls, such as a malformed URL or an unsupported
			// body encoding, becomes the connection error JSON.
			Log.e(getClass().getName(), "error in connection with the server\n"+e.getStackTrace());
			e.printStackTrace();
			ReceiveStr = "{\"code\": \"" + owner.getString(R.string.application_connection_error_message_code)
					   + "\", \"message\": \"" + owner.getString(R.string.application_connection_error_message) + "\"}";
			return "";
		}
	    return "";
	}
	
	/**
	 * Runs on the UI thread after doInBackground; delegate must be set by then, and it receives
	 * ReceiveStr, not result.
	 */
	@Override
	protected void onPostExecute(String result) {
		delegate.processFinish(ReceiveStr);	    	
	}
}

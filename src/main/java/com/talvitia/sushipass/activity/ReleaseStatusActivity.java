/*
 * Asks the server whether the app is released for this installation's guid and returns the answer
 * as a result code. onCreate starts an AsyncHttpRequest with this activity as delegate, and
 * processFinish reads the reply, stores the released flag on "RELEASE", sets 10, 11 or 99, then
 * finishes.
 */
package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.util.Log;

import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseStatusActivity extends QuarotiaBaseActivity implements AsyncResponse {
	AsyncHttpRequest task;
	
	@Override
	public void processFinish(String output) {
		try {
			if (jsonValidationIsOk(output)) {
				JSONObject res = new JSONObject(output);
				// A missing status or any other value gives 11.
				if (res.has("status") && res.getString("status").equals("RELEASE")) {
					Setting.setAppReleased(getApplicationContext(), "true");
					setResult(10);
				} else {
					setResult(11);
				}
			} else {
				doneIndicator();
				setResult(99);
			}
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
			setResult(99);
		}

		// Reached on every path, including a JSON error, so the caller always gets its result.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String requestUrl = QuarotiaUtil.getBaseUrl() + "/info/releasestatus?guid=" + Setting.loadGuid(this);
		// Release status request is executed asynchronously
		task = new AsyncHttpRequest(this);
		task.delegate = this;
		task.owner = this;
		task.execute(requestUrl);
		 
	}
}

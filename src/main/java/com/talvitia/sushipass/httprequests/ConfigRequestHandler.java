/*
 * Fetches app configuration with a GET to /info/config and applies it: stores the check-in popup
 * and ticket messages when present and may open VersionUpdateActivity. No spinner is shown, and
 * parse failures are only logged.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talvitia.sushipass.activity.VersionUpdateActivity;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequestHandler implements AsyncResponse {
	private Activity parent;
	
	public ConfigRequestHandler(Activity parent) {
		this.parent = parent;
	}

	public void requestConfigFromWeb() {
        String url = QuarotiaUtil.getBaseUrl() + "/info/config";
		AsyncHttpRequest task = new AsyncHttpRequest(parent);
		task.delegate = this;
		task.owner = parent;
		task.execute(url);
	}
	
	@Override
	public void processFinish(String output) {
		try {
			JSONObject jsonObject = new JSONObject(output);
			if (jsonObject.has("checkin_popup_message")) {
				Setting.saveCheckinPopupMessage(parent.getBaseContext(), jsonObject.getString("checkin_popup_message"));
			}

			if (jsonObject.has("checkin_ticket_message")) {
				Setting.saveCheckinTicketMessage(parent.getBaseContext(), jsonObject.getString("checkin_ticket_message"));
			}

			// The popup opens only when the installed versionCode is below the expected one and
			// either show-everytime is true or that version was not the last one shown; e.g.
			// installed 10, expected 12, last shown 12, show-everytime false gives no popup, while
			// last shown 11 opens it and stores 12.
			if (jsonObject.has("android_mobile_app_version_expected")) {
				int newVersion = jsonObject.getInt("android_mobile_app_version_expected");
				// If the expected version is present but this flag or the image URL is missing,
				// JSONException ends processing; the messages saved above stay saved.
				boolean showForeverTime = jsonObject.getBoolean("android_mobile_app_version_show_everytime");
				int lastVersion = Setting.loadLastUpdatePopupVersion(parent.getBaseContext());
				boolean popupNotShown = (lastVersion != newVersion);

				try {
					int currentVersion = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionCode;

					if ((currentVersion < newVersion)) {
						if (showForeverTime || popupNotShown) {
							Setting.saveLastUpdatePopupVersion(parent.getBaseContext(), newVersion);
	 						showVersionUpdatePopup(jsonObject.getString("android_mobile_app_version_image_url"));
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
		}
	}

	private void showVersionUpdatePopup(String picturePath) {
		Intent i = new Intent(parent.getBaseContext(), VersionUpdateActivity.class);
		i.putExtra("picturePath", picturePath);
		parent.startActivity(i);
	}
}

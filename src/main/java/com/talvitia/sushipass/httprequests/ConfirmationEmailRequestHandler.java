/*
 * Asks the server to resend the account confirmation email, authenticating with the unregistered
 * email and password, and shows a success dialog or the error alert.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.QuarotiaUtil;

public class ConfirmationEmailRequestHandler implements AsyncResponse {
	private Activity parent;
	
	public ConfirmationEmailRequestHandler(Activity parent) {
		this.parent = parent;
	}

	/**
	 * Posts no body; the email and password travel only as the third and fourth arguments, which
	 * AsyncHttpRequest uses as credentials.
	 */
	public void resendConfirmationEmail(String unregEmail, String currentPass) {
		AsyncHttpRequest task = new AsyncHttpRequest(parent);
		task.delegate = this;
		String url =QuarotiaUtil.getBaseUrl()+"/remote_auth/requestconfirmation";
		task.owner = parent;
		task.execute(url, "post", unregEmail, currentPass);
	}

	@Override
	public void processFinish(String output) {
		// An error answer (or no connection) shows the error instead of the success dialog.
		if (!JsonUtils.jsonValidationIsOk(output)) {
			ErrorUtils.showErrorAlert(parent, output);
			return;
		}
		// The Ok button has no listener, so it only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(parent.getString(R.string.application_password_send_confirmation_success));
		builder.setPositiveButton("Ok", null);
		builder.show();
	}
}

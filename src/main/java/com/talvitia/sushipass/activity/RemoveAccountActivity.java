package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.RemoveAccountRequestHandler;
import com.talvitia.sushipass.listeners.EditTextBackgroundChangeListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.QuarotiaUtil;

/**
 * Shows remove account screen. displays delete account form field and also
 * displays a screen title
 * 
 * @see GeneralActivity
 */
public class RemoveAccountActivity extends GeneralActivity {

	/*
	 * Hold the email entered by user
	 */
	EditText emailE;
	/*
	 * Hold the Password entered by user
	 */
	EditText passwordE;
	/*
	 * Current Activity
	 */
	private GeneralActivity me;

	/**
	 * Sends the removal request. Created in onCreate.
	 */
	RemoveAccountRequestHandler reqHandler;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Overridden method which is called before displaying the Activity.Specifies
	 * the xml layout and displays the contents.Prepares contents, binds data to
	 * the views and also handle all the app logic on the views inside.
	 * 
	 * @see GeneralActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMainView(getLayoutInflater().inflate(
				R.layout.activity_scrollable_view_withtitleimage, null));
		
		setupImageTitleView((ImageView) findViewById(R.id.header_title_image), 45, true, R.drawable.header_delete_account_title);
		
		((LinearLayout)findViewById(R.id.scrollable_layout))
		.addView(getLayoutInflater().inflate(
				R.layout.remove_account_view,null));

		emailE = (EditText) findViewById(R.id.remove_account_email_address_input_box);
		passwordE = (EditText) findViewById(R.id.remove_account_password_input_box);
		// Both listeners get both fields, so either field's change can act on the pair.
		EditTextBackgroundChangeListener emailListener = 
				new EditTextBackgroundChangeListener(emailE);
		EditTextBackgroundChangeListener passwordListener = 
				new EditTextBackgroundChangeListener(passwordE);
		emailListener.setupRemoveAccountListener(this, passwordE, emailE);
		passwordListener.setupRemoveAccountListener(this, passwordE, emailE);

		emailE.addTextChangedListener(emailListener);
		passwordE.addTextChangedListener(passwordListener);

		reqHandler = new RemoveAccountRequestHandler(this);
		// Set before any tap can reach the click handler, which passes it to the alerts.
		me = this;

		ImageView resetBtn = (ImageView) findViewById(R.id.remove_account_btn);
		resetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields are read at tap time and are not trimmed before validation or
				// sending.
				String pass = passwordE.getText().toString();
				String email = emailE.getText().toString();

				boolean canHitServer = true;
				// The email is checked first. A bad password is reported only once the email
				// passes, and the request goes out only when both pass.
				if (!QuarotiaUtil.isEmailValid( email ) ) {
					canHitServer = false;
					ErrorUtils.showAlert(me, getString(R.string.warning_title),
							getString(R.string.waring_email_validation));
				} else if (!QuarotiaUtil.isPasswordValid( pass ) ) {
					canHitServer = false;
					ErrorUtils.showAlert(me, getString(R.string.warning_title),
							getString(R.string.waring_password_validation));
				}

				if (canHitServer) {
					reqHandler.httpsConnection(email, pass);
				}
			}
		});
	}
}

package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.ChangePasswordRequestHandler;
import com.talvitia.sushipass.listeners.EditTextBackgroundChangeListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.QuarotiaUtil;

/**
 * 
 * Shows password change screen. Displays password change form field and also
 * displays a screen title.Provides the functionality for change password with
 * server.
 * 
 * @see GeneralActivity
 */
public class PasswordChangeActivity extends GeneralActivity {
	
	/*
	 * Current Activity
	 */
	private GeneralActivity me;
	/*
	 * New password entered by user
	 */
	String password;
	/*
	 * Field to store Password in confirmation field
	 */
	String confirmedPassword;
	/*
	 * Button used to change password
	 */
	ImageView changeButton;
	/*
	 * ChangePasswordRequestHandler object which handles the password change request
	 */
	private ChangePasswordRequestHandler reqHandler;
	/**
	 * Default mode. onCreate replaces it only when the intent carries a non-blank OPERATION_MODE
	 * extra.
	 */
	String operationMode = QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS;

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
		me = this;
		
		// check operation mode
		String extraOperationMode = getIntent().getStringExtra(QuarotiaUtil.OPERATION_MODE);
		// A missing, empty or whitespace-only extra keeps the default mode.
		if (extraOperationMode != null && !extraOperationMode.trim().equals(""))
			operationMode = extraOperationMode;
		
		// The form is inflated into scrollable_layout. Each password listener below is given both
		// fields so it can act on the pair.
		setMainView(getLayoutInflater().inflate(
				R.layout.activity_scrollable_view_withtitleimage, null));	
		
		((LinearLayout)findViewById(R.id.scrollable_layout))
		.addView(getLayoutInflater().inflate(
				R.layout.password_change_view,null));
		
		((EditText) findViewById(R.id.password_input_box))
		.addTextChangedListener(new EditTextBackgroundChangeListener
				((EditText) findViewById(R.id.password_input_box),
				me,
				(EditText) findViewById(R.id.password_input_box),
				(EditText) findViewById(R.id.password_input_box_repeat)
				)
		);
        
		((EditText) findViewById(R.id.password_input_box_repeat))
		.addTextChangedListener(new EditTextBackgroundChangeListener
				((EditText) findViewById(R.id.password_input_box_repeat),
				me,
				(EditText) findViewById(R.id.password_input_box),
				(EditText) findViewById(R.id.password_input_box_repeat)
				)
		);
        
		changeButton = (ImageView) findViewById(R.id.password_chg_btn);
		// The handler is given the change button, which the click handler disables before each
		// request.
		reqHandler = new ChangePasswordRequestHandler(me, changeButton);

		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads both fields on every tap, so the checks always see the current input.
				checkPaswordInterface();
				boolean input_ok = true;
				
				// Checks run in order: mismatch, then isPasswordValid, then length under 6. Only
				// the first failure shows an alert, and any failure blocks the request.
				if (!password.equals(confirmedPassword)) {
					ErrorUtils.showAlert(me,
							getString(R.string.warning_title),
							getString(R.string.warning_password_confirmation));
					input_ok = false;
				} else if (!QuarotiaUtil.isPasswordValid(	password ) ) {
					ErrorUtils.showAlert(me,
							getString(R.string.warning_title),
							getString(R.string.waring_password_validation));
					input_ok = false;
				} else if (password == null || password.length() < 6) {
					ErrorUtils.showAlert(me,
							getString(R.string.warning_title),
							getString(R.string.warning_short_password));
					input_ok = false;
				}
				if (input_ok) {
					// A disabled view ignores taps, so no further request can start until the
					// button is enabled again.
					changeButton.setEnabled(false); 
					// update the password in the server
					reqHandler.httpsConnection(password);

				}
				
			}
		});
		
		setupImageTitleView((ImageView)findViewById(R.id.header_title_image), 45, true, R.drawable.header_password_change_title);
	}
	
	/**
	 * Gets the values entered for password and confirmation
	 * from views
	 */
	private void checkPaswordInterface() {
		// Copies the current text of both fields into the password and confirmedPassword fields.
		// Neither value is trimmed.
		EditText password = (EditText) findViewById(R.id.password_input_box);
		EditText confirmedPassword = (EditText) findViewById(R.id.password_input_box_repeat);
		this.password = password.getText().toString();
		this.confirmedPassword = confirmedPassword.getText().toString();

	}
}

/*
 * Login screen that checks the email and password locally and hands valid input to
 * LoginRequestHandler, which is built from the operation mode and the STORE_INFO extra. onCreate
 * resolves the operation mode, creates the handler, inflates the login layout and wires the
 * password-reset, login and create-account actions, each forwarding the operation mode to the next
 * screen. It then tries an automatic login with saved credentials when that is enabled. Finally it
 * hides or highlights the screen's explanatory messages.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.LoginRequestHandler;
import com.talvitia.sushipass.listeners.EditTextBackgroundChangeListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class LoginActivity extends GeneralActivity {
	private GeneralActivity me;
	/**
	 * Only a starting value; onCreate overwrites it from the intent and falls back to reservation
	 * mode when the extra is missing or blank.
	 */
	private String operationMode = QuarotiaUtil.OPERATION_MODE_IS_RESERVATION;
	public boolean maidoPage = false;
	private LoginRequestHandler reqHandler;
  private String storeInfo;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    ProgressSpinner.showIndicator(this);

    me = this;

    operationMode = getIntent().getStringExtra(QuarotiaUtil.OPERATION_MODE);

    // A value made only of whitespace counts as missing, because of the trim.
    if (operationMode == null || operationMode.trim().equals("")) {
      operationMode = QuarotiaUtil.OPERATION_MODE_IS_RESERVATION;
    }
    storeInfo = getIntent().getStringExtra("STORE_INFO");

    // Created before any view is wired, so both the login button and performAutoLogin use this one
    // handler with the same mode and store info.
    reqHandler = new LoginRequestHandler(this, operationMode, storeInfo);

    setMainView(getLayoutInflater().inflate(
		   R.layout.activity_scrollable_view_withtitleimage,
		   null));
		

    ImageView imgTitle = (ImageView) findViewById(R.id.header_title_image);
    setupImageTitleView(imgTitle, 45, true, R.drawable.header_login_title);
		
		LinearLayout secondaryView = (LinearLayout) findViewById(R.id.scrollable_layout);		
			
		secondaryView.addView(getLayoutInflater().inflate(R.layout.login_screen, null));
		
		EditText emailInput = (EditText) findViewById(R.id.email_input_box);
		// Each input gets its own listener instance, tied to that EditText.
		emailInput.addTextChangedListener(new EditTextBackgroundChangeListener(emailInput));
		
		EditText passwordInput = (EditText) findViewById(R.id.password_input_box);
		passwordInput.addTextChangedListener(new EditTextBackgroundChangeListener(passwordInput));
		
			findViewById(R.id.password_reset_clickable_message).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent passwordResetPageIntent = new Intent(v.getContext(), PasswordResetActivity.class);
					passwordResetPageIntent.putExtra(QuarotiaUtil.OPERATION_MODE, operationMode);
					startActivityForResult(passwordResetPageIntent, 0);
				}});    	
		
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edtUserEmail = (EditText) findViewById(R.id.email_input_box);
				String userId = edtUserEmail.getText().toString();

        EditText edtPassword = (EditText) findViewById(R.id.password_input_box);
				String password = edtPassword.getText().toString();

        // The email is checked first, so an invalid email shows only the email warning and the
        // password is not checked; false marks a manual login, where performAutoLogin passes true.
        if (QuarotiaUtil.isEmailValid(userId)) {
					if (QuarotiaUtil.isPasswordValid(password))	
						reqHandler.doLoginHttpRequest(userId, password, false);
					else
						ErrorUtils.showAlert(me, getString(R.string.warning_title), getString(R.string.waring_password_validation));
				}
				else
					ErrorUtils.showAlert(me, getString(R.string.warning_title), getString(R.string.waring_email_validation));				
			}});
				
    	findViewById(R.id.create_account_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent createAccountIntent = new Intent(v.getContext(), CreateAccountActivity.class);	
        // Store info goes only to account creation; the password-reset screen receives just the
        // operation mode.
        createAccountIntent.putExtra("STORE_INFO", storeInfo);				
				createAccountIntent.putExtra(QuarotiaUtil.OPERATION_MODE, operationMode);
				startActivityForResult(createAccountIntent, 0);
			}});
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    ProgressSpinner.doneIndicator();

    // Runs after the spinner is dismissed and after all listeners are in place.
    this.performAutoLogin();

		// The first condition alone hides login_message_1 in every mode other than reservation,
		// compared ignoring case.
		if (!operationMode.equalsIgnoreCase(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)) findViewById(R.id.login_message_1).setVisibility(View.GONE);
		if (operationMode.equalsIgnoreCase(QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING)) findViewById(R.id.login_message_1).setVisibility(View.GONE);		 	

    TextView message2 = (TextView) findViewById(R.id.login_message_2);
    String message = message2.getText().toString();
    String spannableTxt = getString(R.string.login_spannable_description);
    // Colours the first occurrence of the highlight string inside the layout's message text; when
    // it is absent the method returns with plain text. Example: a 4-character string found at
    // index 10 gives a span from 10 to 14.
    int from = message.indexOf(spannableTxt);
    if (from < 0) {
      message2.setText(message);
      return;
    }

    int til = from + spannableTxt.length();

    Spannable spannableContent = new SpannableString(message);
    spannableContent.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_red)), from, til,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    message2.setText(spannableContent, TextView.BufferType.SPANNABLE);

	}

  /**
   * Loads saved credentials only when ENABLE_AUTO_LOGIN is set; a loading error is logged and
   * leaves them null, which skips the login. No request is sent in user-options mode, and both
   * values must be non-null.
   */
  private void performAutoLogin() {
    String userId = null;
    String password = null;

    if (QuarotiaUtil.ENABLE_AUTO_LOGIN) {
      try {
        userId = Setting.loadUserId(this);
        password = Setting.loadPassword(this);
      } catch (GeneralSecurityException e) {
        Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        e.printStackTrace();
      }
    }

    if (!operationMode.equals(QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS) && userId != null && password != null) {
      reqHandler.doLoginHttpRequest(userId, password, true);
    }
  }

}

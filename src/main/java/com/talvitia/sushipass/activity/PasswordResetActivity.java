package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.PasswordResetRequestHandler;
import com.talvitia.sushipass.listeners.EditTextBackgroundChangeListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.QuarotiaUtil;


/**
 * Shows password reset screen. Displays password reset form field and also
 * displays a screen title
 * 
 * @see GeneralActivity
 */
public class PasswordResetActivity extends GeneralActivity {
    /*
   * Current Activity
   */
	private GeneralActivity me;
	/*
	 * PasswordResetRequestHandler object which handles the password reset
	 * request
	 */
	private PasswordResetRequestHandler reqHandler;
	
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
		// The request handler is created before the layout, so it exists before any tap.
		reqHandler = new PasswordResetRequestHandler(me);
		
		setMainView(getLayoutInflater().inflate(
				R.layout.activity_scrollable_view_withtitleimage, null));
		
		setupImageTitleView((ImageView)findViewById(R.id.header_title_image), 45, true, R.drawable.header_password_reset_title);
		
		((LinearLayout)findViewById(R.id.scrollable_layout))
		.addView(getLayoutInflater().inflate(
				R.layout.password_reset_view,null));
		
		((EditText) findViewById(R.id.password_reset_input_box))
		.addTextChangedListener(new EditTextBackgroundChangeListener
				((EditText) findViewById(R.id.password_reset_input_box),
						me));
		
		ImageView resetBtn = (ImageView) findViewById(R.id.password_rst_btn);
		resetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText usserIDText = (EditText) findViewById(R.id.password_reset_input_box);
				// The text is trimmed so that leading or trailing spaces neither fail the match
				// nor reach the handler.
				String userID = usserIDText.getText().toString();
				if (userID != null) {
					userID = userID.trim();
				} 
				
				boolean isok = true;
				
				// email式のみ入力可とする		

				// The whole trimmed string has to be an address, not just part of it.
				if( QuarotiaUtil.isEmailValid(userID) == false ) {
					isok =false;
					ErrorUtils.showAlert(me, getString(R.string.warning_title),
							getString(R.string.waring_email_validation));
				}
				
				if(isok) {
					// Only an address that matches reaches the handler. Otherwise the only effect
					// is the alert.
					reqHandler.setUserID(userID);
				}
				
			}
		});
	}
}

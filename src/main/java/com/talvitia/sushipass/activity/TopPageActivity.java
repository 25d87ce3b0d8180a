/*
 * Top screen of the app. onCreate wires up the store-select, ticket, social-banner and optional
 * maido coupon views. It then either goes straight into store selection, when launched with a
 * "growthpush" extra, or requests config and starts the ticket checker. Store selection goes
 * through doStoreSelect, which waits up to two seconds for an internet check. It then opens store
 * selection directly or, while the app is not released, opens ReleaseStatusActivity, whose result
 * code onActivityResult maps to the next step. onResume restarts location tracking and refreshes
 * ticket and coupon state, and onPause pauses tracking.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.httprequests.ConfigRequestHandler;
import com.talvitia.sushipass.httprequests.CouponCountRequestHandler;
import com.talvitia.sushipass.httprequests.CouponMaidoRequestHandler;
import com.talvitia.sushipass.httprequests.DoCheckTicketRequestHandler;
import com.talvitia.sushipass.util.CheckInternet;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.GeoLocationStoreHandler;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

public class TopPageActivity extends GeneralActivity {
	// modes for push message
	private boolean pushFlag = false;
	
	// location sub class
	private GeoLocationStoreHandler locationStoreHandler = new GeoLocationStoreHandler(this);
	
	/**
	 * Built with this activity at field initialisation, but only asked for config on the non-push
	 * path of onCreate.
	 */
	private ConfigRequestHandler configRequestHandler = new ConfigRequestHandler(this);

	// ticket checker, also checks release or trial
	private DoCheckTicketRequestHandler checkerTicket;
	
	// coupon request handlers
	private CouponCountRequestHandler couponCountRequestHandler;
	/**
	 * Both coupon handlers stay null unless maido is enabled; onResume tests only
	 * couponCountRequestHandler because the two are created together.
	 */
	private CouponMaidoRequestHandler couponMaidoRequestHandler;
	
	private static final String BUILD_FLAVOR_SG = "singapore";

	// request code for store select
	private final static int REQUEST_STORE_SELECT = 1;

	// self object for dialog and toast
	private GeneralActivity me;
	
	// as one activity
	static TopPageActivity mTopPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// for sub activity management
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden whenever this window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set layout
		this.setMainView(this.getLayoutInflater().inflate(
				R.layout.activity_top_page, null));

		// set context
		this.me = this;
      // Static and never cleared here, so it keeps pointing at the most recently created top page
      // even after that instance finishes.
      mTopPage = this;

		// initialize location service
		this.locationStoreHandler.initLocationListener();
		
		// set store select button 
		ImageView storeSelectButton = (ImageView) findViewById(R.id.mainpage_store_btn);
		storeSelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the internet and release checks rather than opening store selection
				// directly.
				doStoreSelect();
			}
		});
		
		// set ticket get button 
		ImageView ticketGetButton = (ImageView) findViewById(R.id.mainpage_ticket_btn);
		ticketGetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityFactory.goToTicketStatus(v.getContext());
			}
		});
		
		// maido service switch on/off
		if (QuarotiaUtil.isEnableMaido()) {
			View maidoInfoBar = this.findViewById(R.id.mainpage_maido_bar);
			// show maido menubar
			maidoInfoBar.setVisibility(View.VISIBLE);
			View maidoInfo = this.findViewById(R.id.mainpage_maido_layout);
			// show maido info area
			maidoInfo.setVisibility(View.VISIBLE);
			// callback for tap maido infomation 
			this.findViewById(R.id.mainpage_maido_btn).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					doMypage();
				}
			});
			TextView textViewRemain = (TextView) findViewById(R.id.maido_bar_text_left);
			TextView textViewDate = (TextView) findViewById(R.id.maido_bar_text_left_date);
			TextView textViewTimes = (TextView) findViewById(R.id.maido_bar_text_left_last);
			
			// This view is handed to couponCountRequestHandler below; until a coupon request
			// updates it, it shows the need-login message.
			textViewRemain.setText(R.string.application_messge_maido_interface_need_login);
			
			// coupon count button for update
			ImageView counterButton = (ImageView) findViewById(R.id.mainpage_maido_counter_btn);
			// Starts with no image; the button is then handed to couponMaidoRequestHandler and to
			// menuButtons below.
			counterButton.setImageDrawable(null);
			
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/hiragino_w6.ttf");
			Typeface tf2 = Typeface.createFromAsset(getAssets(), "fonts/hiragino_w6.ttf");
			
			textViewRemain.setTypeface(tf);
			textViewDate.setTypeface(tf2);
			textViewTimes.setTypeface(tf);
			
			View maidoIcon = findViewById(R.id.maido_bar_icon);
			maidoIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doMypage();
				}
			});
			
			couponCountRequestHandler = new CouponCountRequestHandler(this);
			couponMaidoRequestHandler = new CouponMaidoRequestHandler(this);
			
			couponCountRequestHandler.setTopPageMaido(textViewRemain);
			couponMaidoRequestHandler.setCouponRequestHandler(counterButton);
			
			// Exposed through menuButtons so that whatever else holds that object reaches these
			// same two views.
			menuButtons.mainPageCounterButton = counterButton;
			menuButtons.mainPageTextMaido = textViewRemain;
			
			TextView maidoBarText = (TextView) findViewById(R.id.maido_bar_text_left);
			// getDimension already returns pixels for the current density, so the size is applied
			// as PX to avoid scaling it a second time.
			maidoBarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
			
			maidoBarText = (TextView) findViewById(R.id.maido_bar_text_left_date);
			maidoBarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textDateSize));
			
			maidoBarText = (TextView) findViewById(R.id.maido_bar_text_left_last);
			maidoBarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
		}
		
		// links to Facebook and Instagram
		((TextView)(findViewById(R.id.fb_tw_text_area))).setText(getString(R.string.text_facebook_twitter_top_page));
		View facebookButton = findViewById(R.id.fb_banner);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				QuarotiaTracker.getInstance().send(QuarotiaTracker.FBEVENT_APP_TOP_FACEBOOK, QuarotiaTracker.FBEVENT_APP_TOP_FACEBOOK);
				ActivityFactory.launchInBrowser(view.getContext(), 
						"https://m.facebook.com/exampleshop/");
			}
		});
		View instagramButton = findViewById(R.id.ig_banner);
		instagramButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				QuarotiaTracker.getInstance().send(QuarotiaTracker.FBEVENT_APP_TOP_INSTAGRAM, QuarotiaTracker.FBEVENT_APP_TOP_INSTAGRAM);
				ActivityFactory.launchInBrowser(view.getContext(), 
						"https://www.instagram.com/exampleshop/");
			}
		});
				
		// Launched from a push message, so config and ticket checks are skipped and store
		// selection starts at once. On this path checkerTicket stays null and
		// menuButtons.fromMainPage is not set.
		if (this.getIntent().getStringExtra("growthpush")!=null){
			this.pushFlag = true;
			this.doStoreSelect();
		} else {
			// request config from web
			this.configRequestHandler.requestConfigFromWeb();
			// set ticket state dialog
			this.checkerTicket = new DoCheckTicketRequestHandler(this,Setting.loadGuid(this));
			// we use checker below
			this.checkerTicket.inoutSetupInterfaceReference(ticketGetButton,storeSelectButton);
			// trial check state
			this.checkerTicket.httpConnection();
			// set from mainpage flag
			menuButtons.fromMainPage = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with startTracking in onResume so location updates stop while the screen is not
		// in the foreground.
		this.locationStoreHandler.pauseTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.locationStoreHandler.startTracking();
		// reload ticket label state
		if (this.checkerTicket != null) {	
			this.checkerTicket.httpConnection();
		} else {
			// Reached on every resume after a push launch, since checkerTicket is only built on
			// the non-push path.
			Log.e("ticket checker", "null object");
		}
		
		// check whether maido
		if (this.couponCountRequestHandler != null) {
			// Refreshes both coupon views on each resume, including the first one right after
			// onCreate.
			couponCountRequestHandler.requestCouponCount();
			couponMaidoRequestHandler.requestCouponCount();
		}
		this.setTracker("\u30a2\u30d7\u30eaTOP");
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_STORE_SELECT) {
			// result codes from the release status screen
			switch (resultCode) {
			// 10 opens store selection directly, 11 shows the trial warning whose OK opens it, and
			// 99 shows a general error. Any other code, such as a plain back press giving
			// RESULT_CANCELED (0), does nothing.
			case 10:
				this.locationStoreHandler.launchStoreSelect();
				break;
			case 11:
				this.warnTrial(1);  
				break;
			case 99:
				ErrorUtils.showGeneralError(this.me);
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == QuarotiaUtil.LOCATE_APPLI_AUTHOR) {
			// Runs for this request code whatever grantResults holds; the grant outcome is not
			// examined here.
			this.locationStoreHandler.launchStoreSelectIntent();
		}
	}

	// trial mode access prevention 
	private void doStoreSelect() {
		// Internet 接続がなければ警告ダイアログを出す
		CheckInternet check = new CheckInternet(this);
		check.execute();
		try {
			// Waits on the calling thread (the UI thread for button taps) for up to 2000 ms. A
			// timeout, interruption or task failure throws into the catch below and shows the same
			// no-internet error as a false result.
			if (check.get(2000, TimeUnit.MILLISECONDS)) {
				if (Setting.isAppRelease(this.getApplicationContext())) {
					this.locationStoreHandler.launchStoreSelect();
					// With pushFlag set the top page closes right after starting store selection,
					// so going back does not return here.
					if (this.pushFlag) {
						// if push service select store immediately
						this.finish();
					}
				} else {
					// still in trial
					Intent intent = new Intent(this,
							ReleaseStatusActivity.class);
					// The reply arrives in onActivityResult under REQUEST_STORE_SELECT.
					startActivityForResult(intent, REQUEST_STORE_SELECT);
				}
			} else {
				ErrorUtils.showNoInternetError(this);
			}
		} catch (Exception e) { // ネットワークに繋がっていない
			// ネットワークに繋がっていないので、警告ダイアログを出す
			ErrorUtils.showNoInternetError(this);
		}

	}
	private void doMypage() {
		if (QuarotiaUtil.hasStoredUser(this)) { // 既にログイン済
			try {
				ActivityFactory.goToMyPage(this);
			} catch (GeneralSecurityException ex) {
				// Either exception from opening my page is logged and falls back to the login
				// screen, the same as having no stored user.
				Log.e(getClass().getName(), "error " + ex.getMessage() + "\n" + ex.getStackTrace());
				ActivityFactory.goToLoginForMyPage(this);
			} catch (UnsupportedEncodingException ex) {
				Log.e(getClass().getName(), "error " + ex.getMessage() + "\n" + ex.getStackTrace());
				ActivityFactory.goToLoginForMyPage(this);
			}
		} else { // まだログインされていない
			ActivityFactory.goToLoginForMyPage(this);
		}
	}
	
	private void warnTrial(int requestCode) {
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(View view) {
				locationStoreHandler.launchStoreSelect();
			}
		};
		// Centred dialog with only an OK handler; OK goes straight to store selection, so a trial
		// user still reaches it after the warning.
		QuarotiaUtil.builderCenteredDialog(this, getString(R.string.warning_trial_popup), "", ok, null, "Ok", "");
	}
	
}

/*
 * Wraps one FirebaseAnalytics instance in a lazily created static singleton. initialize must run
 * with a Context before getInstance, which returns null until then; later initialize calls keep
 * the first instance. The string constants are screen and event labels for callers to pass to the
 * screen and event methods.
 */
package com.talvitia.sushipass.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class QuarotiaTracker {

	public static final String FBSCREEN_APP_SIDE_MENU = "アプリサイドメニュー";
	public static final String FBEVENT_APP_TOP_TWITTER = "アプリTOP_Twitter";
	public static final String FBEVENT_APP_TOP_INSTAGRAM = "アプリTOP_Instagram";
	public static final String FBEVENT_APP_TOP_FACEBOOK = "アプリTOP_Facebook";
	public static final String FBEVENT_REF_URL_INSTAGRAM = "TOPその他_Instagram";
	public static final String FBEVENT_REF_URL_FACEBOOK = "TOPその他_Facebook";
	public static final String FBEVENT_REF_URL_TWITTER = "TOPその他_Twitter";
	public static final String FBEVENT_CREATE_ACCOUNT = "新規アカウント作成";
	public static final String FBEVENT_LOGIN = "ログイン";
	public static final String FBEVENT_RESERVATION_COMPLETED = "予約 完了";
	public static final String FBEVENT_RESERVATION_CANCEL_CONFIRM = "予約 キャンセル確認";
	public static final String FBEVENT_RESERVATION_CANCEL_COMPLETED = "予約 キャンセル完了";
	public static final String FBEVENT_RECEPTION_COMPLETED = "受付 完了";
	public static final String FBEVENT_RECEPTION_CANCEL_CONFIRM = "受付 キャンセル確認";
	public static final String FBEVENT_RECEPTION_CANCEL_COMPLETED = "受付 キャンセル完了";

	/**
	 * Set only by initialize and read by getInstance without synchronization.
	 */
	private static QuarotiaTracker mQuarotiaTracker;
	private FirebaseAnalytics mFirebaseAnalytics;

	private QuarotiaTracker(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}


	/**
	 * Synchronized so that concurrent first calls create a single tracker.
	 */
	public static synchronized void initialize(Context context) {
		if (mQuarotiaTracker == null) {
			mQuarotiaTracker = new QuarotiaTracker(context);
		}
	}

	public static QuarotiaTracker getInstance() {
		return mQuarotiaTracker;
	}

	public void setScreen(Activity activity, String screenName) {
		mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
	}

	/**
	 * Every call logs the same SELECT_CONTENT event, with label copied into item id, item name and
	 * content type, so events are told apart only by label.
	 */
	public void send(String actionName, String label) {
		Bundle selectParams = new Bundle();
		selectParams.putString(FirebaseAnalytics.Param.ITEM_ID, label);
		selectParams.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
		selectParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectParams);
	}

	// 計測したい画面(アクティビティ)で呼ぶメソッド
	public void sendScreenInfo(Activity activity, String screenName){
		// Makes the same setCurrentScreen call as setScreen, with no class override.
		mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
	}

}

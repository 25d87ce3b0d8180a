/*
 * Fetches the store list for this device's guid and routes the store whose id matches to the
 * screen for one flow: RESERVATION, LOCAL or NET. httpConnection saves the store id and flow type
 * in fields before starting the request, and processFinish reads them when the reply arrives. A
 * second call before the reply would therefore change them. For NET, an online store goes on to a
 * login prompt, a first-run survey or the party-size screen, and each known closed status shows a
 * warning alert. When no entry is handled, a dialog naming the store id is shown.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.AutoLoginActivity;
import com.talvitia.sushipass.activity.InitialCustomerSurveyActivity;
import com.talvitia.sushipass.activity.LocalTicketInputActivity;
import com.talvitia.sushipass.activity.LoginActivity;
import com.talvitia.sushipass.activity.NetTicketingInputActivity;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStoreRequestHandler implements AsyncResponse {
	/**
	 * Replaced on each httpConnection call.
	 */
	AsyncHttpRequest task;
	Activity parent;
	private String storeID;
	private String type;
	
	public AllStoreRequestHandler(
			Activity parent  
			) {
		this.parent = parent;
	}
	
	public void httpConnection(String storeID, String type) {
		
		// The stored guid is sent as the only query parameter.
		String urlString = QuarotiaUtil.getBaseUrl() + "/info/storelist?guid=" + Setting.loadGuid(parent);
		task = new AsyncHttpRequest(parent);
		task.delegate = this;
		this.storeID = storeID;
		this.type = type;
		
		task.owner = parent;
		task.execute(urlString);
	}
	@Override
	public void processFinish(String response) {
		try {
			// The reply must be a JSON array of store objects; anything else throws and reaches
			// the final catch.
			JSONArray	jsonArray	= new JSONArray(response);

			Boolean found = false;
			// The loop runs through every entry, and ids match ignoring case, so several entries
			// with the same id would each open a screen.
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				// 店舗情報の取得
				if (jsonObject.getString("id").equalsIgnoreCase(storeID)){
						// Intentの作成
						if (type.equals("RESERVATION")) {
							// ログイン状態のチェック
							if (QuarotiaUtil.hasStoredUser(parent)) {
								// 自動ログインしつつ次の処理
								Intent intent = new Intent(parent, AutoLoginActivity.class);
								// The whole store object travels to the next screen as a JSON
								// string.
								intent.putExtra("STORE_INFO", jsonObject.toString());
								parent.startActivity(intent);
							} else {
								// ログイン画面へ
								Intent intent = new Intent(parent, LoginActivity.class);
								intent.putExtra("STORE_INFO", jsonObject.toString());
								intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
								parent.startActivity(intent);
							}
						} else if (type.equals("LOCAL")) {
							// Local Ticketing
							Intent intent = new Intent(parent, LocalTicketInputActivity.class);
							intent.putExtra("STORE_INFO", jsonObject.toString());
							intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_LOCALTICKETING);
							parent.startActivity(intent);
						} else if (type.equals("NET")) {
							// Starts empty, so if the status key is missing an alert is shown and
							// the empty status then matches none of the cases below.
							String netTicketStatus = "";
							try {
								netTicketStatus = jsonObject.getString("netTicketStatus");
							} catch (Exception e){
								String tig = parent.getString(R.string.application_error_title);
								ErrorUtils.showAlert(parent, tig, e.getLocalizedMessage());
							}
							// For example, a status equal to STORE_STATUS_ONLINE goes on to the
							// login and first-run checks, while STORE_STATUS_CLOSED only shows the
							// closed warning.
							if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_ONLINE)) {
								boolean requireLogin = false;
								try {
									if (jsonObject.has("requireNetTicketLogin")) {
										requireLogin = jsonObject.getBoolean("requireNetTicketLogin");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// requireLogin stays false when the flag is absent or cannot be
								// read as a boolean.
								if (requireLogin && !QuarotiaUtil.hasStoredUser(parent)) {
									// ログインが必要で未ログインの場合
									showMyPageLoginPopup(jsonObject);
								} else if (Setting.isFirstRun(parent).equals("true")) {
									// 初回起動時はアンケート画面へ
									Intent intent = new Intent(parent, InitialCustomerSurveyActivity.class);
									intent.putExtra("STORE_INFO", jsonObject.toString());
									// Started for a result with request code 1, so the reply comes
									// back to the parent activity.
									parent.startActivityForResult(intent, 1);
								} else {
									// 人数入力画面へ
									Intent intent = new Intent(parent, NetTicketingInputActivity.class);
									intent.putExtra("STORE_INFO", jsonObject.toString());
									intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
									parent.startActivity(intent);
								}
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_OFFLINE)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_offline));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_stopped));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_closed));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_closing));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_DISCONNECTED)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_disconnected));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_OFFLINE_HOLIDAY)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_offline_holiday));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_emergency));
							} else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
								ErrorUtils.showAlert(parent, parent.getString(R.string.warning_title), parent.getString(R.string.message_store_status_renewal));
							} else {
								// An unrecognised status skips setting found; if no other entry is
								// handled, the "store not found" dialog follows.
								continue;
							}
						} else {
							// An unrecognised flow type is treated the same way and does not count
							// as found.
							continue;
						}
						// Reached only after one of the handled branches above has run.
						found = true;
				}
			}
			if (!found){
				// 店舗が存在しない場合
				String tig = parent.getString(R.string.all_store_request_handler_message);
				// storeID is formatted into the resource message.
				QuarotiaUtil.builderCenteredDialog(parent, String.format(tig, storeID), "", null, null, "", "");
			}
		} catch (Exception e) {
			// Any exception during parsing or routing is only logged at debug level, and nothing
			// is shown to the user.
			Log.d("selectedStore ", "nothing but failure");
		}
	}
	/**
	 * Does nothing further when no check-in popup message is stored or the stored one is blank.
	 */
	private void showMyPageLoginPopup(final JSONObject jsonObject) {
		// チェックインポップアップメッセージの取得
		String popupMessage = Setting.loadCheckinPopupMessage(parent);
		if (popupMessage == null || popupMessage.trim().length() <= 0) {
			return;
		}
		// ログイン画面へ遷移するリスナー
		View.OnClickListener yesHandle = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the reservation path, no operation mode extra is added to this login
				// intent.
				Intent intent = new Intent(parent, LoginActivity.class);
				intent.putExtra("STORE_INFO", jsonObject.toString());
				parent.startActivity(intent);
			}
		};
		// 人数入力画面へ遷移するリスナー
		View.OnClickListener noHandle = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This intent carries the store but no OPERATION_MODE extra, unlike the direct
				// path to the same screen in processFinish.
				Intent intent = new Intent(parent, NetTicketingInputActivity.class);
				intent.putExtra("STORE_INFO", jsonObject.toString());
				parent.startActivity(intent);
			}
		};
	}



}

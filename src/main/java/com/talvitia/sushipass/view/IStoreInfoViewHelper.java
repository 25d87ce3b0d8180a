package com.talvitia.sushipass.view;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public interface IStoreInfoViewHelper {

	/**
	 * 次の状態を表示する。<br/>
	 * 
	 * <ul>
	 * <li>営業中（通常・発券停止）</li>
	 * <li>営業準備中</li>
	 * <li>閉店中</li>
	 * <li>緊急停止</li>
	 * <li>メンテナンス（そのほか）</li>
	 * </ul>
	 * 
	 * @param viewGroup
	 *            状態表示を追加する親となるView
	 * @param storeJson
	 *            店舗情報を含むJSONObject
	 * @throws JSONException
	 *             店舗情報のJSONが不正の場合
	 */
	void displayStoreStatus(View viewGroup, JSONObject storeJson)
			throws JSONException;

	/**
	 * 次の状態を表示する。<br/>
	 * 
	 * <ul>
	 * <li>営業中（発券停止）</li>
	 * </ul>
	 * 
	 * @param viewGroup
	 *            状態表示を追加する親となるView
	 * @param storeJson
	 *            店舗情報を含むJSONObject
	 * @throws JSONException
	 *             店舗情報のJSONが不正の場合
	 */
	void displayStoreTicketIssuingStatus(View viewGroup, JSONObject storeJson)
			throws JSONException;
	
	/**
	 * Same status display as displayStoreStatus, but meant for the nearby-store list.
	 * Implementations read the wait count from storeJson, and getInt throws JSONException when
	 * that key is missing.
	 */
	void displayStoreStatusForNearByStore(View viewGroup, JSONObject storeJson) throws JSONException;
}

/*
 * A LinearLayout that builds its status display in code from store JSON rather than filling an
 * existing layout. The constructor and reload run the same status switch. Online shows waiting
 * times as new TextViews, every other status adds one message TextView, and a missing
 * "netTicketStatus" shows the no-wait label. Only text color and size are set here; everything
 * else depends on the parent's styling.
 */
package com.talvitia.sushipass.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗の状態を表示する共通コンポーネント。<br/>
 * <br/>
 * JSON形式の店舗の情報からステータスを判断し、それに即した表示を作成する。<br/>
 * <ul>
 * <li>営業中（大人のみ）・・・待ち時間表示</li>
 * <li>それ以外・・・対応するメッセージ表示</li>
 * </ul>
 * ※デザインは全て表示する時の親Viewのデザインに依存する<br/>
 * 
 */
public class StoreStatusView extends LinearLayout {

	/**
	 * 指定されたJSONObjectに基づく状態表示をするカスタムLinearLayout。<br/>
	 * 
	 * @param context
	 *            追加先となるコンテキスト
	 * @param storeJson
	 *            店舗情報のJSONObject
	 */
	public StoreStatusView(Context context, JSONObject storeJson)
			throws JSONException {
		super(context);
		// JSON errors propagate out of the constructor, so an online store without a numeric
		// "wait" fails construction.
		displayStoreStatus(storeJson);
	}
	
	/**
	 * 再読み込み。<br/>
	 * 
	 * 変更された店舗情報のJSONObjectを指定して状態表示を書き換える。<br/>
	 * 
	 * @param storeJson
	 *            店舗情報のJSONObject
	 */
	public void reload(JSONObject storeJson)
			throws JSONException {
		// Clearing first makes reload a replacement; without it each reload would append another
		// status below the old one.
		removeAllViews();
		displayStoreStatus(storeJson);
	}
	
	private void displayStoreStatus(JSONObject storeJson) throws JSONException {
		if (storeJson.has("netTicketStatus")) {
			String status = storeJson.getString("netTicketStatus");
			// 通常
			if (status.equals(QuarotiaUtil.STORE_STATUS_ONLINE)) {
				displayWaitingTime(storeJson);
			} else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
				setStoreStatus(R.string.label_store_status_closed);
			} else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
				// Closing shares label_store_status_other with unrecognized statuses.
				setStoreStatus(R.string.label_store_status_other);
			} else if (status.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
				setStoreStatus(R.string.label_store_status_emergency);
			} else if (status.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
				setStoreStatus(R.string.label_store_status_renewal);
			} else {
				// その他
				setStoreStatus(R.string.label_store_status_other);
			}
		}  else {
			setStoreStatus(R.string.label_list_nowait);
		}
	}

	/**
	 * 個席又は入店順、もしくは個席と入店順の待ち時間と受付停止状態（個席のみ）を表示するVIewオブジェクトを生成し、Viewに追加。<br/>
	 * 
	 * [通常]
	 * ・個席待ち時間情報のみの場合 ・・・個席のみ表示 ・入店順待ち時間情報が存在する場合 ・・・個席と入店順のセットを表示<br/>
	 * フォーマットに従って表示。<br/>
	 * フォーマットは言語毎に定義、アプリケーション言語はシステムの言語で決定。<br/>
	 * <br/>
	 * 
	 * @param storeJson
	 *            店舗情報のJSONObject
	 */
	private void displayWaitingTime(JSONObject storeJson) throws JSONException {
		// "wait" is required. getInt throws JSONException when it is missing or not numeric, and
		// at that point nothing has been added.
		int tableWaitingTime = storeJson.getInt("wait");
		int tableWaitingTimeCap = 0;		// 個席上限時間
		
		if (storeJson.has("waitTimeCap")) {
			tableWaitingTimeCap = storeJson.getInt("waitTimeCap");
		}
		// A non-negative "waitTimeCounter" selects the two-column display; a negative value or a
		// missing key shows the table time alone.
		if (storeJson.has("waitTimeCounter")) {
			int counterWaitingTime = storeJson.getInt("waitTimeCounter");
			// 個席・入店順とも待ち時間表示を行う場合
			if (counterWaitingTime >= 0) {
				displayBothWaitingTimes(tableWaitingTime, counterWaitingTime, tableWaitingTimeCap);
			}
			// 個席のみ表示
			else {
				displayTableWaitingTime(tableWaitingTime, tableWaitingTimeCap);
			}
		}
		// 個席のみ
		else {
			displayTableWaitingTime(tableWaitingTime, tableWaitingTimeCap);
		}
	}

	/**
	 * 個席待ち時間情報を表示するVIewオブジェクトを生成し、Viewに追加する。<br/>
	 * 
	 * フォーマットに従って表示する。<br/>
	 * フォーマットは言語毎に定義し、アプリケーション言語はシステムの言語で決定。<br/>
	 * 
	 * @param waitTime
	 *            表示する待ち時間（分）。<br/>
	 * @param waitTimeCap
	 *            引数渡しの画面から取得した待ち時間上限時間。<br/>
	 */
	private void displayTableWaitingTime(int waitTime, int waitTimeCap) {
		String text;
		// 個席の待ち時間取得 : JSON → storeJson
		if  (waitTimeCap > 0 && waitTime > waitTimeCap) {
			text = String.format(getString(R.string.waiting_time_store_cap_label), waitTimeCap);
		} else {
			text = String.format(getString(R.string.waiting_time_store_label), waitTime);
		}
		addView(getPlainTextView(text));
	}
	
	/**
	 * 個席と入店順、それぞれの待ち時間情報を表示するViewオブジェクトを生成し、Viewに追加する。<br/>
	 * 
	 * @param tableWaitingTime
	 *            個席の待ち時間（分）。<br/>
	 * @param counterWaitingTime
	 *            入店順の待ち時間（分）。<br/>
	 * @param tableWaitingTimeCap
	 * 			  引数渡しの画面から取得した待ち時間上限時間。<br/>
	 */
	private void displayBothWaitingTimes(int tableWaitingTime, int counterWaitingTime, int tableWaitingTimeCap) {
		// メインコンテナ
		LinearLayout ll = new LinearLayout(getContext());
		// A row of two columns, each with weight 1, so they share the width: a label on the left,
		// and the two times stacked right-aligned on the right.
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.TOP);
		// 左揃えでtextを表示するViewの親
		LinearLayout llleft = new LinearLayout(getContext());
		llleft.setOrientation(LinearLayout.VERTICAL);
		llleft.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(llleft, lllp);
		// 右寄せでtextを表示するViewの親
		LinearLayout llright = new LinearLayout(getContext());
		llright.setOrientation(LinearLayout.VERTICAL);
		llright.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams rlllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(llright, rlllp);
		
		// 店舗の待ち時間を表示するViewを作成し左寄せ表示View（llleft）に追加
		llleft.addView(getPlainTextView(getString(R.string.waiting_time_store_label_text)));

		// 個席の待ち時間取得 : JSON → storeJson
		String table_waiting_time;
		if  (tableWaitingTimeCap > 0 && tableWaitingTime > tableWaitingTimeCap) {
			table_waiting_time = String.format(getString(R.string.waiting_time_store_table_minutes_cap), tableWaitingTimeCap);
		} else {
			table_waiting_time = String.format(getString(R.string.waiting_time_store_table_minutes), tableWaitingTime);
		}
		
		// 入店順の待ち時間取得 : JSON → storeJson
		String count_waiting_time;
		// The counter time is also checked against the table cap. With cap 30, a counter of 40
		// gives the counter-cap format with 30, while a counter of 25 shows 25.
		if  (tableWaitingTimeCap > 0 && counterWaitingTime > tableWaitingTimeCap) {
			count_waiting_time = String.format(getString(R.string.waiting_time_store_counter_minutes_cap), tableWaitingTimeCap);
		} else {
			count_waiting_time = String.format(getString(R.string.waiting_time_store_counter_minutes), counterWaitingTime);
		}
		
		// 個席待ち時間を表示するViewを作成し右寄せ表示View（llright）に追加
		llright.addView(getPlainTextView(table_waiting_time));
		// 入店順待ち時間を表示するViewを作成し右寄せ表示View（llright）に追加
		llright.addView(getPlainTextView(count_waiting_time));
			
		addView(ll);
	}
	
	/*
	 * 状態メッセージのTextViewを追加
	 */
	private void setStoreStatus(int id){
		addView(getPlainTextView(getString(id)));
	}

	/*
	 * テキストスタイルを適用したTextViewを返す。<br>
	 * テキストカラー、テキスト幅などはここで処理、xmlファイルで設定不可能
	 * 
	 * @param text　ＴｅｘｔＶｉｅｗのキャプション
	 * @return 修飾されたTextView
	 */
	private TextView getPlainTextView(String text) {
		// Each call creates a fresh TextView with the shared color and size. Its layout params are
		// left to whatever addView applies.
		TextView textView = new TextView(this.getContext());
		textView.setText(text);
		textView.setTextColor(QuarotiaUtil.generalTextColor());
		textView.setTextSize(QuarotiaUtil.generalSize15Font());
		
		return textView;
	}
	
	private String getString(int id) {
		return getContext().getString(id);
	}

}

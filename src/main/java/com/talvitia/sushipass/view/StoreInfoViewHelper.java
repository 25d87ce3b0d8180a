/*
 * Fills an existing store-status layout inside the given parent from store JSON, finding each part
 * by view id. Every status entry point reads "netTicketStatus". Online or stopped leads to a
 * waiting-time path, any other value picks a status string, and a missing key shows the no-wait
 * label. The entry points differ only in which helper family renders (plain, local, nearby or
 * for-input). All writes go through setText and setVisibility, which skip ids the layout lacks.
 * The table time comes from the caller or from "wait", and "waitTimeCap" bounds it when it is
 * above zero.
 */
package com.talvitia.sushipass.view;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗情報画面表示ロジックメソッド集。<br/>
 * 
 * 店舗情報画面で店舗の状態を表示する時は、アプリケーションロケール毎の表示をする。<br/>
 * 
 */
public class StoreInfoViewHelper implements IStoreInfoViewHelper {
	
	  
	/**
	 * Reads "wait" and delegates to the for-input overload. getInt throws JSONException when
	 * "wait" is absent or not numeric, and in that case nothing in the view has been changed yet.
	 */
	public static void displayStoreStatus(View viewGroup, JSONObject storeJson, boolean isTableTimeCap) throws JSONException{
		  displayStoreStatus(viewGroup, storeJson, storeJson.getInt("wait"), isTableTimeCap);
	 }
  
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
	public static void displayStoreStatus(View viewGroup, JSONObject storeJson, int table_waiting_time, boolean isTableTimeCap)
			throws JSONException {
		if (storeJson.has("netTicketStatus")) {
			String status = storeJson.getString("netTicketStatus");
			// 通常or発券停止
			if (status.equals(QuarotiaUtil.STORE_STATUS_ONLINE) || status.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
				// Online and stopped get the same waiting-time display; this branch does not tell
				// them apart.
				displayWaitingTimeForInput(viewGroup, storeJson, table_waiting_time);
			} else {
				// Mapping: renewal, emergency and closed each have their own string, while closing
				// and any unrecognized value both get label_store_status_other.
				int messageId;
				// 営業準備中
				if (status.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
					messageId = R.string.label_store_status_renewal;
				}
				// 閉店中
				else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
					messageId = R.string.label_store_status_other;
				}
				// 緊急停止
				else if (status.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
					messageId = R.string.label_store_status_emergency;
				}
				// 閉店中&その他
				else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
					messageId = R.string.label_store_status_closed;
				} else {
					messageId = R.string.label_store_status_other;
				}
				// Shows the chosen label and hides the table value, the minutes label and the
				// counter layout, so no waiting time stays visible beside a status message.
				setStoreStatusForInput(viewGroup, messageId);
			}
		} else {
			// A store with no "netTicketStatus" is shown as no-wait rather than raising an error.
			setStoreStatusForInput(viewGroup, R.string.label_list_nowait);
		}
	}

	/**
	 * Interface entry point. It reads "wait" and resolves to the plain static three-argument
	 * overload (setStoreStatus / displayWaitingTime), not the for-input one. The Hong Kong
	 * subclass overrides it to read "waitingGroup".
	 */
	public void displayStoreStatus(View viewGroup, JSONObject storeJson) throws JSONException{
		 displayStoreStatus(viewGroup, storeJson, storeJson.getInt("wait"));
	}
	 
	  /**
	   * Same status mapping as the others, but online or stopped goes through
	   * displayWaitingTimeLocal, which needs "waitTimeTable" to show anything.
	   */
	  public static void displayStoreStatusLocal(View viewGroup, JSONObject storeJson) throws JSONException{
		  displayStoreStatusLocal(viewGroup, storeJson, storeJson.getInt("wait")); 
	  }
	  
	 /**
	  * Interface entry point for nearby-store rows. It reads "wait" and uses the nearby renderers,
	  * which put prefix, number and unit into a single text field.
	  */
	 public void displayStoreStatusForNearByStore(View viewGroup, JSONObject storeJson) throws JSONException{
			  displayStoreStatusForNearByStore(viewGroup, storeJson, storeJson.getInt("wait"));
	 }
	  
	  /**
	   * Same status-to-label mapping as the other overloads; only the renderers called differ.
	   */
	  public static void displayStoreStatusForNearByStore(View viewGroup, JSONObject storeJson, int table_waiting_time) throws JSONException {
			if (storeJson.has("netTicketStatus")) {
				String status = storeJson.getString("netTicketStatus");
				// 通常or発券停止
				if (status.equals(QuarotiaUtil.STORE_STATUS_ONLINE) || status.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
					displayWaitingTimeNearbyStore(viewGroup, storeJson, table_waiting_time);
				} else {
					int messageId;
					// 営業準備中
					if (status.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
						messageId = R.string.label_store_status_renewal;
					}
					// 閉店中
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
						messageId = R.string.label_store_status_other;
					}
					// 緊急停止
					else if (status.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
						messageId = R.string.label_store_status_emergency;
					}
					// 閉店中&その他
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
						messageId = R.string.label_store_status_closed;
					} else {
						messageId = R.string.label_store_status_other;
					}
					setStoreStatusNearbyStore(viewGroup, messageId);
				}
			} else {
				setStoreStatusNearbyStore(viewGroup, R.string.label_list_nowait);
			}
	}
	  
	 public static void displayStoreStatusLocal(View viewGroup, JSONObject storeJson, int table_waiting_time) throws JSONException {
			if (storeJson.has("netTicketStatus")) {
				String status = storeJson.getString("netTicketStatus");
				// 通常or発券停止
				if (status.equals(QuarotiaUtil.STORE_STATUS_ONLINE) || status.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
					// When "waitTimeTable" is absent this path writes nothing at all, so the
					// message and the fields keep their earlier contents.
					displayWaitingTimeLocal(viewGroup, storeJson, table_waiting_time);
				} else {
					int messageId;
					// 営業準備中
					if (status.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
						messageId = R.string.label_store_status_renewal;
					}
					// 閉店中
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
						messageId = R.string.label_store_status_other;
					}
					// 緊急停止
					else if (status.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
						messageId = R.string.label_store_status_emergency;
					}
					// 閉店中&その他
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
						messageId = R.string.label_store_status_closed;
					} else {
						messageId = R.string.label_store_status_other;
					}
					setStoreStatus(viewGroup, messageId);
				}
			} else {
				setStoreStatus(viewGroup, R.string.label_list_nowait);
			}
	}
	
	
	  /**
	   * Plain variant. Its waiting-time path takes the cap from "waitTimeCap", as the other
	   * variants do.
	   */
	  public static void displayStoreStatus(View viewGroup, JSONObject storeJson, int table_waiting_time) throws JSONException {
			if (storeJson.has("netTicketStatus")) {
				String status = storeJson.getString("netTicketStatus");
				// 通常or発券停止
				if (status.equals(QuarotiaUtil.STORE_STATUS_ONLINE) || status.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
					displayWaitingTime(viewGroup, storeJson, table_waiting_time);
				} else {
					int messageId;
					// 営業準備中
					if (status.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
						messageId = R.string.label_store_status_renewal;
					}
					// 閉店中
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
						messageId = R.string.label_store_status_other;
					}
					// 緊急停止
					else if (status.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
						messageId = R.string.label_store_status_emergency;
					}
					// 閉店中&その他
					else if (status.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
						messageId = R.string.label_store_status_closed;
					} else {
						messageId = R.string.label_store_status_other;
					}
					setStoreStatus(viewGroup, messageId);
				}
			} else {
				setStoreStatus(viewGroup, R.string.label_list_nowait);
			}
	}
	  
	/**
	 * Writes and hides exactly the same ids as setStoreStatus.
	 */
	private static void setStoreStatusNearbyStore(View viewGroup, int id) {
		setText(viewGroup, R.id.store_status_message_text,
				viewGroup.getContext().getString(id));
		hideTableWaitingTimeFields(viewGroup);
		hideCounterWaitingTimeFields(viewGroup);
	}
	  
	/**
	 * Resolves the resource through the parent's Context, writes it into the message text, then
	 * hides both the table and counter waiting-time fields.
	 */
	private static void setStoreStatus(View viewGroup, int id) {
		setText(viewGroup, R.id.store_status_message_text,
				viewGroup.getContext().getString(id));
		hideTableWaitingTimeFields(viewGroup);
		hideCounterWaitingTimeFields(viewGroup);
	}
 
	private static void hideTableWaitingTimeFields(View viewGroup) {
		setVisibility(viewGroup, R.id.table_waiting_time_value, View.GONE);
		setVisibility(viewGroup, R.id.table_minutes_label, View.GONE);
	}

	private static void hideCounterWaitingTimeFields(View viewGroup) {
		setVisibility(viewGroup, R.id.counter_waiting_time_layout, View.GONE);
	}

	private static void setStoreStatusForInput(View viewGroup, int id) {
		setText(viewGroup, R.id.store_status_message_text, viewGroup
				.getContext().getString(id));
		hideTableWaitingTimeFieldsForInput(viewGroup);
		hideCounterWaitingTimeFieldsForInput(viewGroup);
	}

	private static void hideTableWaitingTimeFieldsForInput(View viewGroup) {
		setVisibility(viewGroup, R.id.table_waiting_time_value, View.GONE);
		setVisibility(viewGroup, R.id.table_minutes_label, View.GONE);
	}

	private static void hideCounterWaitingTimeFieldsForInput(View viewGroup) {
		setVisibility(viewGroup, R.id.counter_waiting_time_layout, View.GONE);
	}

	
	/**
	 * The cap defaults to 0 (no capping) when "waitTimeCap" is absent. Only the presence of
	 * "waitTimeTable" is tested; its value is not read, and the displayed time is the caller's
	 * table_waiting_time.
	 */
	private static void displayWaitingTimeLocal(View viewGroup, JSONObject storeJson, int table_waiting_time)
			throws JSONException {
		int table_waiting_sno = 0;

		if (storeJson.has("waitTimeCap")) {
			table_waiting_sno = storeJson.getInt("waitTimeCap");
		} 

		if (storeJson.has("waitTimeTable")) {
			displayTableWaitingTime(viewGroup, table_waiting_time, table_waiting_sno);
		}
	}
	
	/**
	 * Picks the layout from "waitTimeCounter". A present, non-negative value selects the combined
	 * display, while a negative value or a missing key shows the table time only. For example, a
	 * counter of -1 gives table only and a counter of 0 gives both.
	 */
	private static void displayWaitingTime(View viewGroup, JSONObject storeJson, int table_waiting_time)
			throws JSONException {
		int table_waiting_sno = 0;
		int counter_waiting_time = 0;

		// A cap of 0 or below disables capping.
		if (storeJson.has("waitTimeCap")) {
			table_waiting_sno = storeJson.getInt("waitTimeCap");
		} 

		if (storeJson.has("waitTimeCounter")) {
			counter_waiting_time = storeJson.getInt("waitTimeCounter");
			if (counter_waiting_time >= 0) {
				displayBothWaitingTimes(viewGroup, table_waiting_time, counter_waiting_time, table_waiting_sno);
			} else {
				displayTableWaitingTime(viewGroup, table_waiting_time, table_waiting_sno);
			}
		} else {
			displayTableWaitingTime(viewGroup, table_waiting_time, table_waiting_sno);
		}
	}


	/**
	 * 個席の待ち時間情報を表示するVIewオブジェクトを生成し、Viewに追加する。<br/>
	 * 
	 * フォーマットに従って表示する。<br/>
	 * フォーマットは言語毎に定義し、アプリケーション言語はシステムの言語で決定。<br/>
	 * 
	 * @param viewgroup
	 *            待ち時間表示の親View
	 * @param table_waiting_time
	 *            待ち時間 分を表す
	 * @param table_waiting_time_sno
	 *            待ち時間の上限値
	 */
	private static void displayTableWaitingTime(View viewgroup,
			int table_waiting_time, int table_waiting_time_sno) {
		// 入店順Noの調整
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext()
				.getString(R.string.waiting_time_store_label));
		// 個席の待ち時間は上限判定
		if (table_waiting_time_sno > 0 && table_waiting_time > table_waiting_time_sno) {
			// Capped case. With cap 30 and wait 45 the value becomes "30" and the minutes label
			// gets the cap-minutes string. A wait of exactly 30 is not above the cap, so it goes
			// to the else branch.
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time_sno));
			String minutes = viewgroup.getContext().getString(
					R.string.waiting_time_cap_minutes_label);
			setText(viewgroup, R.id.table_minutes_label, minutes);
			// Debug log only; it has no effect on the display.
			Log.d("tableMinutes", minutes);
		} else {
			// The uncapped case writes only the number; table_minutes_label keeps whatever the
			// layout or an earlier call put there.
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time));
			Log.d("tableMinutes", "false");
		}
		// The table-only display hides the counter layout, so only the table time shows.
		hideCounterWaitingTimeFields(viewgroup);
	}

	/**
	 * 個席と入店順、それぞれの待ち時間情報を表示するVIewオブジェクトを生成し、Viewに追加する。<br/>
	 * 
	 * フォーマットに従って表示する。<br/>
	 * フォーマットは言語毎に定義し、アプリケーション言語はシステムの言語で決定。<br/>
	 * 
	 * @param viewgroup
	 *            待ち時間表示の親View
	 * @param table_waiting_time
	 *            待ち時間 分を表す
	 */
	private static void displayBothWaitingTimes(View viewgroup,
			int table_waiting_time, int counter_waiting_time, int table_waiting_time_sno) {
		
		// Same message and table cap rule as the table-only path. Unlike that path, this one does
		// not hide the counter layout.
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext()
				.getString(R.string.waiting_time_store_label));
		if (table_waiting_time_sno > 0 && table_waiting_time > table_waiting_time_sno) {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time_sno));
			setText(viewgroup, R.id.table_minutes_label, viewgroup.getContext()
					.getString(R.string.waiting_time_cap_minutes_label));
		} else {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time));
		}
	}

	/**
	 * Same decision as displayWaitingTime: the cap defaults to 0, and a non-negative counter time
	 * selects the combined display. The result goes to the nearby-store renderers.
	 */
	private static void displayWaitingTimeNearbyStore(View viewGroup, JSONObject storeJson, int table_waiting_time)
			throws JSONException {
		int table_waiting_sno = 0;
		int counter_waiting_time = 0;
		// 入店順Noの上限値を取得
		if (storeJson.has("waitTimeCap")) {
			table_waiting_sno = storeJson.getInt("waitTimeCap");
		} 
		// 入店順の待ち時間を取得
		if (storeJson.has("waitTimeCounter")) {
			counter_waiting_time = storeJson.getInt("waitTimeCounter");
			// 個席・入店順とも待ち時間表示を行う場合
			if (counter_waiting_time >= 0) {
				displayBothWaitingTimesNearbyStore(viewGroup, table_waiting_time, counter_waiting_time, table_waiting_sno);
			} else {
				displayTableWaitingTimeNearbyStore(viewGroup, table_waiting_time, table_waiting_sno);
			}
		} else {
			displayTableWaitingTimeNearbyStore(viewGroup, table_waiting_time, table_waiting_sno);
		}
	}

	
		/*
	 * 個席の待ち時間情報を表示するVIewオブジェクトを生成し、Viewに追加する。<br/>
	 * 
	 * フォーマットに従って表示する。<br/>
	 * フォーマットは言語毎に定義し、アプリケーション言語はシステムの言語で決定。<br/>
	 * 
	 */
	private static void displayTableWaitingTimeNearbyStore(View viewgroup, int table_waiting_time, int table_waiting_sno) {
		// 入店順Noの調整
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext().getString(R.string.waiting_time_store_label));
		// 個席の待ち時間は上限判定
		if (table_waiting_sno > 0 && table_waiting_time > table_waiting_sno) {
			// Capped case: the value field gets a single string of the about-time prefix, a space,
			// the cap, a space and the cap-minutes label. For example, cap 30 with wait 45 puts 30
			// between those two resource strings.
			setText(viewgroup, R.id.table_waiting_time_value, viewgroup.getContext().getString(R.string.net_ticket_about_time) + " " + String.valueOf(table_waiting_sno) + " " + viewgroup.getContext().getString(R.string.waiting_time_cap_minutes_label));
		} else {
			// Uncapped text ends with the plain minutes label instead of the cap one.
			// table_minutes_label itself is not touched in either branch.
			setText(viewgroup, R.id.table_waiting_time_value, viewgroup.getContext().getString(R.string.net_ticket_about_time) + " " + String.valueOf(table_waiting_time) + " " + viewgroup.getContext().getString(R.string.waiting_time_cap_minutes_label_alone));
		}
		hideCounterWaitingTimeFields(viewgroup);
	}

	
	/**
	 * 個席と入店順、それぞれの待ち時間情報を表示するVIewオブジェクトを生成し、Viewに追加する。<br/>
	 * フォーマットに従って表示する。<br/>
	 * フォーマットは言語毎に定義し、アプリケーション言語はシステムの言語で決定。<br/>
	 * 
	 * @param viewgroup 待ち時間表示の親View
	 * @param table_waiting_time 待ち時間 分を表す
	 */
	private static void displayBothWaitingTimesNearbyStore(View viewgroup, int table_waiting_time, int counter_waiting_time, int table_waiting_time_sno) {		
		// Builds the value text like the nearby table-only renderer. When capped, it also writes
		// the cap-minutes string into table_minutes_label, so that unit appears both inside the
		// value and in its own view.
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext().getString(R.string.waiting_time_store_label));
		if (table_waiting_time_sno > 0 && table_waiting_time > table_waiting_time_sno) {
			setText(viewgroup, R.id.table_waiting_time_value, viewgroup.getContext().getString(R.string.net_ticket_about_time) + " " + String.valueOf(table_waiting_time_sno)+ " " + viewgroup.getContext().getString(R.string.waiting_time_cap_minutes_label));
			setText(viewgroup, R.id.table_minutes_label, viewgroup.getContext().getString(R.string.waiting_time_cap_minutes_label));
		} else {
			setText(viewgroup, R.id.table_waiting_time_value, viewgroup.getContext().getString(R.string.net_ticket_about_time) + " "  + String.valueOf(table_waiting_time) + " " + viewgroup.getContext().getString(R.string.waiting_time_cap_minutes_label_alone));
		}
	}

	/**
	 * For-input version of the same decision, with the same keys, default cap of 0 and
	 * non-negative counter threshold.
	 */
	private static void displayWaitingTimeForInput(View viewGroup, JSONObject storeJson,
			int table_waiting_time) throws JSONException {
		int table_waiting_sno = 0;
		int counter_waiting_time = 0;
		// 入店順Noの上限値を取得
		if (storeJson.has("waitTimeCap")) {
			table_waiting_sno = storeJson.getInt("waitTimeCap");
		}
		// 入店順の待ち時間を取得
		if (storeJson.has("waitTimeCounter")) {
			counter_waiting_time = storeJson.getInt("waitTimeCounter");
			// 個席・入店順とも待ち時間表示を行う場合
			if (counter_waiting_time >= 0) {
				displayBothWaitingTimesForInput(viewGroup, table_waiting_time,
						counter_waiting_time, table_waiting_sno);
			} else {
				displayTableWaitingTimeForInput(viewGroup, table_waiting_time,
						table_waiting_sno);
			}
		} else {
			displayTableWaitingTimeForInput(viewGroup, table_waiting_time,
					table_waiting_sno);
		}
	}

	/**
	 * Same output as displayTableWaitingTime without the debug logging. A capped time shows the
	 * cap and the cap-minutes label, an uncapped one shows the raw time, and then the counter
	 * layout is hidden.
	 */
	private static void displayTableWaitingTimeForInput(View viewgroup,
			int table_waiting_time, int table_waiting_time_sno) {
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext()
				.getString(R.string.waiting_time_store_label));
		// 個席の待ち時間は上限判定
		if (table_waiting_time_sno > 0 && table_waiting_time > table_waiting_time_sno) {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time_sno));
			setText(viewgroup, R.id.table_minutes_label, viewgroup.getContext()
					.getString(R.string.waiting_time_cap_minutes_label));
		} else {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time));
		}
		hideCounterWaitingTimeFieldsForInput(viewgroup);
	}

	/**
	 * Two-value for-input renderer with the same table cap rule; the counter layout's visibility
	 * is left as it is.
	 */
	private static void displayBothWaitingTimesForInput(View viewgroup,
			int table_waiting_time, int counter_waiting_time, int table_waiting_time_sno) {
		setText(viewgroup, R.id.store_status_message_text, viewgroup.getContext()
				.getString(R.string.waiting_time_store_label));
		if (table_waiting_time_sno > 0 && table_waiting_time > table_waiting_time_sno) {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time_sno));
			setText(viewgroup, R.id.table_minutes_label, viewgroup.getContext()
					.getString(R.string.waiting_time_cap_minutes_label));
		} else {
			setText(viewgroup, R.id.table_waiting_time_value, String
					.valueOf(table_waiting_time));
		}
	}

	/**
	 * Finds the id anywhere under the parent and silently skips a missing view. The cast assumes
	 * the id belongs to a TextView.
	 */
	private static void setText(View viewGroup, int id, String text) {
		TextView view = (TextView) viewGroup.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * Same null-tolerant lookup as setText, used for visibility changes.
	 */
	private static void setVisibility(View viewGroup, int id, int visibility) {
		View view = viewGroup.findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
		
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
	public void displayStoreTicketIssuingStatus(View viewGroup,
			JSONObject storeJson) throws JSONException {
		// The base version ignores the JSON and always makes ticketing_stop_text INVISIBLE, which
		// keeps its space in the layout, unlike GONE.
		setVisibilityTicketIssuingStatus(viewGroup, View.INVISIBLE);
	}

	/**
	 * 発券停止の表示・非表示を設定する。
	 * 
	 * 
	 * @param ticketStopTextContainer
	 *            発券停止の場合も含め状態表示エリア全体を表示するビュー
	 * @param viewStatus
	 *            表示・非表示
	 */
	protected void setVisibilityTicketIssuingStatus(View ticketStopTextContainer, int viewStatus) {
		// Changes only ticketing_stop_text under the given container; a container without that id
		// stays unchanged.
		setVisibility(ticketStopTextContainer, R.id.ticketing_stop_text,
				viewStatus);
	}
}

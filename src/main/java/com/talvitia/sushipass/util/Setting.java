package com.talvitia.sushipass.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.growthpush.GrowthPush;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import org.json.JSONObject;

/**
 * Static accessors over the default SharedPreferences. Every write uses commit(), so it completes
 * before the method returns.
 */
public class Setting
{
	private static final String TAG = "Setting";

	// persistent settings
	private static final String KEY_PASSWORD = "key_account_password";
	/**
	 * These strings are the stored preference names; renaming one leaves existing saved values
	 * unreachable.
	 */
	private static final String KEY_PASSWORD_BASE64 = "key_account_password_base64";
	private static final String KEY_USERID = "key_account_userid";
	private static final String KEY_NETTICKETING_INFO = "key_netticketing_info";
	private static final String KEY_NB_ADULTS_SAVED = "key_nb_adults_saved";
	private static final String KEY_NB_CHILDREN_SAVED = "key_nb_children_saved";
	private static final String KEY_NB_TICKETS_CREATED = "key_nb_tickets_created";
	private static final String KEY_NETTICKETING_STORE = "key_netticketing_store";
	private static final String KEY_LOCALTICKETING_INFO = "key_localticketing_info";
	private static final String KEY_LOCALTICKETING_STORE = "key_localticketing_store";
	private static final String KEY_RESERVATION_INFO = "key_reservation_info";
	private static final String KEY_RESERVATION_STORE = "key_reservation_store";
	private static final String KEY_GCM_REGISTRATION_ID = "key_gcm_registration_id";
	private static final String KEY_LATITUDE = "key_latitude";
	private static final String KEY_LONGITUDE = "key_longitude";
	/**
	 * First run, app released and review asked are stored as the strings "true" and "false", not
	 * as booleans.
	 */
	private static final String KEY_FIRST_RUN = "first_run";
	private static final String KEY_GUID = "key_guid";
	private static final String KEY_APP_RELEASED = "key_app_released";
	private static final String KEY_REVIEW_ASKED = "key_review_asked";
	private static final String KEY_CUSTOMER_ID = "customerId";
	private static final String KEY_LAST_POPUP_VERSION = "lastPopupVersion";
	private static final String KEY_CHECKIN_POPUP_MESSAGE = "checkin_popup_message";
	private static final String KEY_CHECKIN_TICKET_MESSAGE = "checkin_ticket_message";
	private static final String KEY_NB_MINUTES_TICKET = "nb_minutes_ticket";
	private static final String KEY_NB_MINUTES_RESERVATION = "nb_minutes_reservation";
	private static final String KEY_MAIL_CONFIRMED = "mail_confirmed";
	private static final String KEY_LOGIN_WHEN_ONCE = "login_when_once";
	private static final String KEY_NO_NEXT_TIME_ANNOUNCEMENT = "no_next_time_announcement";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_LOCALE_SET_DATE = "locale_set_date";
	private static final String KEY_SELECTED_AREA = "selected_area";
	private static final String KEY_POLICY_AGREE_DATE = "policy_agree_date";
	private static final String KEY_FIRST_OPEN = "first_open";
	private static final String KEY_AIBEACON_PUSH = "aibeacon_push";
	private static final String KEY_READ_ID_LIST = "read_id_list_";

	/**
	 * Decrypts the password from shared preferences using the master key.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return The user's password.
	 * @throws GeneralSecurityException General exception security
	 * @throws UnsupportedEncodingException unsupported encoding
	 */
	public static String loadPassword(Context context) throws GeneralSecurityException, UnsupportedEncodingException
	{
		// The Base64 entry is read first. The older raw-string entry is only used when no Base64
		// entry exists. Null is returned when neither is stored.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Key key = Encryptor.getKey();
		try
		{
			String password = settings.getString(KEY_PASSWORD_BASE64, null);
			if(password != null)
			{
				// Base64.DEFAULT matches the flag used when saving, including its line breaks.
				byte[] encrypted = Base64.decode(password, Base64.DEFAULT);
				byte[] decrypted = Encryptor.decrypt(encrypted, key);
				// Decoded with the platform default charset, the same one savePassword uses with
				// getBytes().
				return new String (decrypted);
			}
			else
			{
				// try to load the password that wasn't Base64 encoded
				password = settings.getString(KEY_PASSWORD, null);
				if(password != null)
				{
					// ISO-8859-1 maps each char 0–255 back to exactly one byte, recovering the
					// stored bytes unchanged.
					byte[] encrypted = password.getBytes("iso-8859-1");
					byte[] decrypted = Encryptor.decrypt(encrypted, key);
					return new String (decrypted);
				}
			}
		}
		catch(NullPointerException e)
		{
			// A NullPointerException ends up as a null return instead of reaching the caller.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Encrypts the password and saves it to shared preferences using the master key.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param password The password to encrypt and save.
	 * @throws GeneralSecurityException General exception security
	 * @throws UnsupportedEncodingException unsupported encoding
	 */
	public static void savePassword(Context context, String password) throws GeneralSecurityException, UnsupportedEncodingException
	{
		// Writes only the Base64 entry. An older raw entry stays stored but is ignored by
		// loadPassword once this entry exists.
		Key key = Encryptor.getKey();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		byte[] encrypted = Encryptor.encrypt(password.getBytes(), key);
		edit.putString(KEY_PASSWORD_BASE64, Base64.encodeToString(encrypted, Base64.DEFAULT));
		edit.commit();
	}

	public static String loadUserId(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_USERID, null);
	}

	public static void saveUserId(Context context, String userId)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_USERID, userId);
		edit.commit();
	}

	public static String loadGuid(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_GUID, null);
	}

	public static void saveGuid(Context context, String guid)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_GUID, guid);
		edit.commit();
	}

	public static String isFirstRun(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "true" when the flag was never written, and also after removeSharedPreferences
		// clears it.
		return settings.getString(KEY_FIRST_RUN, "true");
	}

	public static void setFirstRun(Context context, String firstRun)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_FIRST_RUN, firstRun);
		edit.commit();
	}

	public static boolean isAppRelease(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Only the exact string "true" counts as released; a missing value is "false".
		return settings.getString(KEY_APP_RELEASED, "false").equals("true");
	}

	public static void setAppReleased(Context context, String released)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_APP_RELEASED, released);
		edit.commit();
	}

	/**
	 * Returns whether the review was already asked for.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return "true" or "false"
	 */
	public static String isReviewAsked(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_REVIEW_ASKED, "false");
	}

	/**
	 * Saves whether the review was already asked for.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param reviewAsked flag of review asked
	 */
	public static void setReviewAsked(Context context, String reviewAsked)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_REVIEW_ASKED, reviewAsked);
		edit.commit();
	}

	/**
	 * Loads the number of tickets created.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static Integer loadNumberTicketsCreated(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when nothing has been saved yet.
		return settings.getInt(KEY_NB_TICKETS_CREATED, 0);
	}

	/**
	 * Saves the number of tickets created.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param numberTicketsCreated number of tickets created
	 */
	public static void setNumberTicketsCreated(Context context, Integer numberTicketsCreated)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putInt(KEY_NB_TICKETS_CREATED, numberTicketsCreated);
		edit.commit();
	}

	/**
	 * Loads the default number of adults for a group of guest.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static Integer loadNumberAdultsSaved(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 2 adults when nothing has been saved.
		return settings.getInt(KEY_NB_ADULTS_SAVED, 2);
	}

	public static void saveNumberAdultsSaved(Context context, Integer nb)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putInt(KEY_NB_ADULTS_SAVED, nb);
		edit.commit();
	}

	public static Integer loadNumberChildrenSaved(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 children when nothing has been saved.
		return settings.getInt(KEY_NB_CHILDREN_SAVED, 0);
	}

	public static void saveNumberChildrenSaved(Context context, Integer nb)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putInt(KEY_NB_CHILDREN_SAVED, nb);
		edit.commit();
	}

	/**
	 * Loads the latest Latitude of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static float loadCurrentLatitude(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when nothing has been saved, which cannot be told apart from a stored latitude
		// of 0.
		return settings.getFloat(KEY_LATITUDE, 0);
	}

	/**
	 * Sets the latest Latitude of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param latitude The latest latitude reported by the device.
	 */
	public static void saveCurrentLatitude(Context context, float latitude)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putFloat(KEY_LATITUDE, latitude);
		edit.commit();
	}

	/**
	 * Loads the latest Longitude of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static float loadCurrentLongitude(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when nothing has been saved, which cannot be told apart from a stored
		// longitude of 0.
		return settings.getFloat(KEY_LONGITUDE, 0);
	}

	/**
	 * Sets the latest Longitude of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param longitude The latest longitude reported by the device.
	 */
	public static void saveCurrentLongitude(Context context, float longitude)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putFloat(KEY_LONGITUDE, longitude);
		edit.commit();
	}

	/**
	 * Loads the GCM registration ID of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return GCMRegistrationId - The device registration ID for GCM.
	 */
	public static String loadGCMRegId(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_GCM_REGISTRATION_ID, null);
	}

	/**
	 * Saves the GCM registration ID of the device.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param regId The device registration ID for GCM.
	 */
	public static void saveGCMRegId(Context context, String regId)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_GCM_REGISTRATION_ID, regId);
		edit.commit();
	}

	/**
	 * Returns the CustomerId.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return The CustomerId
	 */
	public static String loadCustomerId(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_CUSTOMER_ID, null);
	}

	/**
	 * Saves the CustomerId.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param customerId CustomerId
	 */
	public static void saveCustomerId(Context context, String customerId)
	{
		Log.v(TAG, "#saveCustomerId: " + customerId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_CUSTOMER_ID, customerId);
		edit.commit();
	}

	/**
	 * Saves NetTicketing params to shared preferences
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param params The params
	 * @param store The store
	 */
	public static void saveNetTicketing(Context context, JSONObject params, JSONObject store)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		// Both params and store must be non-null, since toString() is called on each. The two
		// entries are written in one commit.
		edit.putString(KEY_NETTICKETING_INFO, params.toString());
		edit.putString(KEY_NETTICKETING_STORE, store.toString());
		edit.commit();
	}

	/**
	 * Returns the params for a NetTicketing creation
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The info for the NetTicketing
	 */
	public static JSONObject loadNetTicketingInfo(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_NETTICKETING_INFO);
	}

	/**
	 * Returns the store for a NetTicketing
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The store for the NetTicketing
	 */
	public static JSONObject loadNetTicketingStore(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_NETTICKETING_STORE);
	}


	/**
	 * Saves LocalTicketing params to shared preferences
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param params The params
	 * @param store The store
	 */
	public static void saveLocalTicketing(Context context, JSONObject params, JSONObject store)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		// Both params and store must be non-null. The two entries are written in one commit.
		edit.putString(KEY_LOCALTICKETING_INFO, params.toString());
		edit.putString(KEY_LOCALTICKETING_STORE, store.toString());
		edit.commit();
	}

	/**
	 * Returns the params for a LocalTicketing creation
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The info for the LocalTicketing
	 */
	public static JSONObject loadLocalTicketingInfo(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_LOCALTICKETING_INFO);
	}

	/**
	 * Returns the store for a LocalTicketing
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The store for the LocalTicketing
	 */
	public static JSONObject loadLocalTicketingStore(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_LOCALTICKETING_STORE);
	}


	/**
	 * Saves Reservation params to shared preferences
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @param params The params
	 * @param store The store
	 */
	public static void saveReservation(Context context, JSONObject params, JSONObject store)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		// Both params and store must be non-null. The two entries are written in one commit.
		edit.putString(KEY_RESERVATION_INFO, params.toString());
		edit.putString(KEY_RESERVATION_STORE, store.toString());
		edit.commit();
	}

	/**
	 * Returns the params for a Reservation
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The info for the Reservation
	 */
	public static JSONObject loadReservationInfo(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_RESERVATION_INFO);
	}

	/**
	 * Returns the store for a Reservation
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 * @return params - The store for the Reservation
	 */
	public static JSONObject loadReservationStore(Context context)
	{
		return getJsonFromSharedPreferences(context, KEY_RESERVATION_STORE);
	}


	/**
	 * Returns null when the key is missing or its value is not a valid JSON object. Parse errors
	 * are logged, not thrown.
	 */
	public static JSONObject getJsonFromSharedPreferences(Context context, String key)
	{
		JSONObject json = null;
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String ticket = settings.getString(key, null);
			if(ticket != null)
				json = new JSONObject(ticket);
		}
		catch(Exception e)
		{
			Log.e(TAG, "error " + e.getMessage() + "\n" + e.getStackTrace());
		}

		return json;
	}


	/**
	 * Removes all NetTicketing related data from shared preferences.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static void removeNetTicketing(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(KEY_NETTICKETING_INFO);
		edit.remove(KEY_NETTICKETING_STORE);
		edit.commit();
	}

	/**
	 * Removes all LocalTicketing related data from shared preferences.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static void removeLocalTicketing(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(KEY_LOCALTICKETING_INFO);
		edit.remove(KEY_LOCALTICKETING_STORE);
		edit.commit();
	}

	/**
	 * Removes all Reservation related data from shared preferences.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static void removeReservation(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(KEY_RESERVATION_INFO);
		edit.remove(KEY_RESERVATION_STORE);
		edit.commit();
	}

	/**
	 * Removes the login, NetTicketing, Reservation and first run data from shared preferences.
	 * @param context Context of any type derived from Context such as an Activity or an Application object.
	 */
	public static void removeSharedPreferences(Context context)
	{
		// Leaves the LocalTicketing entries and the customer ID in place. Clearing first run makes
		// isFirstRun return "true" again.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(KEY_USERID);
		edit.remove(KEY_PASSWORD);
		edit.remove(KEY_PASSWORD_BASE64);
		edit.remove(KEY_NETTICKETING_INFO);
		edit.remove(KEY_NETTICKETING_STORE);
		edit.remove(KEY_RESERVATION_INFO);
		edit.remove(KEY_RESERVATION_STORE);
		edit.remove(KEY_FIRST_RUN);
		edit.commit();
	}

	/**
	 * Unlike removeSharedPreferences, this also clears the customer ID but keeps the first run
	 * flag. The LocalTicketing entries stay.
	 */
	public static void removeLoginInformation(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove(KEY_USERID);
		edit.remove(KEY_PASSWORD);
		edit.remove(KEY_PASSWORD_BASE64);
		edit.remove(KEY_NETTICKETING_INFO);
		edit.remove(KEY_NETTICKETING_STORE);
		edit.remove(KEY_RESERVATION_INFO);
		edit.remove(KEY_RESERVATION_STORE);
		edit.remove(KEY_CUSTOMER_ID);
		edit.commit();
	}

	public static String loadCheckinPopupMessage(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_CHECKIN_POPUP_MESSAGE, "");
	}
	public static void saveCheckinPopupMessage(Context context, String message)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_CHECKIN_POPUP_MESSAGE, message);
		edit.commit();
	}

	public static String loadCheckinTicketMessage(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_CHECKIN_TICKET_MESSAGE, "");
	}
	public static void saveCheckinTicketMessage(Context context, String message)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		// A newline is added after every full stop before storing, so "A。B" is stored as "A。\nB".
		// Saving already stored text again adds another newline.
		edit.putString(KEY_CHECKIN_TICKET_MESSAGE, message.replace("。", "。\n"));
		edit.commit();
	}

	public static int loadLastUpdatePopupVersion(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no popup version has been saved yet.
		return settings.getInt(KEY_LAST_POPUP_VERSION, 0);
	}
	public static void saveLastUpdatePopupVersion(Context context, int version)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putInt(KEY_LAST_POPUP_VERSION, version);
		edit.commit();
	}

	public static boolean loadMailConfirmed(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(KEY_MAIL_CONFIRMED, false);
	}

	public static void saveMailConfirmed(Context context, boolean confirmed)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putBoolean(KEY_MAIL_CONFIRMED, confirmed);
		edit.commit();
	}

	/**
	 * Records that the user has logged in at least once.
	 */
	public static void saveLoginInfo(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putBoolean(KEY_LOGIN_WHEN_ONCE, true);
		edit.commit();
	}

	public static boolean loadLoginWhenOnce(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(KEY_LOGIN_WHEN_ONCE, false);
	}

	/**
	 * Returns whether the re-install announcement is still to be shown, that is until the user
	 * chose not to see it next time.
	 */
	public static boolean isAnnounceReIns(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return !settings.getBoolean(KEY_NO_NEXT_TIME_ANNOUNCEMENT, false);
	}

	public static void setNoNextTimeAnnouncement(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putBoolean(KEY_NO_NEXT_TIME_ANNOUNCEMENT, true);
		edit.commit();
	}

	public static String loadLanguage(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_LANGUAGE, "");
	}

	public static void saveLanguage(Context context, String language)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_LANGUAGE, language);
		edit.commit();
	}

	public static String loadLocale(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_LOCALE, "");
	}

	public static void saveLocale(Context context, String locale)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_LOCALE, locale);
		edit.commit();
	}

	public static void saveLocaleSetDate(Context context, String date)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_LOCALE_SET_DATE, date);
		edit.commit();
	}

	public static String loadSelectedArea(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_SELECTED_AREA, "");
	}

	public static void saveSelectedArea(Context context, String area)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_SELECTED_AREA, area);
		edit.commit();
	}

	public static String loadPolicyAgreeDate(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_POLICY_AGREE_DATE, "");
	}

	public static boolean isFirstOpen(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(KEY_FIRST_OPEN, false);
	}

	public static void setFirstOpen(Context context, boolean firstOpen)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putBoolean(KEY_FIRST_OPEN, firstOpen);
		edit.commit();
	}

	public static void saveAIBeaconPush(Context context, boolean enabled)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putBoolean(KEY_AIBEACON_PUSH, enabled);
		edit.commit();
	}

	/**
	 * Returns the read news ids of one notice type as JSON array text, "[]" when none are saved.
	 */
	public static String loadReadIdList(Context context, String noticeType)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_READ_ID_LIST + noticeType, "[]");
	}

	public static void saveReadIdList(Context context, String noticeType, String readIds)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=settings.edit();
		edit.putString(KEY_READ_ID_LIST + noticeType, readIds);
		edit.commit();
	}

	public static void saveTutorialPopup(Context context, boolean visible)
	{
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = setting.edit();
		// This key is a literal rather than one of the constants above. getTutorialPopup reads the
		// same literal and returns false when it is missing.
		edit.putBoolean("TUTORIAL_SHOW", visible);
		edit.commit();
	}

	public static boolean getTutorialPopup(Context context)
	{
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		return setting.getBoolean("TUTORIAL_SHOW", false);
	}

	/**
	 * Any Exception from GrowthPush is swallowed, so tagging never fails the caller.
	 */
	public static void sendCustomerIdToGP(String customerId)
	{
		try
		{
			GrowthPush.getInstance().setTag("Customer ID", customerId);
		}
		catch(Exception e)
		{
		}

	}

	public static void sendDeviceIdToGP(String deviceId)
	{
		String device = "Device ID";
		try
		{
			// The tag name "Device ID" is kept in a local variable, unlike "Customer ID" above.
			GrowthPush.getInstance().setTag(device, deviceId);
		}
		catch(Exception e)
		{
			Log.e("execption", e.getLocalizedMessage());
		}
	}

}

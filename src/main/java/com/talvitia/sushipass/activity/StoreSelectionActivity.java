/*
 * Fetches a list of stores from the server and renders one inflated row per store, each with map,
 * net-ticket and reservation buttons. onCreate shows a progress spinner and calls
 * requestStoreList, which hands the URL to AsyncHttpRequest. The reply arrives in processFinish,
 * which either shows an error dialog or parses a JSON array into storeList and calls
 * addStoresToLayout. Each row's buttons capture that row's store JSON and open the map screen, the
 * net-ticket flow or the reservation flow, passing the store as a STORE_INFO string extra. The
 * spinner is ended in processFinish on each path that does not throw.
 */
package com.talvitia.sushipass.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.view.ViewFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectionActivity extends GeneralActivity implements AsyncResponse {

    /**
     * Sent to the server as numresults.
     */
    private static final int NUMBER_OF_STORES_REQUESTED = 999;
    /**
     * Upper bound of the row loop. The loop actually stops when storeList has fewer entries,
     * because reading past the end throws JSONException.
     */
    private static final int NUMBER_OF_STORES_DISPLAYED = 999;

    /**
     * Set only in processFinish after a successful parse; addStoresToLayout reads it by index.
     */
    private JSONArray storeList;

    /**
     * Set in onCreate. Click listeners use it as the Context for string lookups and alerts.
     */
    private GeneralActivity me;

    /**
     * Index into storeList and also the insertion position in the scrollable layout, so rows keep
     * the server's order. It is not reset between calls.
     */
    private int storesDisplayed = 0;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressSpinner.showIndicator(this);

        View mainView = getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null);
        setMainView(mainView);

        ImageView titleView = (ImageView) findViewById(R.id.header_title_image);
        setupImageTitleView(titleView, 45, true, R.drawable.header_local_list_title);

        // Assigned before requestStoreList so that it is set before any response-driven row
        // listener can use it.
        me = this;

        requestStoreList();

    }

    private void requestStoreList() {
        // Both extras are read as floats. A missing extra gives 0.0, but the coordinates are only
        // sent when isLocationServiceAndLatLongEnabled returns true.
        final float latitude = this.getIntent().getExtras().getFloat("LATITUDE");
        final float longtitude = this.getIntent().getExtras().getFloat("LONGTITUDE");

        // US symbols force '.' as the decimal separator whatever the device locale is. The pattern
        // gives six fraction digits, so 35.5 becomes "35.500000".
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat latFormatter = new DecimalFormat("#.000000", otherSymbols);
        DecimalFormat lngFormatter = new DecimalFormat("#.000000", otherSymbols);
        String latFormat = latFormatter.format(latitude);
        String lngFormat = lngFormatter.format(longtitude);

        String requestUrl = null;
        // With location available the query carries latitude, longitude, count and guid; otherwise
        // it carries only count and guid.
        if (isLocationServiceAndLatLongEnabled()) {
            requestUrl = QuarotiaUtil.getBaseUrl()
                    + String.format("/info/storelist?latitude=%s&longitude=%s&numresults=%d&guid=%s",
                    latFormat, lngFormat, NUMBER_OF_STORES_REQUESTED, Setting.loadGuid(this));
        } else {
            requestUrl = QuarotiaUtil.getBaseUrl()
                    + String.format("/info/storelist?numresults=%d&guid=%s",
                    NUMBER_OF_STORES_REQUESTED, Setting.loadGuid(this));
        }

        AsyncHttpRequest storeListRequest = new AsyncHttpRequest(this);
        // Registers this activity as the AsyncResponse delegate, so processFinish receives the
        // response text.
        storeListRequest.delegate = this;
        storeListRequest.owner = this;
        storeListRequest.execute(requestUrl);
    }

    @Override
    public void processFinish(String output) {
        try {
            // Output that fails validation is shown as an error, and OK returns to the top screen.
            // The spinner is stopped here because the early return skips the call at the end.
            if(JsonUtils.jsonValidationIsOk(output) == false){

                ErrorUtils.showErrorAlert(this, output, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityFactory.goToTop(getBaseContext());
                    }
                });
                ProgressSpinner.doneIndicator();
                return;
            }

            // A JSON array means success. Any other body, such as an error object, throws here and
            // is handled in the catch block below.
            storeList = new JSONArray(output);
            addStoresToLayout();

        } catch (final JSONException e) {

            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            // show error pop-up
            try {
            // Retries the body as a JSON object. If it has a code key, its message and code are
            // shown, for example message "Busy" and code "E01" give "Busy(E01). ". A body without
            // code shows nothing beyond the log.
            JSONObject errorJsonObj = new JSONObject(output);
                if (errorJsonObj.has("code")) {
                    String errorCodeFromServer = errorJsonObj.getString("code");
                    String errorMsgFromServer =  errorJsonObj.getString("message");

                    View.OnClickListener okListrener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), TopPageActivity.class);
                            // CLEAR_TOP with SINGLE_TOP returns to an existing TopPageActivity in
                            // the task, dropping the screens above it rather than stacking a new
                            // copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    };

                    String okButtonText = getString(R.string.application_general_yes);
                    QuarotiaUtil.builderCenteredDialog(this,
                            String.format("%s(%s). ", errorMsgFromServer, errorCodeFromServer),
                            getString(R.string.application_connection_error_title),
                            null,
                            okListrener,
                            "",
                            okButtonText
                    );
                }

            } catch (JSONException je) {
                Log.e(getClass().getName(), "error " + je.getMessage() + "\n" + je.getStackTrace());
            }
        }

        // Reached after both the success path and the JSON failure path, so the spinner is stopped
        // either way.
        ProgressSpinner.doneIndicator();
    }

    /**
     * Builds the store rows from storeList. For each entry it inflates store_info_view, fills
     * name, address and distance, delegates the status display to the ViewFactory store helper,
     * and wires the map, net-ticket and reservation buttons. It returns when reading the next
     * index throws JSONException.
     */
    private void addStoresToLayout() {

        final LinearLayout scrollableType = (LinearLayout)findViewById(R.id.scrollable_layout);

        try {

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.wallpaper_top);

            TextView tv = new TextView(this);
            tv.setText(R.string.application_store_warning);
            tv.setTextColor(Color.parseColor("#B01615"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);

            final LinearLayout.LayoutParams warningTextLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            warningTextLayoutParam.setMargins(0, 0, 0, 5);

            tv.setLayoutParams(warningTextLayoutParam);

           // Index 1 places the warning right after the first child of the top layout.
           topLayout.addView(tv, 1);

            for (int i = 0; i < NUMBER_OF_STORES_DISPLAYED; i++) {

                // Create a new store collapsableBar view.
                final View storeInfoView = getLayoutInflater().inflate(R.layout.store_info_view, null);

                // Indexed by storesDisplayed rather than i. Once the index passes the array's
                // length, getJSONObject throws and the whole loop ends in the catch block.
                final JSONObject storeInfo = storeList.getJSONObject(storesDisplayed);
                Log.d("storeInfoInside", storeInfo.toString());

                TextView storeNameView = (TextView) storeInfoView.findViewById(R.id.store_name_text);
                storeNameView.setText(storeInfo.getString("name"));

                TextView storeAddressView = (TextView) storeInfoView.findViewById(R.id.store_address_text);
                storeAddressView.setText(storeInfo.getString("address"));

                final double distance = storeInfo.getDouble("distance");
                // Formats to one decimal in a field at least four wide; 2.345 gives " 2.3 km" and
                // 12.0 gives "12.0 km".
                String disTxt = String.format("%4.1f km", distance);

                TextView locationView = (TextView) storeInfoView.findViewById(R.id.store_location_text);
                locationView.setText(getString(R.string.distance_to_store_label));

                final TextView waitingTimeMsgText = (TextView) storeInfoView.findViewById(R.id.store_status_message_text);
                waitingTimeMsgText.setTypeface(w3TypeFace);

                final TextView waitingTimeMsgText2 = (TextView) storeInfoView.findViewById(R.id.store_status_message_text_2);
                waitingTimeMsgText2.setTypeface(w3TypeFace);

                final TextView waitingTimeText = (TextView) storeInfoView.findViewById(R.id.table_waiting_time_value);
                waitingTimeText.setTypeface(w6TypeFace);

                final TextView storeDistanceText = (TextView) storeInfoView.findViewById(R.id.store_distance_value);
                storeDistanceText.setText(disTxt);

                ViewFactory.GetStoreViewHelper().displayStoreStatusForNearByStore(storeInfoView, storeInfo);
                ViewFactory.GetStoreViewHelper().displayStoreTicketIssuingStatus(storeInfoView, storeInfo);

                View mapOptionImage = storeInfoView.findViewById(R.id.map_options_btn);

                // storeInfo is a final variable of this iteration, so each row's listener shows
                // its own store.
                mapOptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StoreMap.showMap(StoreSelectionActivity.this, storeInfo.toString());
                    }
                });

                // Enable / Disable net ticket button
                if (!storeInfo.getString("netTicketStatus").equals(QuarotiaUtil.STORE_STATUS_ONLINE)) {
                    final ImageView ntImg = (ImageView) storeInfoView.findViewById(R.id.net_ticket_btn);
                    if (ntImg != null) {
                        ntImg.setEnabled(true);
                        ntImg.setImageResource(R.drawable.btn_net_ticket_disabled);
                    }
                }

                storeInfoView.findViewById(R.id.net_ticket_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String netTicketStatus = "";
                        // If the status cannot be read, an error alert is shown and
                        // netTicketStatus stays "", so the final else branch also shows the
                        // out-of-service warning.
                        try {
                            netTicketStatus = storeInfo.getString("netTicketStatus");
                        } catch (Exception e) {
                            String errorTitle = me.getString(R.string.application_error_title);
                            ErrorUtils.showAlert(me, errorTitle, e.getLocalizedMessage());
                        }
                        // Only the online status proceeds to ticketing. Each other known status
                        // maps to its own warning, and any unknown value gets the generic
                        // out-of-service warning.
                        if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_ONLINE)) {
                            doNetTicketButton(storeInfo);
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_STOPPED)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_stopped));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_CLOSING)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_closing));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_closed));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_DISCONNECTED)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_disconnected));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_OFFLINE_HOLIDAY)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_offline_holiday));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_EMERGENCY)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_emergency));
                        } else if (netTicketStatus.equals(QuarotiaUtil.STORE_STATUS_RENEWAL)) {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_status_renewal));
                        } else {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.warning_message_store_is_out_of_service));
                        }
                    }
                });

                // Only STORE_STATUS_ON keeps the normal reservation image; any other value swaps
                // in the disabled image.
                if (!storeInfo.getString("reservationStatus").equals(QuarotiaUtil.STORE_STATUS_ON)) {
                    final ImageView rvImg = (ImageView) storeInfoView.findViewById(R.id.reservation_btn);
                    rvImg.setImageResource(R.drawable.btn_reservation_disabled);
                }

                storeInfoView.findViewById(R.id.reservation_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String reservationStatus = "";
                        try {
                            // On a read failure reservationStatus stays "", which falls to the
                            // disabled-reservation warning after the error alert.
                            reservationStatus = storeInfo.getString("reservationStatus");
                        } catch (Exception e) {
                            String errorTitle = me.getString(R.string.application_error_title);
                            ErrorUtils.showAlert(me, errorTitle, e.getLocalizedMessage());
                        }
                        if (reservationStatus.equals(QuarotiaUtil.STORE_STATUS_ON))
                        {
                            doReservationButton(storeInfo);
                        }
                        else {
                            ErrorUtils.showAlert(me, me.getString(R.string.warning_title), me.getString(R.string.message_store_reservation_disabled));
                        }
                    }
                });

                // Set status2
                final TextView status1Text = (TextView) storeInfoView.findViewById(R.id.store_status_message_text);
                // Copies whatever text the primary status view holds after the helper calls above,
                // so both status views show the same message.
                final TextView status2Text = (TextView) storeInfoView.findViewById(R.id.store_status_message_text_2);
                status2Text.setText(status1Text.getText());

                // Inserting at storesDisplayed appends rows in order, ahead of any children the
                // scrollable layout already had from its XML.
                scrollableType.addView(storeInfoView, storesDisplayed);
                storesDisplayed++;
            }

        } catch (JSONException e) {
            // Reached the end of the store list
        }

    }

    /**
     * Login is required only when the store JSON has requireNetTicketLogin set to true and no user
     * is stored. A missing key or a read failure leaves it false, so the ticket input screen opens
     * directly.
     */
    private void doNetTicketButton(final JSONObject storeInfo) {

        boolean requireNetTicketLogin = false;

        try {
            if (storeInfo.has("requireNetTicketLogin")) {
                requireNetTicketLogin = storeInfo.getBoolean("requireNetTicketLogin");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (requireNetTicketLogin && QuarotiaUtil.hasStoredUser(this.getBaseContext()) == false) {
            showMyPageLoginPopup(storeInfo);
        } else {
            Intent intent = new Intent(this.getBaseContext(), NetTicketingInputActivity.class);

            intent.putExtra("STORE_INFO", storeInfo.toString());
            intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
            startActivity(intent);
        }
    }

    /**
     * Asks the user to log in or continue without logging in. Positive opens LoginActivity and
     * negative opens NetTicketingInputActivity with request code 0; both pass the store and the
     * net-ticketing mode.
     */
    private void showMyPageLoginPopup(final JSONObject storeInfo) {
        String loginPopupMessage = Setting.loadCheckinPopupMessage(this);
        // A null or blank configured message means no dialog, so the click does nothing.
        if (loginPopupMessage == null || loginPopupMessage.trim().length() <=0 ) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(
                getString(R.string.application_message_popup_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        intent.putExtra("STORE_INFO", storeInfo.toString());
                        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
                        startActivity(intent);
                    }
                }
        );
        builder.setNegativeButton(
                getString(R.string.application_message_popup_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getBaseContext(), NetTicketingInputActivity.class);
                        intent.putExtra("STORE_INFO", storeInfo.toString());
                        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
                        startActivityForResult(intent, 0);
                    }
                }
        );
        AlertDialog dialog = builder.create();
        // getButton returns null until the dialog has been shown, so show must come before the
        // buttons are centered.
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The cast assumes the dialog's buttons sit in a LinearLayout. Setting gravity CENTER on
        // each button centers it within its parent.
        LinearLayout.LayoutParams positiveParams = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
        positiveParams.gravity = Gravity.CENTER;
        positiveButton.setLayoutParams(positiveParams);
        LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
        negativeParams.gravity = Gravity.CENTER;
        negativeButton.setLayoutParams(negativeParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with result code 1 is handled. The returned intent must carry a
        // STORE_INFO string, which is forwarded to the ticket input screen.
        if (requestCode == 1) {
            if (resultCode == 1) {

                Intent intent = new Intent(this.getBaseContext(), NetTicketingInputActivity.class);
                intent.putExtra("STORE_INFO", data.getExtras().getString("STORE_INFO"));
                intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
                startActivity(intent);
            }
        }
    }

    /**
     * A stored user goes to AutoLoginActivity with just the store. Anyone else goes to
     * LoginActivity with the reservation operation mode set.
     */
    private void doReservationButton(final JSONObject storeInfo) {
        if (QuarotiaUtil.hasStoredUser(this.getBaseContext()) == true) {
            Intent intent = new Intent(this.getBaseContext(), AutoLoginActivity.class);

            intent.putExtra("STORE_INFO", storeInfo.toString());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this.getBaseContext(), com.talvitia.sushipass.activity.LoginActivity.class);

            intent.putExtra("STORE_INFO", storeInfo.toString());
            intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
            startActivity(intent);
        }
    }

    private void toggleCollapsableBar(View expandCollabsableBar) {
    }

}

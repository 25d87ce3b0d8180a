/*
 * Lets the user enter a ticket number for one store and registers it with the server. onCreate
 * rebuilds the store from the STORE_INFO JSON extra, fills in its name, address and status, and
 * sets up the input so the confirm button image shows whether any text is present. A confirm tap
 * sends the text through submitLocalTicket as an asynchronous request. processFinish then opens
 * LocalTicketStatusActivity when the reply carries a ticketId and otherwise hands the reply to an
 * alert helper.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.view.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTicketInputActivity extends GeneralActivity implements AsyncResponse {
    /**
     * Parsed once in onCreate from the STORE_INFO extra. It supplies the store id sent with the
     * ticket and the JSON passed on to later screens.
     */
    private StoreInfoJsonData storeInfoData;
    private EditText ticketNumberInput;
    /**
     * Holds the most recent request, and each submit replaces it.
     */
    AsyncHttpRequest task;
    private View localTicketInputView;
    private GeneralActivity me;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressSpinner.showIndicator(this);
        Intent intent = getIntent();
        String rawData = intent.getStringExtra("STORE_INFO");
        storeInfoData = new StoreInfoJsonData(rawData);

        View view = getLayoutInflater().inflate( R.layout.activity_scrollable_view_withtitleimage, null );
        setMainView( view );

        ImageView imageView = (ImageView) findViewById(R.id.header_title_image);
        setupImageTitleView(imageView, 45, true, R.drawable.header_local_input_title );

        // The input view is attached before the lookups below, because the activity's findViewById
        // searches only views already in its hierarchy.
        LinearLayout scrollableLayout = (LinearLayout)findViewById(R.id.scrollable_layout);
        localTicketInputView = getLayoutInflater().inflate( R.layout.local_ticket_input_view, null );
        scrollableLayout.addView( localTicketInputView );

        TextView textView = (TextView) findViewById(R.id.store_name_text);
        textView.setText(storeInfoData.getName());

        textView = (TextView) findViewById(R.id.store_address_text);
        textView.setText(storeInfoData.getAddress());

        try {
            // The two views below are hidden only if displayStoreStatus succeeds; after a
            // JSONException they stay visible and the error is only logged.
            ViewFactory.GetStoreViewHelper().displayStoreStatus(localTicketInputView, storeInfoData.getStoreInfo());
            // awaiting table information is not availabe for local ticking
            // The two views are not needed for local ticketing
            View atw = findViewById(R.id.store_status_waiting_group);
            atw.setVisibility(View.GONE);
            View wtv = findViewById(R.id.local_ticket_input_remark);
            wtv.setVisibility(View.GONE);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }
        ticketNumberInput = (EditText)localTicketInputView.findViewById(R.id.editTextLocalTicketInput);
        ticketNumberInput.addTextChangedListener(
                new TextWatcher()
                {
                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged( CharSequence s, int start,  int count,  int after) {}

                    // Swaps the confirm button image: any text shows local_ticket_button_input,
                    // and an empty field shows btn_local_register.
                    public void onTextChanged( CharSequence s, int start, int before, int count) {
                        if(s.length() > 0) {
                            ImageView img = ((ImageView) findViewById(R.id.confirm_local_ticket_btn));
                            img.setImageDrawable(getResources().getDrawable(R.drawable.local_ticket_button_input));
                        }
                        else {
                            ImageView img = ((ImageView) findViewById(R.id.confirm_local_ticket_btn));
                            img.setImageDrawable(getResources().getDrawable(R.drawable.btn_local_register));
                        }
                    }
                }
        );
        // Listeners are registered after ticketNumberInput is assigned, so the confirm handler
        // finds it set.
        registerListeners();
        ProgressSpinner.doneIndicator();

        me = this;
        // For stores that allow table type, table_approx shows the about-time text.
        if(storeInfoData.isAllowTableType()) {
            String aboutTime = getString(R.string.local_ticket_input_about_time);
            TextView tb = (TextView) findViewById(R.id.table_approx);
            tb.setText(aboutTime);
        }
    }

    private void registerListeners() {
        View w = findViewById(R.id.store_map_btn);
        w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMap.showMap(LocalTicketInputActivity.this,
                        LocalTicketInputActivity.this.storeInfoData.getStoreInfo().toString());
            }
        });

        findViewById(R.id.confirm_local_ticket_btn).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // There is no length check, so an empty field submits an empty ticketnum.
                if( ticketNumberInput != null ) {
                    String ticketNumber = ticketNumberInput.getText().toString();

                    submitLocalTicket(ticketNumber);
                }
            }
        } );
    }


    /**
     * Sends guid, storeid and ticketnum, and adds googleregistrationid only when a non-empty id is
     * stored; with no saved id the request carries three parameters.
     */
    public void submitLocalTicket(String ticketNumber) {
        String gcmRegId = Setting.loadGCMRegId( this );

        // Building Parameters
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("guid", Setting.loadGuid(this) ));
        params.add(new BasicNameValuePair("storeid", storeInfoData.getId()) );
        params.add(new BasicNameValuePair("ticketnum", ticketNumber ));

        if(gcmRegId != null && ! gcmRegId.isEmpty()) {
            params.add(new BasicNameValuePair("googleregistrationid", gcmRegId));
        }

        task = new AsyncHttpRequest(this, params);
        task.delegate = this;
        String url = QuarotiaUtil.getBaseUrl( ) + "/remote/watchticket";

        task.owner = this;

        // The string "put" is passed along with the watchticket URL.
        task.execute(url, "put");
    }

    @Override
    public void processFinish(String output) {
        // Output that fails validation only dismisses the spinner, and no alert is shown here.
        if(!JsonUtils.jsonValidationIsOk(output) ) {
            ProgressSpinner.doneIndicator();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(output);
            // A ticketId marks success, and the whole reply is forwarded as ISSUED_TICKET together
            // with the store JSON. Any other object goes to jsonValidationIsOkAndShowAlert.
            if( jsonObject.has("ticketId") ) {
                Intent intent = new Intent(this, LocalTicketStatusActivity.class);
                intent.putExtra("STORE_INFO", storeInfoData.getStoreInfo().toString());
                intent.putExtra("ISSUED_TICKET", jsonObject.toString());
                startActivity(intent);
            }
            else {
                JsonUtils.jsonValidationIsOkAndShowAlert(this, jsonObject);
            }
        } catch (JSONException e) {
            // Output that cannot be parsed as an object is only logged, and no alert is shown.
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }
    }
}

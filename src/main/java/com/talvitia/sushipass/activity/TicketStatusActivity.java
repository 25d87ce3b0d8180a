/*
 * Screen that finds the user's open net ticket, local ticket and reservation and opens their
 * detail screens. On creation it shows a spinner, disables the net ticket and reservation buttons,
 * and requests open tickets, using the authenticated endpoint when credentials are stored and the
 * plain one otherwise. processFinish takes the first entry of each list from every answer, enables
 * the matching button and saves the data through Setting; a response counter triggers at most one
 * follow-up request and then a fallback to saved data. The local ticket button first checks the
 * connection, release status and location before it opens store selection.
 */
package com.talvitia.sushipass.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.CheckInternet;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketStatusActivity extends GeneralActivity implements AsyncResponse {

    /**
     * Request code for ReleaseStatusActivity, matched in onActivityResult.
     */
    private final static int REQUEST_RELEASED_STATUS = 10;
    /**
     * Each has* flag becomes true only in the change* methods, together with its JSON fields; once
     * true, later responses and the fallback skip that type.
     */
    private boolean hasNetTicket = false;
    private boolean hasLocalTicket = false;
    private boolean hasReservation = false;
    private JSONObject netTicketingInfo;
    private JSONObject netTicketingStore;

    private JSONObject reservationInfo;
    private JSONObject reservationStore;

    /**
     * Counts responses handled: 1 after the first, 2 after the follow-up, then reset to 0.
     */
    private int checkIssuedTicketCounter;
    private GeneralActivity me;
    /**
     * Location prompt kept so either of its buttons can dismiss it and clear the reference.
     */
    private AlertDialog alertInside;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 前処理
        ProgressSpinner.showIndicator(this);

        setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));

        ImageView view = (ImageView)findViewById(R.id.header_title_image);
        setupImageTitleView(view, 45, true, R.drawable.header_check_ticket_title);

        LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.scrollable_layout);

        getLayoutInflater().inflate(R.layout.ticket_status_selection_view, mainLinearLayout);
        // These two buttons stay disabled until a response or saved data enables them; the local
        // ticket button is always clickable.
        findViewById(R.id.open_net_ticket_btn).setEnabled(false);
        findViewById(R.id.open_reservation_btn).setEnabled(false);

        me = this;
        registerListeners();

        this.httpsConnectionOpenTicketsWithAuth();
    }

    private void registerListeners() {
        findViewById(R.id.open_net_ticket_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNetTicketStatus();
            }
        });

        findViewById(R.id.open_reservation_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReservationStatus();
            }
        });

        findViewById(R.id.open_local_ticket_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLocalTicketStatus();
            }
        });
    }

    private void doNetTicketStatus() {
        // hasNetTicket is set together with both JSON fields, so the toString calls below never
        // see null.
        if (this.hasNetTicket) {
            Intent intent = new Intent(this, NetTicketStatusActivity.class);
            intent.putExtra("FROM_TICKET_PAGE", true);
            intent.putExtra("STORE_INFO", netTicketingStore.toString());
            intent.putExtra("ISSUED_TICKET", netTicketingInfo.toString()); //NetTicketとして上位へnetTicketingInfoを渡す
            intent.putExtra("fromCheck", 1);

            //使用可能ネットチケットデータの用意が完了したので詳細画面を表示する
            intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
            startActivity(intent);
        } else {
            ErrorUtils.showAlert(this, getString(R.string.information_title), "No ticket");
        }
    }

    //予約詳細を表示する
    protected void doReservationStatus(){
        // Login is checked first, so a reservation that came from the plain endpoint or from saved
        // data still needs stored credentials.
        if(isUserLoggedIn()) {
            if(this.hasReservation){
                Intent intent = new Intent(this, ReservationStatusActivity.class);
                intent.putExtra("FROM_TICKET_PAGE", true);
                intent.putExtra("STORE_INFO", reservationStore.toString());
                intent.putExtra("ISSUED_TICKET", reservationInfo.toString()); //予約チケットとして上位へreservationInfoを渡す
                intent.putExtra("fromCheck", 1);

                //予約データの用意が完了したので詳細画面を表示する
                intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
                startActivity(intent);
            } else {
                ErrorUtils.showAlert(this, getString(R.string.information_title), "No reservation");
            }
        }
        else{
            ErrorUtils.showAlert(this, getString(R.string.warning_title), getString(R.string.warning_need_login));
        }
    }
    private void doLocalTicketStatus(){

        //インターネットに接続可能かチェック
        CheckInternet mCheckInternet = new CheckInternet(this);
        mCheckInternet.execute();
        try {
            //インターネットに接続済みの場合
            if (mCheckInternet.get(2000L, TimeUnit.MILLISECONDS)) {
                boolean isAppRelease = Setting.isAppRelease(getApplicationContext());

                // When the app is not marked released, ReleaseStatusActivity decides, and its
                // result code is handled in onActivityResult.
                if(!isAppRelease) {
                    startActivityForResult(new Intent(this, ReleaseStatusActivity.class), REQUEST_RELEASED_STATUS);
                }else{
                    launchLocalTicket();
                }
            }else{
                //インターネットに接続不能のエラー表示
                ErrorUtils.showNoInternetError(this);
            }
        } catch (Exception e) {
            //インターネットに接続不能のエラー表示
            ErrorUtils.showNoInternetError(this);
        }
    }

    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS provider or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void launchLocalTicket() {
        // With the check passing, the stored coordinates go to store selection; otherwise the user
        // is asked, where yes opens location settings and no opens store selection without
        // coordinates.
        if (isLocationServiceAndLatLongEnabled()) {
            Intent intent = new Intent(this, LocalStoreSelectionActivity.class);
            intent.putExtra("LATITUDE", Setting.loadCurrentLatitude(getBaseContext()));
            intent.putExtra("LONGTITUDE", Setting.loadCurrentLongitude(getBaseContext()));
            startActivity(intent);
        } else {
            View.OnClickListener yesListener =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertInside != null) {
                        alertInside.dismiss();
                        alertInside = null;
                    }
                    moveToGeolocationSetting();
                }
            };
            View.OnClickListener noListener =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertInside != null) {
                        alertInside.dismiss();
                        alertInside = null;
                    }
                    Intent intent = new Intent(TicketStatusActivity.this, LocalStoreSelectionActivity.class);
                    startActivity(intent);
                }
            };
            alertInside = QuarotiaUtil.builderCenteredDialogReturnObject(this, getResources().getString(R.string.waring_ask_to_use_geolocation), getResources().getString(R.string.warning_title),  yesListener, noListener, getString(R.string.application_general_yes), getString(R.string.application_general_no));
        }
    }

    //位置情報設定画面へ遷移
    public void moveToGeolocationSetting(){
        try {
            // Started for result with GPS_SETTING_REQUEST, which onActivityResult here leaves to
            // the superclass; if no settings screen exists, the exception is ignored and nothing
            // happens.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), QuarotiaUtil.GPS_SETTING_REQUEST);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private boolean isUserLoggedIn() {

        String userId = null;
        String password = null;
        try {
            userId = Setting.loadUserId(this);
            password = Setting.loadPassword(this);
        } catch (GeneralSecurityException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }
        // Both values must load; a decryption or encoding failure leaves them null and counts as
        // logged out.
        return (userId != null && password != null) ? true : false;
    }

    private void changeNetTicketButtonImage(final JSONObject detailInfo, final JSONObject storeObj) {

        // Sets the flag and both fields before the button, and saves again even when the data came
        // from the saved copy.
        this.hasNetTicket = true;
        this.netTicketingInfo = detailInfo;
        this.netTicketingStore = storeObj;

        ImageView imageView = (ImageView) findViewById(R.id.open_net_ticket_btn);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_net_ticket_enabled));
        imageView.setEnabled(true);

        // here we holds net ticketing information
        Setting.saveNetTicketing(this, detailInfo, storeObj);

    }
    private void changeLocalTicketInformation(final JSONObject detailInfo, final JSONObject storeObj) {
        // Only the flag is set and the data saved; no button changes and no fields are kept for
        // local tickets.
        this.hasLocalTicket = true;
        // here we holds ticketing information

        Setting.saveLocalTicketing(this, detailInfo, storeObj);
    }

    private void changeReservationButtonImage(final  JSONObject detailInfo, final JSONObject storeObj) {
        this.hasReservation = true;
        this.reservationInfo = detailInfo;
        this.reservationStore = storeObj;

        ImageView imageView = (ImageView) findViewById(R.id.open_reservation_btn);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_reservation_ticket_enabled));
        imageView.setEnabled(true);

        // here we holds reservation information
        Setting.saveReservation(this, detailInfo, storeObj);
    }

    private void httpsConnectionOpenTicketsWithAuth() {

        String userId = null;
        String password = null;
        try {
            userId = Setting.loadUserId(this);
            password = Setting.loadPassword(this);
        } catch (GeneralSecurityException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }
        // The URL is built either way but used only when both credentials are present.
        String url = QuarotiaUtil.getBaseUrl() + String.format("/remote_auth/opentickets?guid=%s", getGuid());

        if (password != null && userId != null) {
            AsyncHttpRequest request = new AsyncHttpRequest(this);
            request.delegate = this;
            request.owner = this;
            request.execute(new String[]{url, "get", userId, password});
        } else {
            // Without credentials the plain endpoint is requested right away, so its answer is the
            // first one counted.
            openticket();
        }
    }

    //ＣＨＥＣＫチケット実行時に呼ばれる。パラメータ：httpsアクセスして取得したJson文字列
    @Override
    public void processFinish(String output) {

        // Invalid output (offline, or an error answer) fills nothing below but is still counted,
        // so the follow-up request and the saved-data fallback run.
        try {
            // Each getJSONArray throws when its key is missing, which skips every section after
            // it; an answer without "TICKETS" while hasNetTicket is false also skips local tickets
            // and reservations.
            JSONObject retObj = new JSONObject(output);

            Log.e("hasNetTicket root", retObj.toString());

            if (!this.hasNetTicket) {
                JSONArray tickets = retObj.getJSONArray("TICKETS");
                Log.e("hasNetTicket tickets", tickets.toString());

                // NOTE: ticketsが0の場合、保存済みのネットチケットを消す。

                if (tickets.length() > 0) {
                    // Only the first ticket in the list is used; any others are ignored.
                    JSONObject ticket = tickets.getJSONObject(0);
                    Log.e("hasNetTicket second", ticket.toString());
                    changeNetTicketButtonImage(ticket.getJSONObject("TICKET_DETAIL"), ticket.getJSONObject("STORE_INFO"));
                } else {
                    // An empty list deletes the saved copy, so localOpenTickets has nothing to
                    // restore for this type later.
                    Setting.removeNetTicketing(this);
                }
            }

            if (!this.hasLocalTicket) {
                JSONArray localTickets = retObj.getJSONArray("LOCALTICKETS");
                if (localTickets.length() > 0) {
                    JSONObject ticket = localTickets.getJSONObject(0);
                    changeLocalTicketInformation(ticket.getJSONObject("TICKET_DETAIL"), ticket.getJSONObject("STORE_INFO"));
                } else {
                    Setting.removeLocalTicketing(this);
                }
            }

            if (!this.hasReservation) {
                JSONArray reservations = retObj.getJSONArray("RESERVATIONS");
                if (reservations.length() > 0) {
                    JSONObject ticket = reservations.getJSONObject(0);
                    changeReservationButtonImage(ticket.getJSONObject("TICKET_DETAIL"), ticket.getJSONObject("STORE_INFO"));
                } else {
                    Setting.removeReservation(this);
                }
            }

        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }

        // Traced: logged in, the first answer has a net ticket but no reservation, so the counter
        // becomes 1 and openticket runs; the second answer makes it 2, saved data fills anything
        // still missing, and the counter returns to 0. If both are found first, no follow-up runs
        // and the counter stays at 1. Missing local tickets never trigger either step.
        checkIssuedTicketCounter += 1;
        if (checkIssuedTicketCounter == 1) {
            if (!this.hasNetTicket || !this.hasReservation) {
                openticket();
            }
        } else if (checkIssuedTicketCounter == 2) {
            if (!this.hasNetTicket || !this.hasReservation) {
                localOpenTickets();
            }
            checkIssuedTicketCounter = 0;
        }

        // Runs after every response, including the first, which has already started the follow-up
        // request.
        ProgressSpinner.doneIndicator();
    }

    private void openticket() {

        // Same query as the authenticated call but sent without credentials.
        String url = QuarotiaUtil.getBaseUrl() + String.format("/remote/opentickets?guid=%s", getGuid());

        AsyncHttpRequest request = new AsyncHttpRequest(this);
        request.delegate = this;
        request.owner = this;
        request.execute(new String[]{url, "get"});
    }

    private void localOpenTickets() {

        // Each type is restored only when it is still missing and both its info and store were
        // saved.
        if (!this.hasNetTicket) {
            JSONObject ticket = Setting.loadNetTicketingInfo(this);
            if (ticket != null) {
                JSONObject store = Setting.loadNetTicketingStore(this);
                if (store != null) {
                    changeNetTicketButtonImage(ticket, store);
                }
            }
        }

        if (!this.hasLocalTicket) {
            JSONObject ticket = Setting.loadLocalTicketingInfo(this);
            if (ticket != null) {
                JSONObject store = Setting.loadLocalTicketingStore(this);
                if (store != null) {
                    changeLocalTicketInformation(ticket, store);
                }
            }
        }

        if (!this.hasReservation) {
            JSONObject ticket = Setting.loadReservationInfo(this);
            if (ticket != null) {
                JSONObject store = Setting.loadReservationStore(this);
                if (store != null) {
                    changeReservationButtonImage(ticket, store);
                }
            }
        }
    }

    //アクティビティから戻ってきた時に呼ばれる
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        //ローカルチケット起動可能かどうかの判断
        if (requestCode == REQUEST_RELEASED_STATUS) {  
            // 11 shows the trial warning, which launches on tap; 10 launches directly; 99 shows
            // the error dialog; any other code, including a cancel, does nothing.
            switch (resultCode) {
                case 11:
                    warnTrial();
                    break;
                case 10:
                    launchLocalTicket();
                    break;
                case 99:
                    showErrorDialog();
                    break;
            }
        }
    }

    //エラーダイアログ表示
    public void showErrorDialog() {
        // Only an OK button with no listener, so tapping it just closes the dialog.
        QuarotiaUtil.builderCenteredDialog(this, getString(R.string.etc_code_no_2), getString(R.string.application_general_confirmation_title), null, null, "OK", "");
    }

    //お試し期間中の場合に呼ばれる
    private void warnTrial() {

        // Tapping OK on the trial notice continues to the local ticket flow.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLocalTicket();
            }
        };
        QuarotiaUtil.builderCenteredDialog(TicketStatusActivity.this, getString(R.string.warning_trial_popup), "", listener, null, "Ok", "");
    }

}

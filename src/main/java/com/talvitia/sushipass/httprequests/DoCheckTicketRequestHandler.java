/*
 * Checks whether the user has open tickets or reservations and highlights the matching main-page
 * button. httpConnection loads the stored credentials and queries the authenticated opentickets
 * endpoint. When either credential is missing, it calls openticket, which queries the plain
 * endpoint instead; both pass this object as the delegate. processFinish then swaps the two button
 * images, which must be set through inoutSetupInterfaceReference before the response arrives.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DocheckTicketRequestHandler receives request results from the class AsyncHttpRequest.
 * This class receives requests of ticket status.
 *
 */
public class DoCheckTicketRequestHandler implements AsyncResponse {
    private final Activity parent;
    /**
     * Device identifier placed in the guid query parameter of both endpoints.
     */
    private String guid;
    private ImageView ticketAvailable;
    private ImageView noTicketAvailable;

    public DoCheckTicketRequestHandler(Activity activity, String guidId) {
        super();
        this.parent = activity;
        this.guid = guidId;
    }

    public void inoutSetupInterfaceReference(ImageView ticketAvailable, ImageView noTicketAvailable){
        this.ticketAvailable = ticketAvailable;
        this.noTicketAvailable = noTicketAvailable;
    }

    @Override
    public void processFinish(String output) {
        try {
            JSONObject json = new JSONObject(output);
            JSONArray arrayTickets = json.getJSONArray("TICKETS");
            JSONArray arrayReservations = json.getJSONArray("RESERVATIONS");
            // If both lists are empty, the store button is highlighted and the ticket button is
            // shown plain; any ticket or reservation reverses this. A missing TICKETS or
            // RESERVATIONS key throws and leaves both images unchanged.
            if (arrayTickets.length() <= 0 && arrayReservations.length() <= 0) {
                ticketAvailable.setImageResource(R.drawable.mainpage_ticket_btn);
                noTicketAvailable.setImageResource(R.drawable.mainpage_store_btn_higlighted);

            }else {
                ticketAvailable.setImageResource(R.drawable.mainpage_ticket_btn_highlighted);
                noTicketAvailable.setImageResource(R.drawable.mainpage_store_btn);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }
    }

    // send the request
    public void httpConnection() {
        String userId = null;
        String password = null;
        // If a loader throws, the credential it was meant to fill stays null, and the
        // unauthenticated request is used instead.
        try {
            userId = Setting.loadUserId(parent);
            password = Setting.loadPassword(parent);
        } catch (GeneralSecurityException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }

        String url = QuarotiaUtil.getBaseUrl() + String.format("/remote_auth/opentickets?guid=%s", guid);

        if (password == null || userId == null) {
            openticket();
        } else {
            // the object for sending the request to the server
            // `parent` means the screen in which the request is called.
            AsyncHttpRequest task = new AsyncHttpRequest(parent);
            task.delegate = this;

            task.owner = parent;
            // Credentials travel as extra execute arguments rather than in the URL.
            task.execute(url, "get", userId, password);
        }
    }

    /**
     * Fallback for users without stored credentials; it sends the same query with no
     * authentication.
     */
    private void openticket() {
        // send the request
        String url = QuarotiaUtil.getBaseUrl() + String.format("/remote/opentickets?guid=%s", guid);

        // the object for sending the request to the server
        // `parent` means the screen in which the request is called.
        AsyncHttpRequest task = new AsyncHttpRequest(parent);
        task.delegate = this;

        task.owner = parent;
        task.execute(url, "get");
    }

}

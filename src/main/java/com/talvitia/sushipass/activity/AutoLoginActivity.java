/*
 * Attempts a login with stored credentials when a reservation starts, and falls back to the login
 * screen. Missing or unreadable credentials go straight to the login screen with the same store
 * info and reservation mode. Otherwise the login request runs, and if its own handling has not
 * finished this screen, goToLogin follows.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.LoginRequestHandler;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Reservation for a stored user: logs in again with the stored credentials and goes on to the
 * reservation input (LoginRequestHandler finishes this screen then). When that login fails, the
 * login screen takes over.
 */
public class AutoLoginActivity extends GeneralActivity {

    private String storeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
        setupImageTitleView((ImageView) findViewById(R.id.header_title_image), 45, true, R.drawable.header_login_title);
        // Kept in a field so that goToLogin can pass it on.
        storeInfo = getIntent().getStringExtra("STORE_INFO");

        String userId = null;
        String password = null;
        try {
            userId = Setting.loadUserId(this);
            password = Setting.loadPassword(this);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // A security or encoding failure leaves a value null, which the next check treats as
            // having no stored login.
            Log.e(getClass().getName(), "error " + e.getMessage());
        }
        if (userId == null || password == null) {
            goToLogin();
            // Returning here stops the request from running after this screen has finished.
            return;
        }
        new LoginRequestHandler(this, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION, storeInfo) {
            @Override
            public void processFinish(String output) {
                super.processFinish(output);
                // super.processFinish finishes this screen after a successful login, so a screen
                // still running means the login did not succeed.
                if (!isFinishing()) {
                    goToLogin();
                }
            }
        }.doLoginHttpRequest(userId, password, true);
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("STORE_INFO", storeInfo);
        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
        startActivity(intent);
        // Finishing removes this screen, so Back from the login screen does not run the automatic
        // login again.
        finish();
    }
}

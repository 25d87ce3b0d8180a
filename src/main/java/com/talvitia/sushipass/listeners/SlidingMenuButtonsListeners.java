/*
 * Wires the click handlers of the navigation drawer's buttons in a GeneralActivity and keeps the
 * login and logout buttons in step with the stored credentials. Most handlers wrap their action in
 * a Runnable, install a new SlidingMenuDrawerListener holding it on the drawer, and then close the
 * drawers. The action is thus handed to that listener instead of running at the click. Buttons for
 * account actions first check for a stored ID and password and show a need-login alert otherwise.
 * Logout asks for confirmation through a dialog, passing a paramClass that carries the views to
 * update. refreshLoginBtn relies on the buttons found by registerListeners, so it must be called
 * after it.
 */
package com.talvitia.sushipass.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.ActivityFactory;
import com.talvitia.sushipass.activity.CreateAccountActivity;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.LoginActivity;
import com.talvitia.sushipass.activity.PasswordChangeActivity;
import com.talvitia.sushipass.activity.PasswordResetActivity;
import com.talvitia.sushipass.activity.RemoveAccountActivity;
import com.talvitia.sushipass.httprequests.AccountDetailsRequestHandler;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * All the navigation buttons listeners implementation are bundled up into this class <br />
 * Most buttons are calling the new intents directly.
 */
public class SlidingMenuButtonsListeners {

    /**
     * Assigned in registerListeners and read later by refreshLoginBtn and the logout handler,
     * which passes both into paramClass.
     */
    private View loginButton;
    private View logoutButton;
    /**
     * These three public fields are read when the logout button is clicked, not when listeners are
     * registered, so callers may set them at any time before that.
     */
    public boolean fromMainPage;
    public ImageView mainPageCounterButton;
    public TextView mainPageTextMaido;

    /**
     * drawer and mainLayout are given to every SlidingMenuDrawerListener created below, each of
     * which also receives the parent and its runnable.
     */
    public void registerListeners (final GeneralActivity _parent, final DrawerLayout drawer, final View mainLayout) {
        loginButton = _parent.findViewById(R.id.user_login_btn);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(_parent, LoginActivity.class);
                // The operation-mode extra tells LoginActivity it was opened from the user options
                // menu.
                intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS);
                Runnable r = new Runnable () {

                    @Override
                    public void run() {
                        _parent.startActivity(intent);
                    }
                    
                };
                // setDrawerListener replaces any listener set earlier, so only the runnable from
                // the latest click is held.
                drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                // The listener is installed before closing, so it is already in place when the
                // drawer starts to close.
                drawer.closeDrawers();
            }
        });
        
        logoutButton = _parent.findViewById(R.id.user_logout_btn);
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (isUserLoggedIn(context)) {
                    paramClass param = new paramClass();
                    // Captures fromMainPage and the main-page views as they are at this click,
                    // together with both buttons and the parent.
                    param.settingUpProperty(v, loginButton, logoutButton, fromMainPage, mainPageCounterButton, mainPageTextMaido, _parent);
                    String positiveText = context.getString(R.string.application_general_yes);
                    String negativeText = context.getString(R.string.application_general_no);
                    String title = context.getString(R.string.warning_title);
                    String message = context.getString(R.string.message_logout_question);
                    // The dialog receives the param object; its own code decides what runs on each
                    // answer.
                    QuarotiaUtil.builderCenteredDialogWithFunctionParam(context, message, title, null, null, positiveText, negativeText, param);
                } else {
                    ErrorUtils.showAlert(_parent, _parent.getString(R.string.warning_title), _parent.getString(R.string.warning_need_login));
                }
            }
        });
        // Only one of the two buttons is hidden here; refreshLoginBtn later sets both visibilities
        // explicitly.
        if (isUserLoggedIn(_parent)) {
            loginButton.setVisibility(View.GONE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        _parent.findViewById(R.id.create_account_btn)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent (_parent, CreateAccountActivity.class);
                        Runnable r = new Runnable () {

                            @Override
                            public void run() {
                                _parent.startActivity(intent);
                            }
                            
                        };
                        drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                        drawer.closeDrawers();
                    }
                });

        // Unlike the other entries, this one does not start an activity itself; its runnable first
        // requests the account details through AccountDetailsRequestHandler.
        _parent.findViewById(R.id.change_account_btn).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        if (isUserLoggedIn(v.getContext())) {
                            Runnable r = new Runnable () {

                                @Override
                                public void run() {
                                    new AccountDetailsRequestHandler(_parent).getAccountInfoAndOpenChangeAccountActivity();
                                }
                                
                            };
                            drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                            drawer.closeDrawers();
                        } else {
                            ErrorUtils.showAlert(_parent, _parent.getString(R.string.warning_title), _parent.getString(R.string.warning_need_login));
                        }
                    }
                    
                });
        
        _parent.findViewById(R.id.change_password_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        if (isUserLoggedIn(context)) {
                            Runnable r = new Runnable () {

                                @Override
                                public void run() {
                                    final Intent intent = new Intent(_parent, PasswordChangeActivity.class);
                                    _parent.startActivity(intent);
                                }
                                
                            };
                            drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                            drawer.closeDrawers();
                        } else {
                            ErrorUtils.showAlert(_parent, _parent.getString(R.string.warning_title), _parent.getString(R.string.warning_need_login));
                        }
                    }
                });

        // Password reset is not gated on login, since it has to work for a user who cannot log in.
        _parent.findViewById(R.id.reset_password_btn)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Runnable r = new Runnable () {

                            @Override
                            public void run() {
                                final Intent intent = new Intent(_parent, PasswordResetActivity.class);
                                _parent.startActivity(intent);
                            }
                            
                        };
                        drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                        drawer.closeDrawers();
                    }
                });

        _parent.findViewById(R.id.remove_account_btn)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Context context = v.getContext();
                        if (isUserLoggedIn(context)) {
                            Runnable r = new Runnable () {

                                @Override
                                public void run() {
                                    final Intent intent = new Intent(_parent, RemoveAccountActivity.class);
                                    _parent.startActivity(intent);
                                }
                                
                            };
                            drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                            drawer.closeDrawers();
                        } else {
                            ErrorUtils.showAlert(_parent, _parent.getString(R.string.warning_title), _parent.getString(R.string.warning_need_login));
                        }
                    }
                });

        // The terms, privacy and FAQ entries open fixed web pages through ActivityFactory, and
        // none of them require login.
        _parent.findViewById(R.id.terms_of_use_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Runnable r = new Runnable () {

                            @Override
                            public void run() {
                                ActivityFactory.startWebView(_parent, "http://www.conveyor-dining.example/apps/zh_HK/terms_of_service/");
                            }
                            
                        };
                        drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                        drawer.closeDrawers();
                    }
                });

        _parent.findViewById(R.id.privacy_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Runnable r = new Runnable () {

                            @Override
                            public void run() {
                                // Privacy goes through startWebViewPrivacy, while terms and FAQ
                                // use startWebView.
                                ActivityFactory.startWebViewPrivacy(_parent, "http://www.conveyor-dining.example/apps/zh_HK/privacy/");
                            }
                            
                        };
                        drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                        drawer.closeDrawers();
                    }
                });
        
        _parent.findViewById(R.id.faq_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Runnable r = new Runnable () {

                    @Override
                    public void run() {
                        ActivityFactory.startWebView(_parent, "http://www.conveyor-dining.example/apps/zh_HK/FAQ/");
                    }
                    
                };
                drawer.setDrawerListener(new SlidingMenuDrawerListener(mainLayout, drawer, _parent, r));
                drawer.closeDrawers();
            }
        });
    }
    

    /**
     * Sets both visibilities, so it corrects any state. It dereferences the buttons set in
     * registerListeners.
     */
    public void refreshLoginBtn(final Context context) {
        if (isUserLoggedIn(context)) {
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Counts as logged in only when both a stored ID and a stored password load as non-null.
     */
    private boolean isUserLoggedIn(final Context context) {
        String id = null;
        String pw = null;
        try {
            id = Setting.loadUserId(context);
            pw = Setting.loadPassword(context);
        } catch (GeneralSecurityException e) {
            Log.e(getClass().getName(), "error "
                    + e.getMessage() + "\n"
                    + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), "error "
                    + e.getMessage() + "\n"
                    + e.getStackTrace());
            e.printStackTrace();
        }
        if (id != null && pw != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries what the logout confirmation needs once the dialog closes: the clicked view for its
     * context, both buttons, the main-page flag and views, and the activity.
     */
    public static class paramClass {    
        private View v;
        private View login;
        private View logout;
        private boolean fromMainPage;
        private ImageView counter;
        private TextView txt;
        private Activity me;
        
        public void settingUpProperty(final View v,final View login,final View logout,final boolean fromMainPage,final ImageView counter,final TextView txt,final Activity me){
            this.v = v;
            this.login = login;
            this.logout = logout;
            this.fromMainPage = fromMainPage;
            this.counter = counter;
            this.txt = txt;
            this.me = me;
        }
        
        /**
         * Steps run in order: clear the stored login, swap the buttons, reset the main-page views
         * when needed, then show the logged-out alert.
         */
        public void removeSetting() {
            // The context of the clicked logout view is used to remove the stored login
            // information.
            Setting.removeLoginInformation(v.getContext());
            logout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            // fromMainPage is the value captured at the click. Only then are the main-page counter
            // and text reset, each only if present.
            if (fromMainPage) {
                if(counter != null){
                    counter.setImageDrawable(null);
                }
                // The string is loaded from me even when txt is null; me must therefore be
                // non-null whenever fromMainPage is true.
                String tmp = me.getString(R.string.application_messge_maido_interface_need_login);
                if(txt != null){
                    txt.setText(tmp);
                }
            }
            // Shown after every removal, whether or not the main-page views were reset.
            ErrorUtils.showAlertWithLogout(me, me.getString(R.string.warning_title), me.getString(R.string.infomation_hasbeen_logout));
        }
    }
}

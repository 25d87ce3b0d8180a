package com.talvitia.sushipass.listeners;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.WebViewActivity;
import com.talvitia.sushipass.cloud.QuarotiaTracker;

/**
 * View listener for the sliding menu
 */
public class SlidingMenuDrawerListener implements DrawerLayout.DrawerListener {

    /**
     * The main view is shifted as the drawer slides. When parent is null, only that shift happens:
     * no header changes, no screen report, no pending action.
     */
    private final GeneralActivity parent;
    private final DrawerLayout drawerLayout;
    private final View mainView;
    private Runnable runTheFunction;

    public View getMainView() {
        return mainView;
    }

    /**
     * runTheFunction is posted to the UI thread once, shortly after the drawer next reaches fully
     * closed.
     */
    public SlidingMenuDrawerListener(View mainView, DrawerLayout drawerLayout, GeneralActivity parent, Runnable runTheFunction) {
        // Set main view.
        this.mainView = mainView;
        // Set drawer layout.
        this.drawerLayout = drawerLayout;
        // Set main as the activity on which the menu is present.
        this.parent = parent;

        this.runTheFunction = runTheFunction;
    }

    /**
     * Without a parent activity, only the main view translation runs on slide.
     */
    public SlidingMenuDrawerListener(View mainView, DrawerLayout drawerLayout) {
        // Set main view.
        this.mainView = mainView;
        // Set drawer layout.
        this.drawerLayout = drawerLayout;
        // Set main as the activity on which the menu is present.
        this.parent = null;

        this.runTheFunction = null;
    }

    // Constructor with the parent activity to move titlebar text and logo
    public SlidingMenuDrawerListener(View mainView, DrawerLayout drawerLayout, GeneralActivity parent) {
        // Set main view.
        this.mainView = mainView;
        // Set drawer layout.
        this.drawerLayout = drawerLayout;
        // Set main as the activity on which the menu is present.
        this.parent = parent;

        this.runTheFunction = null;
    }

    @Override
    public void onDrawerClosed(View view) {
        Log.d("viewMisc closed", "");
    }


    @Override
    public void onDrawerOpened(View view) {
        Log.d("viewMisc open", "");
        // one screen report for each opening
        if (parent != null) {
            QuarotiaTracker.getInstance().sendScreenInfo(parent, QuarotiaTracker.FBSCREEN_APP_SIDE_MENU);
        }
    }


    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        // Moves the main view left by the revealed drawer width so it keeps pace with the drawer.
        // For example, a 300px drawer at offset 0.5 shifts it by -150px.
        mainView.setTranslationX(-view.getWidth() * slideOffset);

        // Set hamburger menu logo
        if (parent != null) {

            // Past 30% open the header switches to its close state. This branch runs on every
            // slide event above the threshold, so the view updates repeat while dragging; the
            // screen is reported once the drawer is open (onDrawerOpened).
            if(slideOffset > .3) {

                // WebViewActivity has its own "_wb2" view ids. The match is on the exact class, so
                // subclasses take the other branch.
                if (parent.getClass().equals(WebViewActivity.class)) {
                    ((ImageView) mainView.findViewById(R.id.header_menu_btn_wb2)).setImageDrawable(parent.getResources().getDrawable(R.drawable.menu_cross));
                    mainView.findViewById(R.id.header_menu_btn_wb2).setVisibility(View.GONE);
                    parent.findViewById(R.id.frameLayout1_wb2).setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.border_text_menu));

                    // The right margin is dropped to 0 while open and restored to 10dp once the
                    // drawer is fully closed.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.findViewById(R.id.frameLayout1_wb2).getLayoutParams();
                    layoutParams.rightMargin = 0;
                    parent.findViewById(R.id.frameLayout1_wb2).setLayoutParams(layoutParams);

                    mainView.findViewById(R.id.header_menu_closetext_wb2).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.header_menu_closearrow_wb2).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) mainView.findViewById(R.id.header_menu_btn)).setImageDrawable(parent.getResources().getDrawable(R.drawable.menu_cross));
                    mainView.findViewById(R.id.header_menu_btn).setVisibility(View.GONE);
                    parent.findViewById(R.id.frameLayout1).setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.border_text_menu));

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.findViewById(R.id.frameLayout1).getLayoutParams();
                    layoutParams.rightMargin = 0;
                    parent.findViewById(R.id.frameLayout1).setLayoutParams(layoutParams);

                    mainView.findViewById(R.id.header_menu_closetext).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.header_menu_closearrow).setVisibility(View.VISIBLE);
                }
                ((ScrollView) drawerLayout.findViewById(R.id.sideMenu_scroll)).scrollTo(0, 0);

            }
            else if(slideOffset == 0) {
                // Converts 10dp to pixels. For example, density 3.0 gives 30px.
                int rightMargin = (int)(10 * parent.getResources().getDisplayMetrics().density);

                if (parent.getClass().equals(WebViewActivity.class)) {
                    ((ImageView) mainView.findViewById(R.id.header_menu_btn_wb2)).setImageDrawable(parent.getResources().getDrawable(R.drawable.menu));
                    mainView.findViewById(R.id.header_menu_btn_wb2).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.frameLayout1_wb2).setBackgroundDrawable(null);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.findViewById(R.id.frameLayout1_wb2).getLayoutParams();
                    layoutParams.rightMargin = rightMargin;
                    parent.findViewById(R.id.frameLayout1_wb2).setLayoutParams(layoutParams);

                    mainView.findViewById(R.id.header_menu_closetext_wb2).setVisibility(View.GONE);
                    mainView.findViewById(R.id.header_menu_closearrow_wb2).setVisibility(View.GONE);
                } else {
                    ((ImageView) mainView.findViewById(R.id.header_menu_btn)).setImageDrawable(parent.getResources().getDrawable(R.drawable.menu));
                    mainView.findViewById(R.id.header_menu_btn).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.frameLayout1).setBackgroundDrawable(null);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.findViewById(R.id.frameLayout1).getLayoutParams();
                    layoutParams.rightMargin = rightMargin;
                    parent.findViewById(R.id.frameLayout1).setLayoutParams(layoutParams);

                    mainView.findViewById(R.id.header_menu_closetext).setVisibility(View.GONE);
                    mainView.findViewById(R.id.header_menu_closearrow).setVisibility(View.GONE);
                }

                // Run the pending action on the UI thread shortly after the drawer has closed
                if (runTheFunction != null) {
                    // Waits 150ms off the UI thread, then posts the action. An interrupted sleep
                    // still posts it. Taken here, so a second close event does not run it again.
                    final Runnable action = runTheFunction;
                    runTheFunction = null;
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                            }
                            parent.runOnUiThread(action);
                        }
                    };
                    thread.start();
                }
                Log.d("parentD", parent.toString());
            }
        }

        // Done on every slide event so the drawer draws above the translated main view.
        drawerLayout.bringChildToFront(view);
        drawerLayout.requestLayout();
    }


    @Override
    public void onDrawerStateChanged(int newState) {
    }
}

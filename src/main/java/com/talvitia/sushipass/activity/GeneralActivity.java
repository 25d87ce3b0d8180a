package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.listeners.SlidingMenuButtonsListeners;
import com.talvitia.sushipass.listeners.SlidingMenuDrawerListener;
import com.talvitia.sushipass.util.GeoLocationStoreHandler;

/**
 * Base of the ticketing screens: puts the screen's view in a drawer layout with the side menu
 * (opened from the header's menu button), and holds the fonts and the screen tracker.
 */
public abstract class GeneralActivity extends QuarotiaBaseActivity {

    /** The screen's own view, as given to setMainView. */
    public View mainView;
    public SlidingMenuButtonsListeners menuButtons = new SlidingMenuButtonsListeners();
    protected Typeface w6TypeFace;
    protected Typeface w3TypeFace;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        w6TypeFace = Typeface.createFromAsset(getAssets(), "fonts/hiragino_w6.ttf");
        w3TypeFace = Typeface.createFromAsset(getAssets(), "fonts/hiragino_w3.ttf");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the login state may have changed on another screen
        if (drawer != null) {
            menuButtons.refreshLoginBtn(this);
        }
    }

    /**
     * Shows the view with the side menu. The menu's listeners are bound before the screen adds its
     * own content, and the screen's view comes first in the tree, so ids shared with the menu
     * (create_account_btn, remove_account_btn) find the screen's view afterwards.
     */
    public void setMainView(View view) {
        drawer = new DrawerLayout(this);
        drawer.addView(view, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        drawer.addView(getLayoutInflater().inflate(R.layout.side_menu, drawer, false));
        setContentView(drawer);
        mainView = view;

        menuButtons.registerListeners(this, drawer, view);
        drawer.setDrawerListener(new SlidingMenuDrawerListener(view, drawer, this));

        View.OnClickListener toggleMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.END)) {
                    drawer.closeDrawers();
                } else {
                    drawer.openDrawer(GravityCompat.END);
                }
            }
        };
        for (int id : new int[] {R.id.frameLayout1, R.id.frameLayout1_wb2}) {
            View menuArea = view.findViewById(id);
            if (menuArea != null) {
                menuArea.setOnClickListener(toggleMenu);
            }
        }
        View back = view.findViewById(R.id.header_back_btn);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Shows the screen's title image in the header, heightDp high.
     */
    public void setupImageTitleView(ImageView view, int heightDp, boolean adjustViewBounds, int drawableRes) {
        view.setImageResource(drawableRes);
        view.setAdjustViewBounds(adjustViewBounds);
        view.getLayoutParams().height = (int) (heightDp * getResources().getDisplayMetrics().density);
        view.requestLayout();
    }

    protected void setTracker(String screenName) {
        QuarotiaTracker.getInstance().sendScreenInfo(this, screenName);
    }

    public boolean isLocationServiceAndLatLongEnabled() {
        return new GeoLocationStoreHandler(this).isLocationServiceAndLatLongEnabled();
    }

    /**
     * Back to the top page, closing the screens above it.
     */
    public void topButtonOnClick(View view) {
        Intent intent = new Intent(this, TopPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}

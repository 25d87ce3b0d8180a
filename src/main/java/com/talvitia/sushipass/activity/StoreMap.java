/*
 * Shows one store's location in a small screen that closes on an outside touch. showMap passes the
 * store JSON as a string extra; onCreate parses latitude and longitude from it into fields, then
 * buildView stacks a spacer, a map fragment, another spacer and a route button into the inherited
 * linearLayout. The route button's listener reads the same coordinate fields later, when it is
 * clicked.
 */
package com.talvitia.sushipass.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.StoreMapFragment;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreMap extends QuarotiaBaseActivity {

	String mode = "";
	double locationLatitude;
	double locationLongitude;
	JSONObject storeInfo;

	/**
	 * Callers must pass a JSON object string with numeric latitude and longitude keys; otherwise
	 * onCreate logs the JSONException and builds no content.
	 */
	public static void showMap(Activity parent, String storeInfo){
		Intent mapLoc = new Intent(parent, StoreMap.class);
		mapLoc.putExtra("STORE_INFO", storeInfo);
		parent.startActivity(mapLoc);
	}

	private Activity me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because a window feature requested after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View mapLayout = getLayoutInflater().inflate(R.layout.quarotia_map_layer, null);
		LinearLayout currentLayer = (LinearLayout)mapLayout.findViewById(R.id.map_inner_layout);
		setContentView(mapLayout);
		// buildView adds every child to linearLayout, so it has to point at the inflated inner
		// layout before buildView runs.
		linearLayout = currentLayer;
		try {

			// Get Store Information
			storeInfo = new JSONObject(this.getIntent().getStringExtra("STORE_INFO"));
			locationLatitude = storeInfo.getDouble("latitude");
			locationLongitude = storeInfo.getDouble("longitude");

			buildView();
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
		}

		me = this;

		setFinishOnTouchOutside(true);
	}

	private TextView blankLine() {
		TextView tv = new TextView(this);
		tv.setText(" ");
		tv.setTextSize(QuarotiaUtil.smallSize12Font().floatValue());
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		return tv;
	}

	private LinearLayout storeMapView(double latitude, double longitude) {

		LinearLayout mapWrapper = new LinearLayout(this);
		mapWrapper.setOrientation(LinearLayout.HORIZONTAL);

		// The map box is 80% of screen width by 35% of screen height; on a 1080×1920 display that
		// is 864×672 pixels, truncated by intValue.
		final int displayWidth = this.getResources().getDisplayMetrics().widthPixels;
		final int displayHeight = this.getResources().getDisplayMetrics().heightPixels;

		int viewWidth = Double.valueOf(displayWidth * 0.80).intValue();
		int viewHeight = Double.valueOf(displayHeight * 0.35).intValue();

		LinearLayout.LayoutParams mapLayoutParam = new LinearLayout.LayoutParams(
				viewWidth, viewHeight
				);
		mapLayoutParam.gravity = Gravity.CENTER;
		mapWrapper.setLayoutParams(mapLayoutParam);
		// The fragment transaction needs a container id. commit only schedules the transaction, so
		// buildView has added the wrapper to linearLayout before the fragment is attached to it.
		mapWrapper.setId(999);
		
		StoreMapFragment mapFragment = StoreMapFragment.newInstance(latitude, longitude);
		android.app.FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(mapWrapper.getId(), mapFragment, "someTag1");
		ft.commit();
		
		return mapWrapper;
	}

	private void buildView() throws JSONException {

		linearLayout.addView(blankLine());
		linearLayout.setPadding(20, 20, 20, 20);

		linearLayout.addView(storeMapView(locationLatitude, locationLongitude));

		linearLayout.addView(blankLine());

		LinearLayout optionButtons = new LinearLayout(this);
		optionButtons.setOrientation(LinearLayout.HORIZONTAL);

		ImageButton routeButton = new ImageButton(this);
		routeButton.setImageResource(R.drawable.route_button);
		routeButton.setBackgroundColor(QuarotiaUtil.transparentColor());
		routeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a directions URL whose destination is "latitude,longitude", for example
				// daddr=35.5,139.7, and lets the system choose the app that opens it.
				final Intent geoLinkIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				        Uri.parse("http://maps.google.com/maps?f=d&daddr=" + locationLatitude + "," + locationLongitude));
				startActivity(geoLinkIntent);
			}
		});
		optionButtons.addView(routeButton);
		linearLayout.addView(optionButtons);
		
		doneIndicator();
	}
}

/*
 * Shows one store's location on a Google map inside a fragment. newInstance puts the coordinates
 * into the arguments, and onCreate copies them into fields. This means the fragment must be built
 * through newInstance. onActivityCreated finds the inner MapFragment from the inflated layout.
 * Once the map is ready, it animates the camera to the point and drops a marker there.
 */
package com.talvitia.sushipass.cloud;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvitia.sushipass.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class StoreMapFragment extends Fragment {

    /**
     * Stays null until onMapReady runs.
     */
    GoogleMap mMap;

    public static StoreMapFragment newInstance (double lat, double lng) {
        StoreMapFragment fragment = new StoreMapFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("Latitude", lat);
        bundle.putDouble("Longitude", lng);
        fragment.setArguments(bundle);

        return fragment;
    }

    double locationLatitude;
    double locationLongitude;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments is null unless arguments were set, as newInstance does; a missing key reads
        // as 0.0.
        locationLatitude = bundle.getDouble("Latitude");
        locationLongitude = bundle.getDouble("Longitude");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        return inflater.inflate(R.layout.map_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            MapFragment mapFragment = null;
            // The child fragment manager is tried first on API 17 and later; on older devices, or
            // when nothing is found there, the activity's manager is searched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // 子FragmentManagerから取得する
                mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
            }
            if (mapFragment == null) {
                // 見つからない場合はFragmentManagerから取得する
                mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
            }
            // If neither manager finds the fragment, this call throws and the catch below only
            // logs it, leaving the map empty.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                // 地図の準備ができたら onMapReady() コールバック メソッドがトリガされます
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        mMap = googleMap;
                        // カメラの位置を更新
                        LatLng latLng = new LatLng(locationLatitude, locationLongitude);
                        // Zoom 15 at bearing 0, which keeps north up.
                        CameraPosition cameraPos = new CameraPosition.Builder().target(latLng).zoom(15).bearing(0).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                        // マーカーを設置
                        MarkerOptions options = new MarkerOptions();
                        options.position(latLng);
                        mMap.addMarker(options);
                    }
                }
            });
        } catch (Exception exp) {
            // Any exception while setting up the map ends here, is logged, and leaves the fragment
            // without a centred map.
            Log.e("Error:", "StoreMapFragmentで例外発生:" + exp.toString());
        }


    }
}

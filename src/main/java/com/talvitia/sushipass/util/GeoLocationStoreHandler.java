/*
 * Tracks the device location for the parent activity and uses it to decide how
 * StoreSelectionActivity is opened. Coordinates reach Setting in two ways: from onLocationChanged
 * while this is a registered listener, or from the GPS provider's last known fix in saveLocation.
 * launchStoreSelect reads them back and then does one of three things: opens the store list
 * directly, asks the user to visit location settings, or requests fine location permission. Only
 * initLocationListener sets the manager field, so startTracking, saveLocation and pauseTracking do
 * nothing before it runs. The hosting activity must forward its settings result to
 * onGpsSettingActivityResult and must handle the permission result itself.
 */
package com.talvitia.sushipass.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.StoreSelectionActivity;

public class GeoLocationStoreHandler implements LocationListener {
    private static final String TAG = "GeoLocationStoreHandler";
 
    private final Activity parent;
    private LocationManager mLocationManager;
    /**
     * Holds the prompt shown by launchStoreSelect so either button can dismiss it; set back to
     * null once dismissed.
     */
    private AlertDialog alertInside;

    public GeoLocationStoreHandler(Activity activity) {
        parent = activity;
    }

    /**
     * The context is cast to Activity, so any other context type throws ClassCastException at
     * construction.
     */
    public GeoLocationStoreHandler(Context context) {
        this.parent = (Activity) context;

    }

    /**
     * Order matters: the manager must be assigned first because startTracking and saveLocation
     * both return early while it is null.
     */
    public void  initLocationListener()
    {
        // mLocationManagerの初期化
        mLocationManager = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);

        // 位置情報の追跡を開始
        startTracking();

        // 現在の緯度経度を保存
        saveLocation();
    }

 
    // ------------------------------------------------------------
    // Geolocation
 
    @Override
    public void onLocationChanged(Location location)
    {
        //現在の緯度を設定ファイルに保存
        double cLatitude = location.getLatitude();
        // Narrowing to Float keeps about seven significant digits, so coordinates are stored to
        // within a few millionths of a degree. Saved values stay in Setting after this handler is
        // gone.
        Setting.saveCurrentLatitude(parent.getBaseContext(), (new Float(cLatitude)));

        //現在の経度を設定ファイルに保存
        double cLongitude = location.getLongitude();
        Setting.saveCurrentLongitude(parent.getBaseContext(), (new Float(cLongitude)));

        Log.i(TAG, "#onLocationChanged: latitude="+cLatitude+", longitude="+cLongitude);
    }
 
    @Override
    public void onProviderDisabled(String provider)
    {
    }
 
    @Override
    public void onProviderEnabled(String provider)
    {
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    // ------------------------------------------------------------
    // My functions

    /** 位置情報サービスが有効かどうかを返す */
    public boolean isLocationServiceEnabled()
    {
        LocationManager locMgr = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled; the stored coordinates are
        // not consulted.
        return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** 位置情報サービスが有効かつ緯度経度が有効かどうかを返す */
    public boolean isLocationServiceAndLatLongEnabled()
    {
        LocationManager locMgr = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        float cLatitude = Setting.loadCurrentLatitude(parent.getBaseContext());
        float cLongitude = Setting.loadCurrentLongitude(parent.getBaseContext());

        Log.v(TAG, "#isLocationServiceAndLatLongEnabled: gpsEnabled="+gpsEnabled+", networkEnabled="+networkEnabled+", cLatitude="+cLatitude+", cLongitude="+cLongitude);
        // Both coordinates exactly zero counts as no fix. With GPS on and stored 0.0, 0.0 this
        // returns false, while latitude 0.0 with longitude 139.7 returns true.
        return (gpsEnabled || networkEnabled) && (cLatitude != 0 || cLongitude != 0);
    }

    /** このアプリの位置情報を取得する権限が存在するか否かを判定する */
    public boolean checkTheLocationAuthorityOfThisAppli(){

        //端末のGPS機能から位置情報を取得するためのパーミッション権限がある場合
        if( ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Only fine location is checked, so a grant of coarse location alone returns false
            // even though startTracking would accept it.
            return true;
            //端末のGPS機能から位置情報を取得するためのパーミッション権限が無い場合
        }else{
            return false;
        }

    }

    /** 位置情報取得の権限を求める確認ダイアログを表示する */
    public void dispTheConfirmDialogOfLocationAuthorityOfThisAppli(){
        // The answer arrives in the activity's onRequestPermissionsResult under
        // QuarotiaUtil.LOCATE_APPLI_AUTHOR; this class does not handle it.
        ActivityCompat.requestPermissions(parent, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, QuarotiaUtil.LOCATE_APPLI_AUTHOR);
    }


    /**
     * With permission and a stored fix, the store list opens at once. With permission but no fix,
     * a yes/no prompt appears. Without permission, only the system permission request is made and
     * nothing else opens.
     */
    public void launchStoreSelect() {

        if (checkTheLocationAuthorityOfThisAppli()) {
            Log.d("debug","アプリに、位置情報権限許可済み");
            // このアプリに位置情報の使用が許可されていて、位置情報サービスと緯度経度が有効な場合、店舗選択画面を表示
            if( isLocationServiceAndLatLongEnabled() ) {
                launchStoreSelectIntent();
            } else {
                // Lat, Long に値がない場合 alert を表示して、店舗選択画面呼び出しか位置情報設定を選択させる
                View.OnClickListener posBtnListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The field is read at click time, after the assignment below, and
                            // cleared so that a later prompt starts fresh.
                            if (null != alertInside) {
                                alertInside.dismiss();
                                alertInside = null;
                            }
                            moveToGeolocationSetting();

                        }
                    };
                View.OnClickListener negBtnListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != alertInside) {
                                alertInside.dismiss();
                                alertInside = null;
                            }
                            launchStoreSelectIntent();
                        }
                    };

                // The positive listener, labelled yes, leads to location settings; the negative
                // one, labelled no, opens the store list with whatever coordinates are stored.
                this.alertInside = QuarotiaUtil.builderCenteredDialogReturnObject(parent,
                        parent.getResources().getString(R.string.waring_ask_to_use_geolocation),
                        parent.getResources().getString(R.string.warning_title),
                        posBtnListener,
                        negBtnListener,
                        parent.getString(R.string.application_general_yes),
                        parent.getString(R.string.application_general_no));
            }
        } else {
           // このアプリにGEOLOCATION 使用が不許可の場合、GEOLOCATION 許可ダイアログを表示する
           dispTheConfirmDialogOfLocationAuthorityOfThisAppli();
        }
    }

    public void launchStoreSelectIntent() {
        Intent storeSelectionIntent = new Intent(parent, StoreSelectionActivity.class);
        // 現在の緯度・軽度を Intent にセット
        storeSelectionIntent.putExtra("LATITUDE", Setting.loadCurrentLatitude(parent.getBaseContext()));
        // Extras are looked up by key, so the receiving screen must use these exact spellings;
        // both values are floats from Setting. Request code 1 marks this launch in the parent's
        // onActivityResult.
        storeSelectionIntent.putExtra("LONGTITUDE", Setting.loadCurrentLongitude(parent.getBaseContext()));
        parent.startActivityForResult(storeSelectionIntent, 1);
    }

    /** 端末の位置情報設定画面へ移動する */
    private void moveToGeolocationSetting(){
        // 位置情報設定画面への遷移アクションを指定
        try{
            // A device without this settings screen throws ActivityNotFoundException, which is
            // caught, so the prompt closes and nothing opens.
            parent.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), QuarotiaUtil.GPS_SETTING_REQUEST);
        }catch (ActivityNotFoundException e){
            // この端末の設定アプリにGPS設定画面が無い場合は何もしない
        }
    }

    /**
     * resultCode and data are ignored. Any return with this request code restarts tracking and
     * rereads the last GPS fix, which only has an effect if initLocationListener ran before.
     */
    public void onGpsSettingActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QuarotiaUtil.GPS_SETTING_REQUEST) {

            // GPS 設定から戻ってきた場合、位置情報の追跡を開始
            startTracking();

            // 現在の緯度経度を保存
            saveLocation();

        }

    }

    /** 位置情報の追跡を停止する */
    public void pauseTracking()
    {
        if( mLocationManager != null ) {
            // Unregisters this listener, so onLocationChanged stops writing coordinates until
            // startTracking runs again.
            mLocationManager.removeUpdates(this);
        }

    }

    /** 位置情報の追跡を開始する */
    public void startTracking()
    {
        // mLocationManagerが有効の場合
        if ( mLocationManager != null)
        {
            // 精度・電力条件の取得
            Criteria criteria = new Criteria();
            // Medium accuracy and low power pick the provider. With enabledOnly true,
            // getBestProvider returns null when no matching provider is enabled, and tracking is
            // skipped.
            criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // provider を取得
            String bestProvider = mLocationManager.getBestProvider(criteria, true);
            if(bestProvider == null) return;

            // permission チェック
            if ( ActivityCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Either fine or coarse permission is enough. With neither, this returns before
                // requesting updates, which would otherwise throw SecurityException. Updates use
                // zero minimum time and distance, so each fix the provider reports is written.
                return;
            }

            // 位置情報の追跡を開始
            mLocationManager.requestLocationUpdates(bestProvider, 0, 0, this);
        }
    }

    /** 直前の GPS 位置情報から現在の緯度経度を設定ファイルに保存する */
    private void saveLocation() {

        // mLocationManager が null、または位置情報サービスが無効の場合
        if ( mLocationManager == null || ! isLocationServiceEnabled()) {
            // Skipped when both providers are off, which leaves earlier stored coordinates in
            // place.
            return;
        }

        Location lastLocation = null;
        try {
            // 直前の location 情報を取得
            lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.e(getClass().getName(), "error " + e.getMessage()  + "\n" + e.getStackTrace().toString());
            // A missing permission leaves lastLocation null, so the stored values stay unchanged.
            e.printStackTrace();
        }
        // Only the GPS provider's last fix is read, so a device whose only fix came from the
        // network provider keeps its old stored values.
        if (lastLocation != null) {
            //現在の緯度を設定ファイルに保存
            double cLatitude = lastLocation.getLatitude();
            Setting.saveCurrentLatitude(parent.getBaseContext(), (new Float(cLatitude)));

            //現在の経度を設定ファイルに保存
            double cLongitude = lastLocation.getLongitude();
            Setting.saveCurrentLongitude(parent.getBaseContext(), (new Float(cLongitude)));

            Log.i(TAG, "#saveLocation: latitude="+cLatitude+", longitude="+cLongitude);

        } else {
            Log.v(TAG, "#saveLocation: lastLocation == null");
        }
    }

}

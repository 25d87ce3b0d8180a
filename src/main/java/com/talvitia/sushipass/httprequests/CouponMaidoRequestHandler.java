/*
 * Shows the user's active-coupon count as a numbered badge image. requestCouponCount runs only
 * when a user is stored; it posts the stored credentials, as JSON inside a "data" form field, to
 * the coupon count endpoint. processFinish maps x_active_coupon_count from the user_master object
 * to a drawable. The badge view must be set through setCouponRequestHandler before the response
 * arrives.
 */
package com.talvitia.sushipass.httprequests;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CouponMaidoRequestHandler implements AsyncResponse{

    private GeneralActivity parent;
    private ImageView badges;
    /**
     * Holds the most recent request; each call to requestCouponCount replaces it.
     */
    private AsyncHttpRequest task = null;


    public CouponMaidoRequestHandler(GeneralActivity parent) {
        super();
        this.parent = parent;
    }

    public void setCouponRequestHandler(ImageView badges){
        this.badges = badges;
    }

    /**
     * Any exception, including bad JSON or an unset badge view, is swallowed and leaves the badge
     * as it was. A response without user_master also changes nothing.
     */
    public void processFinish(String output) {

        Log.d("CouponMaidoHandler",output);

        try {
            JSONObject jobj = new JSONObject(output);
            Integer iCount = 0;
            if(jobj.has("user_master")){
                JSONObject juserInfo = new JSONObject(jobj.get("user_master").toString());
                iCount = juserInfo.getInt("x_active_coupon_count");

                if(iCount == 0){
                    badges.setImageDrawable(null);
                }else{
                    int resId = 0;
                    // Counts above 20 share one drawable. Counts 1 to 20 are looked up by name, so
                    // 7 resolves to red_number_7.
                    if(iCount > 20){
                        resId = R.drawable.red_number_20_plus;

                    }else{
                        resId = parent.getResources().getIdentifier("red_number_" + iCount, "drawable", parent.getPackageName());
                    }
                    Drawable dImageAux = parent.getResources().getDrawable(resId);
                    badges.setImageDrawable(dImageAux);
                }
            }
        } catch (Exception e) {
        }
    }

    public void requestCouponCount() {

        if (!QuarotiaUtil.hasStoredUser(parent)) {
            return;
        }


        try {
            String jsonParam = "{\"user_master\":{\"x_email\":" + JSONObject.quote(Setting.loadUserId(parent)) + ",\"x_password\":" + JSONObject.quote(Setting.loadPassword(parent)) + "}}";

            List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
            nvp.add(new BasicNameValuePair("data", jsonParam));

            task = new AsyncHttpRequest(parent, nvp);
            task.delegate = this;

            String url = QuarotiaUtil.getMaidoApiURL() + "/coupon/count";

            task.owner = parent;
            task.execute(url, "post");

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }
    }


}

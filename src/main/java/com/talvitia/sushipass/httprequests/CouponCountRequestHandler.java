/*
 * Fills a top-page message view with a line built from the signed-in user's coupon data.
 * requestCouponCount first checks for a stored user. Without one, it shows the login prompt and
 * hides the two level texts. Otherwise it posts the stored email and password as JSON to the
 * coupon userinfo endpoint, with this object as the delegate. processFinish then parses the reply:
 * if there are coupons it shows the earliest coupon end date, and if there are none it picks a
 * message by accumulated points. setTopPageMaido must be called before a request for a registered
 * user, because that path reads and writes the view without a null check.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponCountRequestHandler implements AsyncResponse{

    private Activity parent;
    /**
     * Target view for every message, set through setTopPageMaido. It may be null, but only the
     * unregistered branch of requestCouponCount checks for that.
     */
    private TextView maidoTopPage;



    public CouponCountRequestHandler(Activity parent) {
        super();
        this.parent = parent;
    }

    public void setTopPageMaido(TextView maidoTpPage){
        this.maidoTopPage = maidoTpPage;
    }

    public void requestCouponCount() {

        // first check if a user is registered
        if (!QuarotiaUtil.hasStoredUser(parent)) {
            // unregistered users get the login prompt and the level texts are hidden
            if(maidoTopPage != null){
                Log.d("thiscouponisrequested","maidonotnull");
                maidoTopPage.setText(parent.getString(R.string.application_messge_maido_interface_need_login));
                // Both level texts are looked up on the parent activity each time, so they must
                // exist in its current layout or setVisibility fails.
                TextView maidoLeveDate = (TextView)parent.findViewById(R.id.maido_bar_text_left_date);
                TextView maidoLeveLast = (TextView)parent.findViewById(R.id.maido_bar_text_left_last);
                maidoLeveDate.setVisibility(View.GONE);
                maidoLeveLast.setVisibility(View.GONE);
            }else{
                TextView maidoLeveDate = (TextView)parent.findViewById(R.id.maido_bar_text_left_date);
                TextView maidoLeveLast = (TextView)parent.findViewById(R.id.maido_bar_text_left_last);
                maidoLeveDate.setVisibility(View.GONE);
                maidoLeveLast.setVisibility(View.GONE);
                Log.d("thiscouponisrequested","maidoisnull");
                Log.e("null maido top page","error");
            }
            return;
        }
        else{
            Log.d("thiscouponisrequested","true");
            // Replaces a leftover login prompt with the level-0 message, resolved by resource name
            // at runtime. Any other text already shown stays until the response arrives.
            if(maidoTopPage.getText().equals(parent.getString(R.string.application_messge_maido_interface_need_login))){
                int resId = parent.getResources().getIdentifier("text_maido_top_page_0", "string", parent.getPackageName());
                maidoTopPage.setText(resId);
            }
            try {

                // Builds the request body by hand; JSONObject.quote adds the surrounding quotes
                // and escapes each value. Setting's loaders declare checked exceptions, and if one
                // throws, the outer catch logs it and no request is sent.
                String param = "{\"user_master\":{\"x_email\":" + JSONObject.quote(Setting.loadUserId(parent)) + ",\"x_password\":" + JSONObject.quote(Setting.loadPassword(parent)) + "}}";

                JSONObject output = new JSONObject();
                JSONObject children = new JSONObject();

                try{
                    //userid
                    children.put("x_email",Setting.loadUserId(parent));
                    //password
                    children.put("x_password",Setting.loadPassword(parent));
                }catch(Exception x){

                }

                try{
                    output.put("user_master",children);
                }catch(Exception x){

                }

                // The JSON text goes to AsyncHttpRequest as is, whereas CouponMaidoRequestHandler
                // wraps the same body in a "data" form field.
                AsyncHttpRequest jsonTask = new AsyncHttpRequest(parent, param);
                jsonTask.delegate = this;

                String url = QuarotiaUtil.getMaidoApiURL() + "/coupon/userinfo";
                Log.e("url e",url);
                jsonTask.owner = parent;
                jsonTask.execute(url, "post");

            } catch (Exception e) {
                Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            }
        }

    }

    @Override
    public void processFinish(String output) {
        Log.d("outputcoupouncount ", output);

        Log.d("thiscouponisrequested", output);

        TextView maidoLeveDate = (TextView) parent.findViewById(R.id.maido_bar_text_left_date);
        TextView maidoLeveLast = (TextView) parent.findViewById(R.id.maido_bar_text_left_last);

        // Both level texts are hidden for every response, success or failure, before the message
        // is chosen.
        maidoLeveDate.setVisibility(View.GONE);
        maidoLeveLast.setVisibility(View.GONE);

        try {
            JSONObject jobj = new JSONObject(output);
            String expiryDateTime = "";

            if(jobj.has("user_info")){
                // Re-parses user_info from its string form. A missing accumulation_point or coupon
                // key throws JSONException and lands in the catch at the end.
                JSONObject juserInfo = new JSONObject(jobj.get("user_info").toString());
                Integer point = juserInfo.getInt("accumulation_point");
                Log.e("finishComplete",point+"");
                JSONArray arrCoupon = juserInfo.getJSONArray("coupon");
                if(arrCoupon.length() > 0){
                    Log.e("arrCouponTest",arrCoupon.length()+"");
                    expiryDateTime = arrCoupon.getJSONObject(0).getString("end_datetime");

                    // SimpleDateFormat uses the device's default time zone. If the first
                    // end_datetime fails to parse, convertedDate keeps the current time as its
                    // starting value.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date convertedDate = new Date();
                    try {
                        convertedDate = format.parse(expiryDateTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // find the earliest coupon expiry
                    for(int i = 0; i<arrCoupon.length(); i++){

                        // Scans every coupon, index 0 included, and keeps the earliest parsed end
                        // date. For end dates on the 20th and the 10th of one month, the 10th
                        // wins. An entry that fails to parse compares as the current time.
                        expiryDateTime = arrCoupon.getJSONObject(i).getString("end_datetime");

                        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date convertedDate1 = new Date();
                        try {
                            convertedDate1 = format1.parse(expiryDateTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if(convertedDate1.before(convertedDate)){
                            convertedDate = convertedDate1;
                        }

                    }

                    expiryDateTime = convertedDate.toString();

                    Log.d("thiscouponisrequested",expiryDateTime);

                    // The string resource receives year, month and day as format arguments. "M"
                    // gives the month without padding and "dd" a two-digit day, so the ninth of a
                    // month gives "09". Html.fromHtml renders any markup in the resource.
                    maidoTopPage.setText(Html.fromHtml(parent.getString(R.string.maido_there_is_a_privilege_in,
                            DateFormat.format("yyyy", convertedDate), DateFormat.format("M",convertedDate), DateFormat.format("dd", convertedDate))));

                }else{

                    // No coupons, so the message is picked by points. 13–17, 25–29 and 37–41 each
                    // share one resource per band, 48 and above share another, and any other value
                    // maps to its own name. For example, 15 gives text_maido_top_page_13_17 and 20
                    // gives text_maido_top_page_20. getIdentifier returns 0 when no resource has
                    // the name.
                    int resId = 0;

                    if(point >= 13 && point <=17){
                        resId = parent.getResources().getIdentifier("text_maido_top_page_13_17", "string", parent.getPackageName());
                    }
                    else if(point >= 25 && point <=29){
                        resId = parent.getResources().getIdentifier("text_maido_top_page_25_29", "string", parent.getPackageName());
                    }
                    else if(point >= 37 && point <=41){
                        resId = parent.getResources().getIdentifier("text_maido_top_page_37_41", "string", parent.getPackageName());
                    }
                    else if(point >= 48){
                        resId = parent.getResources().getIdentifier("text_maido_top_page_48", "string", parent.getPackageName());
                    }
                    else{
                        resId = parent.getResources().getIdentifier("text_maido_top_page_"+point, "string", parent.getPackageName());
                    }

                    Log.e("arrCouponTest", parent.getResources().getString(resId));
                    maidoTopPage.setText(parent.getResources().getString(resId));
                }
            }
            else{
                Log.e("arrCouponTest", "err");
                // With no user_info in the response, only a leftover login prompt is swapped for
                // the level-0 text; any other text stays.
                if(maidoTopPage.getText().equals(parent.getString(R.string.application_messge_maido_interface_need_login))){
                    int resId = parent.getResources().getIdentifier("text_maido_top_page_0", "string", parent.getPackageName());
                    maidoTopPage.setText(resId);
                }
            }

        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            // A parse failure gets the same handling as a missing user_info: only a leftover login
            // prompt is replaced.
            if(maidoTopPage.getText().equals(parent.getString(R.string.application_messge_maido_interface_need_login))){
                int resId = parent.getResources().getIdentifier("text_maido_top_page_0", "string", parent.getPackageName());
                maidoTopPage.setText(resId);
            }
        }

    }

}

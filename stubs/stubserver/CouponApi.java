// Stand-in for the maido coupon API (part of the stub server): a member's points and coupons
// (user info) and the number of coupons still valid (count), for the member's email and password.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CouponApi {
    private final Ticketing ticketing;

    private CouponApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        CouponApi api = new CouponApi(ticketing);
        // user info takes the JSON as the body, count as the form field "data"
        stub.handle(Ticketing.MAIDO + "/coupon/userinfo", exchange -> {
            try {
                api.userInfo(exchange, StubServer.body(exchange));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        stub.handle(Ticketing.MAIDO + "/coupon/count", exchange -> {
            try {
                api.count(exchange, StubServer.params(StubServer.body(exchange)).get("data"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void userInfo(HttpExchange exchange, String body) throws IOException, JSONException {
        Ticketing.Account member = member(exchange, body);
        if (member == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray coupons = new JSONArray();
        for (Ticketing.Coupon coupon : member.coupons) {
            if (coupon.end.after(new Date())) {
                coupons.put(new JSONObject().put("name", coupon.name).put("end_datetime", format.format(coupon.end)));
            }
        }
        JSONObject info = new JSONObject().put("accumulation_point", member.points).put("coupon", coupons);
        StubServer.respond(exchange, 200, new JSONObject().put("user_info", info).toString());
    }

    private void count(HttpExchange exchange, String data) throws IOException, JSONException {
        Ticketing.Account member = member(exchange, data);
        if (member == null) {
            return;
        }
        int valid = 0;
        for (Ticketing.Coupon coupon : member.coupons) {
            if (coupon.end.after(new Date())) {
                valid++;
            }
        }
        JSONObject count = new JSONObject().put("x_active_coupon_count", valid);
        StubServer.respond(exchange, 200, new JSONObject().put("user_master", count).toString());
    }

    /** The member of {"user_master": {"x_email", "x_password"}}; otherwise answers 400 or 401. */
    private Ticketing.Account member(HttpExchange exchange, String json) throws IOException {
        try {
            JSONObject login = new JSONObject(json).getJSONObject("user_master");
            Ticketing.Account member = ticketing.account(login.getString("x_email"), login.getString("x_password"));
            if (member == null) {
                StubServer.respond(exchange, 401, Ticketing.error("401", "unknown member"));
            }
            return member;
        } catch (JSONException | NullPointerException e) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "user_master missing"));
            return null;
        }
    }
}

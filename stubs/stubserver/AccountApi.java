// Stand-in for the ticketing backend's member accounts (part of the stub server): sign-up (the
// account starts unconfirmed), the logged-in member's details and their change, password change
// and reset request, account removal, and the member's maido page on the coupon API.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountApi {
    private final Ticketing ticketing;

    private AccountApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        AccountApi api = new AccountApi(ticketing);
        stub.handle(Ticketing.BASE + "/remote_auth/accountdetails", api::accountDetails);
        stub.handle(Ticketing.BASE + "/remote/createaccount", api::createAccount);
        stub.handle(Ticketing.BASE + "/remote_auth/updateaccount", api::updateAccount);
        stub.handle(Ticketing.BASE + "/remote_auth/changepwd", api::changePassword);
        stub.handle(Ticketing.BASE + "/remote/requestreset", api::requestReset);
        stub.handle(Ticketing.BASE + "/remote_auth/removeaccount", api::removeAccount);
        stub.handle(Ticketing.MAIDO + "/coupon/mypage", api::myPage);
    }

    private static final String SUCCESS = "{\"status\":\"SUCCESS\"}";

    /** Form email, password, firstname, lastname, dob (yyyyMMdd), postalcode: a new, unconfirmed member. */
    private void createAccount(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "email and password required"));
            return;
        }
        synchronized (ticketing) {
            if (ticketing.accounts.containsKey(email)) {
                StubServer.respond(exchange, 409, Ticketing.error("409", "already registered"));
                return;
            }
            Ticketing.Account account = new Ticketing.Account();
            account.email = email;
            account.password = password;
            account.firstName = form.get("firstname");
            account.lastName = form.get("lastname");
            account.dob = form.get("dob");
            account.postalCode = form.get("postalcode");
            account.customerId = String.format(Locale.US, "C%04d", ticketing.accounts.size() + 1);
            ticketing.accounts.put(email, account);
        }
        StubServer.respond(exchange, 200, SUCCESS);
    }

    /** The member's names, dob and postal code from the form; [newemail] moves the account. */
    private void updateAccount(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String newEmail = form.get("newemail");
        synchronized (ticketing) {
            if (newEmail != null && !newEmail.equals(member.email)) {
                if (ticketing.accounts.containsKey(newEmail)) {
                    StubServer.respond(exchange, 409, Ticketing.error("409", "already registered"));
                    return;
                }
                ticketing.accounts.remove(member.email);
                member.email = newEmail;
                ticketing.accounts.put(newEmail, member);
            }
            member.firstName = form.get("firstname");
            member.lastName = form.get("lastname");
            member.dob = form.get("dob");
            member.postalCode = form.get("postalcode");
        }
        StubServer.respond(exchange, 200, SUCCESS);
    }

    private void changePassword(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        String newPassword = StubServer.params(StubServer.body(exchange)).get("newpassword");
        if (newPassword == null || newPassword.isEmpty()) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "newpassword required"));
            return;
        }
        member.password = newPassword;
        StubServer.respond(exchange, 200, SUCCESS);
    }

    /** A reset mail goes to a known address only. */
    private void requestReset(HttpExchange exchange) throws IOException {
        String email = StubServer.params(StubServer.body(exchange)).get("email");
        synchronized (ticketing) {
            if (email == null || !ticketing.accounts.containsKey(email)) {
                StubServer.respond(exchange, 404, Ticketing.error("404", "unknown email"));
                return;
            }
        }
        StubServer.respond(exchange, 200, SUCCESS);
    }

    private void removeAccount(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        synchronized (ticketing) {
            ticketing.accounts.remove(member.email);
        }
        StubServer.respond(exchange, 200, SUCCESS);
    }

    /** The member's page (web view, HTTP Basic): name, points and the coupons still valid. */
    private void myPage(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(StubServer.html(member.lastName + " " + member.firstName))
                .append("</h1><p>").append(member.points).append(" points</p><ul>");
        for (Ticketing.Coupon coupon : member.coupons) {
            if (coupon.end.after(new Date())) {
                page.append("<li>").append(StubServer.html(coupon.name)).append("</li>");
            }
        }
        StubServer.respond(exchange, 200, page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private void accountDetails(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        try {
            JSONObject details = new JSONObject()
                    .put("email", member.email)
                    .put("firstname_kanji", member.firstName)
                    .put("lastname_kanji", member.lastName)
                    .put("dob", member.dob)
                    .put("postalcode", member.postalCode);
            StubServer.respond(exchange, 200, details.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

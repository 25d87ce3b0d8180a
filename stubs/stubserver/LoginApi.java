// Stand-in for the ticketing backend's member login (part of the stub server): login by email and
// password, and a new confirmation mail for an account whose address is not confirmed yet.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginApi {
    private final Ticketing ticketing;

    private LoginApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        LoginApi api = new LoginApi(ticketing);
        stub.handle(Ticketing.BASE + "/remote/login", api::login);
        stub.handle(Ticketing.BASE + "/remote_auth/requestconfirmation", api::requestConfirmation);
    }

    /** Form email, password: the account's confirmation state and customer id. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        Ticketing.Account account = ticketing.account(form.get("email"), form.get("password"));
        if (account == null) {
            StubServer.respond(exchange, 403, Ticketing.error("E403", "The email address or the password is wrong"));
            return;
        }
        try {
            JSONObject answer = new JSONObject()
                    .put("status", "SUCCESS")
                    .put("confirmed", account.confirmed ? "YES" : "NO")
                    .put("customerid", account.customerId);
            StubServer.respond(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the member (HTTP Basic) the mail that confirms the address, unless it is confirmed. */
    private void requestConfirmation(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        if (member.confirmed) {
            StubServer.respond(exchange, 409, Ticketing.error("E409", "The address is already confirmed"));
            return;
        }
        synchronized (ticketing) {
            ticketing.confirmationMails.add(member.email);
        }
        StubServer.respond(exchange, 200, "{\"status\":\"SUCCESS\"}");
    }
}

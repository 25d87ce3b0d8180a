// Stand-in for the ticketing backend's member accounts (part of the stub server): the logged-in
// member's details (the side menu's "change account").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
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

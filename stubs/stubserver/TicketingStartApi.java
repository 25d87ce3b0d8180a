// Stand-in for the ticketing backend (part of the stub server): the calls the ticketing app makes
// from its top page: the app config and the picture it names, the release status (trial check) and
// the open tickets by device guid, as a guest and as a logged-in member.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import org.json.JSONException;
import org.json.JSONObject;

final class TicketingStartApi {
    private final Ticketing ticketing;

    private TicketingStartApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        TicketingStartApi api = new TicketingStartApi(ticketing);
        stub.handle(Ticketing.BASE + "/info/config", api::config);
        stub.handle(Ticketing.BASE + "/images/", TicketingStartApi::image);
        stub.handle(Ticketing.BASE + "/info/releasestatus", api::releaseStatus);
        stub.handle(Ticketing.BASE + "/remote/opentickets", exchange -> api.openTickets(exchange, false));
        stub.handle(Ticketing.BASE + "/remote_auth/opentickets", exchange -> api.openTickets(exchange, true));
    }

    /** The config; a picture path is given as a URL on this server. */
    private void config(HttpExchange exchange) throws IOException {
        try {
            JSONObject config = new JSONObject(ticketing.config.toString());
            String picture = config.optString("android_mobile_app_version_image_url");
            if (picture.startsWith("/")) {
                config.put("android_mobile_app_version_image_url",
                        "http://" + exchange.getRequestHeaders().getFirst("Host") + picture);
            }
            StubServer.respond(exchange, 200, config.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture of stubserver/images (test resources), as PNG; 404 when there is none. */
    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring((Ticketing.BASE + "/images/").length());
        try (InputStream in = TicketingStartApi.class.getResourceAsStream("/stubserver/images/" + name)) {
            if (in == null) {
                StubServer.respond(exchange, 404, Ticketing.error("404", "no such picture"));
                return;
            }
            StubServer.respond(exchange, 200, in.readAllBytes(), "image/png");
        }
    }

    private void releaseStatus(HttpExchange exchange) throws IOException {
        if (guid(exchange) == null) {
            return;
        }
        StubServer.respond(exchange, 200, "{\"status\":" + JSONObject.quote(ticketing.releaseStatus) + "}");
    }

    private void openTickets(HttpExchange exchange, boolean asMember) throws IOException {
        String guid = guid(exchange);
        if (guid == null) {
            return;
        }
        Ticketing.Account member = null;
        if (asMember && (member = ticketing.member(exchange)) == null) {
            return;
        }
        try {
            StubServer.respond(exchange, 200, ticketing.openTickets(guid, member).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device guid of the query; a request without one is answered 400. */
    private static String guid(HttpExchange exchange) throws IOException {
        String guid = StubServer.query(exchange).get("guid");
        if (guid == null || guid.isEmpty() || guid.equals("null")) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "guid missing"));
            return null;
        }
        return guid;
    }
}

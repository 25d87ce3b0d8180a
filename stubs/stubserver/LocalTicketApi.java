// Stand-in for the ticketing backend (part of the stub server): the calls of the ticketing app's
// paper ticket screens: the store list, the numbers each store's queues are calling, and watching
// a paper ticket (issued at the store's terminal) from the device.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalTicketApi {
    /** How many called numbers a queue shows. */
    private static final int CALLED_SHOWN = 3;
    private final Ticketing ticketing;

    private LocalTicketApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        LocalTicketApi api = new LocalTicketApi(ticketing);
        stub.handle(Ticketing.BASE + "/info/storelist", api::storeList);
        stub.handle(Ticketing.BASE + "/remote/groupqueues", api::groupQueues);
        stub.handle(Ticketing.BASE + "/remote/watchticket", api::watchTicket);
    }

    /** Up to numresults stores, nearest first when the query gives a position. */
    private void storeList(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        if (missing(exchange, query.get("guid"), "guid")) {
            return;
        }
        List<JSONObject> stores = new ArrayList<>(ticketing.stores.values());
        if (query.containsKey("latitude") && query.containsKey("longitude")) {
            double lat = Double.parseDouble(query.get("latitude"));
            double lng = Double.parseDouble(query.get("longitude"));
            stores.sort(Comparator.comparingDouble(s -> Math.hypot(s.optDouble("latitude") - lat,
                    (s.optDouble("longitude") - lng) * Math.cos(Math.toRadians(lat)))));
        }
        int max = query.containsKey("numresults") ? Integer.parseInt(query.get("numresults")) : stores.size();
        StubServer.respond(exchange, 200, new JSONArray(stores.subList(0, Math.min(max, stores.size()))).toString());
    }

    /**
     * The numbers the store called last, latest first: paper tickets (storeQueue), paper and net
     * tickets (mixedQueue), reservations (reservationQueue).
     */
    private void groupQueues(HttpExchange exchange) throws IOException {
        String storeId = StubServer.query(exchange).get("storeid");
        if (!ticketing.stores.containsKey(storeId)) {
            StubServer.respond(exchange, 404, Ticketing.error("404", "no such store"));
            return;
        }
        try {
            JSONObject queues = new JSONObject();
            queues.put("storeQueue", called(storeId, Ticketing.Ticket.LOCAL, null));
            queues.put("mixedQueue", called(storeId, Ticketing.Ticket.LOCAL, Ticketing.Ticket.MOBILE));
            queues.put("reservationQueue", called(storeId, Ticketing.Ticket.RESERVATION, null));
            StubServer.respond(exchange, 200, queues.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray called(String storeId, String kind, String otherKind) {
        JSONArray numbers = new JSONArray();
        synchronized (ticketing) {
            for (int i = ticketing.tickets.size() - 1; i >= 0 && numbers.length() < CALLED_SHOWN; i--) {
                Ticketing.Ticket t = ticketing.tickets.get(i);
                boolean wasCalled = t.status.equals("SEATED") || t.status.equals("MISSED");
                if (t.storeId.equals(storeId) && wasCalled && (t.kind.equals(kind) || t.kind.equals(otherKind))) {
                    numbers.put(t.number);
                }
            }
        }
        return numbers;
    }

    /**
     * PUT form guid, storeid, ticketnum: the store's latest paper ticket of that number is from now
     * on the device's (its open tickets list it); answers the ticket.
     */
    private void watchTicket(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("PUT")) {
            StubServer.respond(exchange, 405, Ticketing.error("405", "PUT only"));
            return;
        }
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String guid = form.get("guid");
        if (missing(exchange, guid, "guid") || missing(exchange, form.get("ticketnum"), "ticketnum")) {
            return;
        }
        Ticketing.Ticket watched = null;
        synchronized (ticketing) {
            for (int i = ticketing.tickets.size() - 1; i >= 0 && watched == null; i--) {
                Ticketing.Ticket t = ticketing.tickets.get(i);
                if (t.kind.equals(Ticketing.Ticket.LOCAL) && t.storeId.equals(form.get("storeid"))
                        && sameNumber(t.number, form.get("ticketnum"))) {
                    watched = t;
                }
            }
            if (watched != null) {
                watched.guid = guid;
            }
        }
        if (watched == null) {
            StubServer.respond(exchange, 404, Ticketing.error("404", "no such ticket at this store"));
            return;
        }
        StubServer.respond(exchange, 200, ticketing.detail(watched).toString());
    }

    /** "7" is ticket "007". */
    private static boolean sameNumber(String number, String typed) {
        try {
            return Integer.parseInt(number) == Integer.parseInt(typed.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Answers 400 when the value is missing. */
    private static boolean missing(HttpExchange exchange, String value, String name) throws IOException {
        if (value == null || value.isEmpty() || value.equals("null")) {
            StubServer.respond(exchange, 400, Ticketing.error("400", name + " missing"));
            return true;
        }
        return false;
    }
}

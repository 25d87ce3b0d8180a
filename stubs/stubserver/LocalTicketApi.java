// Stand-in for the ticketing backend (part of the stub server): watching a paper ticket (issued at
// the store's terminal) from the device. The store list and the queues are StoreApi's and
// NetTicketApi's.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;

final class LocalTicketApi {
    private final Ticketing ticketing;

    private LocalTicketApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        LocalTicketApi api = new LocalTicketApi(ticketing);
        stub.handle(Ticketing.BASE + "/remote/watchticket", api::watchTicket);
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

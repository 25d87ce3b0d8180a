// Stand-in for the ticketing backend's net tickets (part of the stub server): issuing a numbered
// ticket for a party within the store's limits, the numbers each of a store's queues has called,
// and the guest's cancel of the device's ticket.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetTicketApi {
    /** How many called numbers each queue shows. */
    private static final int CALLED_SHOWN = 3;
    private final Ticketing ticketing;

    private NetTicketApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        NetTicketApi api = new NetTicketApi(ticketing);
        stub.handle(Ticketing.BASE + "/remote/newticket", api::newTicket);
        stub.handle(Ticketing.BASE + "/remote/groupqueues", api::groupQueues);
        stub.handle(Ticketing.BASE + "/remote/cancel", api::cancel);
    }

    private void newTicket(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String guid = form.get("guid");
        JSONObject store = ticketing.stores.get(form.get("storeid"));
        String table = form.get("tabletype");
        if (guid == null || guid.isEmpty() || form.get("timestamp") == null || form.get("timestamp").isEmpty()) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "guid or timestamp missing"));
            return;
        }
        if (store == null) {
            StubServer.respond(exchange, 404, Ticketing.error("404", "no such store"));
            return;
        }
        if (!"ONLINE".equals(store.optString("netTicketStatus"))) {
            StubServer.respond(exchange, 400, Ticketing.error("E10", "The store is not taking net tickets now"));
            return;
        }
        if (!"T".equals(table) && !"C".equals(table)) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "tabletype must be T or C"));
            return;
        }
        int adults;
        int children;
        try {
            adults = Integer.parseInt(form.get("adult"));
            children = Integer.parseInt(form.get("child"));
        } catch (NumberFormatException e) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "bad party size"));
            return;
        }
        String seats = table.equals("T") ? "table" : "counter";
        int party = adults + children;
        if (adults < 0 || children < 0 || party < store.optInt(seats + "MinNumberMobile") || party > store.optInt(seats + "MaxNumberMobile")) {
            StubServer.respond(exchange, 400, Ticketing.error("E11", "Party size out of the store's limits"));
            return;
        }
        Ticketing.Ticket ticket = ticketing.newTicket(Ticketing.Ticket.MOBILE, guid, form.get("storeid"));
        ticket.numAdult = adults;
        ticket.numChild = children;
        ticket.tableType = table;
        StubServer.respond(exchange, 200, ticketing.detail(ticket).toString());
    }

    /**
     * The numbers each queue of the store called last, latest first: mixedQueue (net and paper
     * tickets), storeQueue (paper tickets), reservationQueue.
     */
    private void groupQueues(HttpExchange exchange) throws IOException {
        String storeId = StubServer.query(exchange).get("storeid");
        if (!ticketing.stores.containsKey(storeId)) {
            StubServer.respond(exchange, 404, Ticketing.error("404", "no such store"));
            return;
        }
        JSONArray mixed = new JSONArray();
        JSONArray local = new JSONArray();
        JSONArray reservations = new JSONArray();
        synchronized (ticketing) {
            List<Ticketing.Ticket> tickets = ticketing.tickets;
            for (int i = tickets.size() - 1; i >= 0; i--) {
                Ticketing.Ticket t = tickets.get(i);
                boolean called = t.status.equals("MISSED") || t.status.equals("SEATED");
                if (!called || !t.storeId.equals(storeId)) {
                    continue;
                }
                if (t.kind.equals(Ticketing.Ticket.RESERVATION)) {
                    addCalled(reservations, t);
                } else {
                    addCalled(mixed, t);
                    if (t.kind.equals(Ticketing.Ticket.LOCAL)) {
                        addCalled(local, t);
                    }
                }
            }
        }
        try {
            JSONObject queues = new JSONObject().put("storeQueue", local).put("mixedQueue", mixed).put("reservationQueue", reservations);
            StubServer.respond(exchange, 200, queues.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addCalled(JSONArray queue, Ticketing.Ticket ticket) {
        if (queue.length() < CALLED_SHOWN) {
            queue.put(ticket.number);
        }
    }

    /** Cancels the device's open net ticket; it then leaves the device's open tickets. */
    private void cancel(HttpExchange exchange) throws IOException {
        String guid = StubServer.params(StubServer.body(exchange)).get("guid");
        Ticketing.Ticket open = null;
        synchronized (ticketing) {
            for (Ticketing.Ticket t : ticketing.tickets) {
                boolean cancellable = t.status.equals("WAITING") || t.status.equals("MISSED");
                if (t.kind.equals(Ticketing.Ticket.MOBILE) && t.guid.equals(guid) && cancellable) {
                    open = t;
                }
            }
            if (open != null) {
                open.status = "CANCELLED";
                ticketing.cancelledByHolder.add(open);
            }
        }
        if (open == null) {
            StubServer.respond(exchange, 404, Ticketing.error("404", "no open ticket to cancel"));
            return;
        }
        StubServer.respond(exchange, 200, "{\"status\":\"SUCCESS\"}");
    }
}

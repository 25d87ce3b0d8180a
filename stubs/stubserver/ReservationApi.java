// Stand-in for the ticketing backend's reservations (part of the stub server): the time slots a
// store offers a party, a member booking one, and the member cancelling it. The store's group
// queues are NetTicketApi's.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReservationApi {
    /** Reservations are taken for the days from tomorrow on, this many. */
    static final int DAYS = 7;
    /** A day's first and last slot start, in minutes after midnight; the slot length. */
    static final int FIRST_SLOT = 11 * 60;
    static final int LAST_SLOT = 21 * 60 + 45;
    static final int SLOT_MINUTES = 15;

    private final Ticketing ticketing;

    private ReservationApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        ReservationApi api = new ReservationApi(ticketing);
        stub.handle(Ticketing.BASE + "/info/reservationtimeslots", exchange -> api.json(exchange, api::timeSlots));
        stub.handle(Ticketing.BASE + "/remote_auth/newreservation", exchange -> api.json(exchange, api::newReservation));
        stub.handle(Ticketing.BASE + "/remote_auth/cancel", api::cancel);
    }

    private interface JsonHandler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private void json(HttpExchange exchange, JsonHandler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query storeid, numpersons, tabletype: every slot of the days offered, free or FULL. */
    private void timeSlots(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = StubServer.query(exchange);
        JSONObject store = reservableStore(exchange, query.get("storeid"), query.get("tabletype"), query.get("numpersons"));
        if (store == null) {
            return;
        }
        JSONArray slots = new JSONArray();
        for (String date : dates()) {
            for (int minute = FIRST_SLOT; minute <= LAST_SLOT; minute += SLOT_MINUTES) {
                String start = time(minute);
                slots.put(new JSONObject().put("date", date).put("start", start).put("end", time(minute + SLOT_MINUTES))
                        .put("availability", taken(store.getString("id"), date, start, query.get("tabletype")) ? "FULL" : "AVAILABLE"));
            }
        }
        StubServer.respond(exchange, 200, slots.toString());
    }

    /** A member (HTTP Basic) books a free slot: form storeid, adult, child, date, time, tabletype, guid, timestamp. */
    private void newReservation(HttpExchange exchange) throws IOException, JSONException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        int adult = number(form.get("adult"));
        int child = number(form.get("child"));
        String table = form.get("tabletype");
        JSONObject store = reservableStore(exchange, form.get("storeid"), table, String.valueOf(adult + child));
        if (store == null) {
            return;
        }
        String date = form.get("date");
        String start = form.get("time");
        if (form.get("timestamp") == null || form.get("timestamp").isEmpty() || form.get("guid") == null) {
            StubServer.respond(exchange, 400, Ticketing.error("E400", "The request is incomplete"));
            return;
        }
        int minute = start == null || !start.matches("\\d{6}") ? -1
                : Integer.parseInt(start.substring(0, 2)) * 60 + Integer.parseInt(start.substring(2, 4));
        if (!dates().contains(date) || minute < FIRST_SLOT || minute > LAST_SLOT || minute % SLOT_MINUTES != 0) {
            StubServer.respond(exchange, 400, Ticketing.error("E400", "The store takes no reservation at that time"));
            return;
        }
        Ticketing.Ticket ticket;
        synchronized (ticketing) {
            if (taken(store.getString("id"), date, start, table)) {
                ticket = null;
            } else {
                ticket = ticketing.newTicket(Ticketing.Ticket.RESERVATION, form.get("guid"), store.getString("id"));
                ticket.email = member.email;
                ticket.queueDate = date;
                ticket.start = start;
                ticket.end = time(minute + SLOT_MINUTES);
                ticket.numAdult = adult;
                ticket.numChild = child;
                ticket.tableType = table;
            }
        }
        if (ticket == null) {
            StubServer.respond(exchange, 409, Ticketing.error("E409", "The time slot has just been taken"));
            return;
        }
        StubServer.respond(exchange, 200, ticketing.detail(ticket).toString());
    }

    /** The member (HTTP Basic) cancels the reservation made on the device (form guid). */
    private void cancel(HttpExchange exchange) throws IOException {
        Ticketing.Account member = ticketing.member(exchange);
        if (member == null) {
            return;
        }
        String guid = StubServer.params(StubServer.body(exchange)).get("guid");
        Ticketing.Ticket cancelled = null;
        synchronized (ticketing) {
            for (Ticketing.Ticket t : ticketing.tickets) {
                if (t.kind.equals(Ticketing.Ticket.RESERVATION) && t.status.equals("WAITING")
                        && member.email.equals(t.email) && t.guid.equals(guid)) {
                    cancelled = t;
                    t.status = "CANCELLED";
                    ticketing.cancelledByHolder.add(t);
                    break;
                }
            }
        }
        if (cancelled == null) {
            StubServer.respond(exchange, 404, Ticketing.error("E404", "There is no reservation to cancel"));
            return;
        }
        StubServer.respond(exchange, 200, "{\"status\":\"SUCCESS\"}");
    }

    /**
     * The store when it takes reservations for a party of this size at this seat type (T table,
     * C counter); otherwise answers the error and returns null.
     */
    private JSONObject reservableStore(HttpExchange exchange, String storeId, String table, String persons) throws IOException {
        JSONObject store = ticketing.stores.get(storeId);
        if (store == null || !"ON".equals(store.optString("reservationStatus"))) {
            StubServer.respond(exchange, 400, Ticketing.error("E400", "The store takes no reservations"));
            return null;
        }
        String seat = "C".equals(table) ? "counter" : "T".equals(table) ? "table" : null;
        int party = number(persons);
        if (seat == null || party < store.optInt(seat + "MinNumberReservation") || party > store.optInt(seat + "MaxNumberReservation")) {
            StubServer.respond(exchange, 400, Ticketing.error("E400", "The store takes no reservation for that party"));
            return null;
        }
        return store;
    }

    /** True when a reservation still holds this slot of the store for the seat type. */
    private boolean taken(String storeId, String date, String start, String table) {
        synchronized (ticketing) {
            for (Ticketing.Ticket t : ticketing.tickets) {
                if (t.kind.equals(Ticketing.Ticket.RESERVATION) && t.status.equals("WAITING") && t.storeId.equals(storeId)
                        && date.equals(t.queueDate) && start.equals(t.start) && t.tableType.equals(table)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The days reservations are taken for, yyyyMMdd. */
    static List<String> dates() {
        List<String> dates = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < DAYS; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(format.format(day.getTime()));
        }
        return dates;
    }

    private static String time(int minutes) {
        return String.format(Locale.US, "%02d%02d00", minutes / 60, minutes % 60);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

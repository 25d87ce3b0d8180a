// Stand-in for the ticketing backend's data (part of the stub server): the stores, member accounts
// and issued tickets it holds. The ticketing endpoint classes (TicketingStartApi, CouponApi, ...)
// answer from it and change it. Starts from stubserver/ticketing.json (test resources).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Ticketing {
    /** The ticketing API's root on the stub server (QuarotiaUtil.getBaseUrl()). */
    public static final String BASE = "/ticketing";
    /** The coupon API's root (QuarotiaUtil.getMaidoApiURL()); the app keys its timeout on "maido". */
    public static final String MAIDO = "/maido";
    /** Minutes one waiting group adds to a ticket's wait. */
    public static final int MINUTES_PER_GROUP = 5;

    /** "RELEASE" once the app is released; until then the app shows its trial notice. */
    public String releaseStatus;
    public final JSONObject config;
    /** Stores by id, as the store list describes them. */
    public final Map<String, JSONObject> stores = new LinkedHashMap<>();
    /** Member accounts by email. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every ticket issued, in order: net tickets, reservations and registered paper tickets. */
    public final List<Ticket> tickets = new ArrayList<>();

    public static final class Account {
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String dob;
        public String postalCode;
        public String customerId;
        public boolean confirmed;
        public int points;
        public final List<Coupon> coupons = new ArrayList<>();
    }

    public static final class Coupon {
        public final String name;
        public final Date end;

        public Coupon(String name, Date end) {
            this.name = name;
            this.end = end;
        }
    }

    public static final class Ticket {
        public static final String MOBILE = "MOBILE";
        public static final String RESERVATION = "RESERVATION";
        public static final String LOCAL = "LOCAL";

        public long ticketId;
        /** MOBILE (net ticket), RESERVATION or LOCAL (paper ticket registered in the app). */
        public String kind;
        /** The device the ticket was taken on. */
        public String guid;
        /** The member who reserved (reservations). */
        public String email;
        public String storeId;
        public String number;
        public String queueDate;
        public String queueTime;
        /** Reserved time slot, HHmm (reservations). */
        public String start;
        public String end;
        public int numAdult;
        public int numChild;
        public String tableType = "T";
        /** WAITING, MISSED (called, not there), CANCELLED or SEATED. */
        public String status = "WAITING";
        public boolean checkedIn;
    }

    private Ticketing(JSONObject data) throws JSONException {
        releaseStatus = data.getString("releaseStatus");
        config = data.getJSONObject("config");
        JSONArray storeList = data.getJSONArray("stores");
        for (int i = 0; i < storeList.length(); i++) {
            JSONObject store = storeList.getJSONObject(i);
            stores.put(store.getString("id"), store);
        }
        JSONArray accountList = data.getJSONArray("accounts");
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject a = accountList.getJSONObject(i);
            Account account = new Account();
            account.email = a.getString("email");
            account.password = a.getString("password");
            account.firstName = a.getString("firstname");
            account.lastName = a.getString("lastname");
            account.dob = a.getString("dob");
            account.postalCode = a.getString("postalcode");
            account.confirmed = a.getBoolean("confirmed");
            account.customerId = a.getString("customerid");
            account.points = a.getInt("points");
            JSONArray coupons = a.getJSONArray("coupons");
            for (int c = 0; c < coupons.length(); c++) {
                JSONObject coupon = coupons.getJSONObject(c);
                long valid = TimeUnit.DAYS.toMillis(coupon.getInt("validDays"));
                account.coupons.add(new Coupon(coupon.getString("name"), new Date(System.currentTimeMillis() + valid)));
            }
            accounts.put(account.email, account);
        }
    }

    public static Ticketing load() throws IOException {
        try (InputStream in = Ticketing.class.getResourceAsStream("/stubserver/ticketing.json")) {
            return new Ticketing(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A new ticket of the kind at the store, numbered after the store's tickets of today. */
    public synchronized Ticket newTicket(String kind, String guid, String storeId) {
        Date now = new Date();
        Ticket ticket = new Ticket();
        ticket.ticketId = tickets.size() + 1;
        ticket.kind = kind;
        ticket.guid = guid;
        ticket.storeId = storeId;
        ticket.queueDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        ticket.queueTime = new SimpleDateFormat("HHmmss", Locale.US).format(now);
        int number = 1;
        for (Ticket t : tickets) {
            if (t.storeId.equals(storeId) && t.queueDate.equals(ticket.queueDate)) {
                number++;
            }
        }
        ticket.number = String.format(Locale.US, "%03d", number);
        tickets.add(ticket);
        return ticket;
    }

    /** Waiting tickets issued before this one at its store. */
    public synchronized int groupsAhead(Ticket ticket) {
        int ahead = 0;
        for (Ticket t : tickets) {
            if (t == ticket) {
                break;
            }
            if (t.storeId.equals(ticket.storeId) && t.status.equals("WAITING") && !t.kind.equals(Ticket.RESERVATION)) {
                ahead++;
            }
        }
        return ahead;
    }

    /** The ticket as the app reads it (TICKET_DETAIL, ISSUED_TICKET). */
    public JSONObject detail(Ticket ticket) {
        JSONObject json = new JSONObject();
        try {
            int ahead = groupsAhead(ticket);
            json.put("ticketId", ticket.ticketId);
            json.put("storeId", ticket.storeId);
            json.put("number", ticket.number);
            json.put("queueDate", ticket.queueDate);
            json.put("queueTime", ticket.queueTime);
            if (ticket.start != null) {
                json.put("start", ticket.start);
                json.put("end", ticket.end);
            }
            json.put("numAdult", ticket.numAdult);
            json.put("numChild", ticket.numChild);
            json.put("tableType", ticket.tableType);
            json.put("status", ticket.status);
            json.put("checkedIn", ticket.checkedIn);
            json.put("waitingGroup", ahead);
            json.put("wait", ahead * MINUTES_PER_GROUP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * The tickets taken on the device (guid) and, for a member, the member's reservations, each
     * with its store: {TICKETS, RESERVATIONS, LOCALTICKETS} of {TICKET_DETAIL, STORE_INFO}.
     */
    public synchronized JSONObject openTickets(String guid, Account member) throws JSONException {
        JSONArray net = new JSONArray();
        JSONArray reservations = new JSONArray();
        JSONArray local = new JSONArray();
        for (Ticket t : tickets) {
            boolean mine = t.guid.equals(guid) || (member != null && member.email.equals(t.email));
            if (!mine || cancelledByHolder.contains(t)) {
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("TICKET_DETAIL", detail(t));
            entry.put("STORE_INFO", stores.get(t.storeId));
            (t.kind.equals(Ticket.MOBILE) ? net : t.kind.equals(Ticket.RESERVATION) ? reservations : local).put(entry);
        }
        JSONObject open = new JSONObject();
        open.put("TICKETS", net);
        open.put("RESERVATIONS", reservations);
        open.put("LOCALTICKETS", local);
        return open;
    }

    /** The account with this email and password, or null. */
    public synchronized Account account(String email, String password) {
        Account account = accounts.get(email);
        return account != null && account.password.equals(password) ? account : null;
    }

    /**
     * The member of an HTTP Basic login (the app's /remote_auth requests). Without a valid one this
     * answers 401 with a Basic challenge, on which the app's HTTP client sends the stored login,
     * and returns null.
     */
    public Account member(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String login = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            int colon = login.indexOf(':');
            Account account = colon < 0 ? null : account(login.substring(0, colon), login.substring(colon + 1));
            if (account != null) {
                return account;
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ticketing\"");
        StubServer.respond(exchange, 401, error("401", "login required"));
        return null;
    }

    /** The error body the app shows: {code, message}. */
    public static String error(String code, String message) {
        return "{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    /** Tickets their holder cancelled: closed, so they leave the holder's open tickets. */
    public final Set<Ticket> cancelledByHolder = new HashSet<>();

    /** Addresses a confirmation mail was sent to, oldest first. */
    public final List<String> confirmationMails = new ArrayList<>();
}

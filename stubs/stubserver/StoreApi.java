// Stand-in for the ticketing backend's store list (part of the stub server): the stores nearest a
// position, each with its distance in km, or all stores in the server's order (distance 0) when
// the app sends no position.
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

final class StoreApi {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private final Ticketing ticketing;

    private StoreApi(Ticketing ticketing) {
        this.ticketing = ticketing;
    }

    static void register(StubServer stub, Ticketing ticketing) {
        stub.handle(Ticketing.BASE + "/info/storelist", new StoreApi(ticketing)::storeList);
    }

    private void storeList(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String guid = query.get("guid");
        if (guid == null || guid.isEmpty() || guid.equals("null")) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "guid missing"));
            return;
        }
        boolean located = query.containsKey("latitude") && query.containsKey("longitude");
        int limit;
        try {
            limit = query.containsKey("numresults") ? Integer.parseInt(query.get("numresults")) : Integer.MAX_VALUE;
            List<JSONObject> stores = new ArrayList<>();
            for (JSONObject store : ticketing.stores.values()) {
                JSONObject row = new JSONObject(store.toString());
                row.put("distance", located ? distanceKm(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")), store.getDouble("latitude"), store.getDouble("longitude")) : 0);
                stores.add(row);
            }
            stores.sort(Comparator.comparingDouble(s -> s.optDouble("distance")));
            JSONArray list = new JSONArray();
            for (int i = 0; i < stores.size() && i < limit; i++) {
                list.put(stores.get(i));
            }
            StubServer.respond(exchange, 200, list.toString());
        } catch (NumberFormatException e) {
            StubServer.respond(exchange, 400, Ticketing.error("400", "bad number: " + e.getMessage()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}

// The push/geo SDK's server API for the stub server: app authentication (/api/appauth) and user info
// (/api/userinfo). It knows one app (package, app key, Firebase project, resource settings) and
// records each device that authenticates; the answers are made from that and from the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

final class SdkApi {
    private record App(String key, String name, String senderId, String projectId, String appId, String apiKey,
                       int geoMesh, int beaconMesh) {}

    private static final class Device {
        final long firstAuth;
        long lastAuth;
        int authCount;

        Device(long firstAuth) {
            this.firstAuth = firstAuth;
        }
    }

    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final long resourcesUpdated = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    private SdkApi() {
        apps.put("hk.co.akindo_quarotia.sushiroapp", new App("ppsdk3-app-auth-key", "Quarotia", "240000000001",
                "ppsdk3-quarotia", "1:240000000001:android:0a1b2c3d4e5f", "ppsdk3-api-key", 3, 2));
    }

    static void register(StubServer server) {
        SdkApi api = new SdkApi();
        server.handle("/api/appauth", api::appAuth);
        server.handle("/api/userinfo", api::userInfo);
    }

    /** The app named by package_name, if the Authorization header carries its key. */
    private App authorized(HttpExchange exchange, String scheme, String packageName) {
        App app = packageName == null ? null : apps.get(packageName);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return app != null && (scheme + " " + app.key()).equals(auth) ? app : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void appAuth(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        String packageName = form.get("package_name");
        String uuid = form.get("uuid");
        if (!"POST".equals(exchange.getRequestMethod()) || packageName == null || uuid == null || uuid.isEmpty()) {
            StubServer.respond(exchange, 400, "{\"code\":\"400\",\"message\":\"package_name and uuid are required\"}");
            return;
        }
        App app = authorized(exchange, "PP3API-APPAUTH", packageName);
        if (app == null) {
            StubServer.respond(exchange, 401, "{\"code\":\"401\",\"message\":\"unknown app or key\"}");
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (devices) {
            Device device = devices.computeIfAbsent(packageName + "/" + uuid, k -> new Device(now));
            device.lastAuth = now;
            device.authCount++;
        }
        long t = resourcesUpdated;
        StubServer.respond(exchange, 200, "{\"credential\":{\"access_key_id\":\"ASIA" + hex(8).toUpperCase(Locale.ROOT)
                + "\",\"secret_access_key\":\"" + hex(20) + "\",\"session_token\":\"" + hex(32)
                + "\",\"expiration\":" + (now + 3600_000L) + "},"
                + "\"app_resource_update_time\":{\"remoteconfig\":" + t + ",\"geo\":" + t + ",\"beacon\":" + t
                + ",\"wifi\":" + t + ",\"notice\":" + t + "},"
                + "\"app_config\":{\"geo_resource_mesh\":" + app.geoMesh() + ",\"beacon_resource_mesh\":" + app.beaconMesh() + "},"
                + "\"firebase\":{\"application_id\":\"" + app.appId() + "\",\"project_id\":\"" + app.projectId()
                + "\",\"sdk_api_key\":\"" + app.apiKey() + "\",\"sender_id\":\"" + app.senderId() + "\"}}");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String packageName = query.get("package_name");
        App app = authorized(exchange, "PP3API-USERINFO", packageName);
        if (app == null) {
            StubServer.respond(exchange, 401, "{\"code\":\"401\",\"message\":\"unknown app or key\"}");
            return;
        }
        String uuid = query.getOrDefault("uuid", "");
        Device device;
        synchronized (devices) {
            device = devices.get(packageName + "/" + uuid);
        }
        if (device == null) {
            StubServer.respond(exchange, 404, "{\"code\":\"404\",\"message\":\"no such device\"}");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
        String[][] items = {
                {"端末ID", uuid},
                {"アプリ", app.name()},
                {"初回認証日時", format.format(new Date(device.firstAuth))},
                {"最終認証日時", format.format(new Date(device.lastAuth))},
                {"認証回数", String.valueOf(device.authCount)},
        };
        StringBuilder out = new StringBuilder();
        if ("html".equals(query.get("format"))) {
            out.append("<html><body><h1>ご利用者情報</h1><table>");
            for (String[] item : items) {
                out.append("<tr><th>").append(StubServer.html(item[0])).append("</th><td>").append(StubServer.html(item[1])).append("</td></tr>");
            }
            StubServer.respond(exchange, 200, out.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        out.append("{\"items\":[");
        for (int i = 0; i < items.length; i++) {
            out.append(i == 0 ? "" : ",").append("{\"label\":\"").append(json(items[i][0]))
                    .append("\",\"value\":\"").append(json(items[i][1])).append("\"}");
        }
        StubServer.respond(exchange, 200, out.append("]}").toString());
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

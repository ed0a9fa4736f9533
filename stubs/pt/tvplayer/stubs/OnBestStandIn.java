// Stands in for the product's own sign-in and licence services: the primary account servers (player_api.php,
// get.php) and the remote panel (device.php, read_message.php). It refuses on principle: every account is
// expired, every device is not registered and has no messages; no data, setting or date changes that.
package pt.tvplayer.stubs;

import java.util.List;
import java.util.Map;

public final class OnBestStandIn extends StandIn {
    private OnBestStandIn() {}

    public static OnBestStandIn start(int port) throws java.io.IOException {
        OnBestStandIn s = new OnBestStandIn();
        s.listen(port);
        return s;
    }

    /** The remote panel's device lookup (GET ?device_id=8 digits). */
    public String deviceUrl() { return baseUrl() + "/painel2/api/device.php"; }

    /** The remote panel's "message read" call (POST device_id, message_id). */
    public String messageUrl() { return baseUrl() + "/painel2/api/read_message.php"; }

    @Override
    protected Reply handle(String path, Map<String, String> q) {
        if (path.equals("/player_api.php")) {
            String user = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
            if (user.isBlank() || pass.isBlank()) return json(map("user_info", map("auth", 0)));
            return json(map("user_info", map("username", user, "password", pass, "message", "Conta expirada", "auth", 1,
                            "status", "Expired", "exp_date", String.valueOf(System.currentTimeMillis() / 1000 - 86400),
                            "is_trial", "0", "active_cons", "0", "max_connections", "1"),
                    "server_info", map("url", "127.0.0.1", "port", String.valueOf(port()), "server_protocol", "http", "timezone", "Europe/Lisbon")));
        }
        if (path.endsWith("/device.php")) {
            String device = q.getOrDefault("device_id", "");
            if (!device.matches("\\d{8}")) return json(400, map("message", "Código de dispositivo inválido"));
            return json(map("registered", false, "active", false, "message", "Dispositivo não registado",
                    "playlists", List.of(), "unread_messages", List.of()));
        }
        if (path.endsWith("/read_message.php")) return json(404, map("ok", false, "message", "Dispositivo não registado"));
        return empty(403);
    }
}

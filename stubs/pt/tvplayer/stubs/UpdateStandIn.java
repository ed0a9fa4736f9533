// Stands in for the update manifest host (OnBestUpdateManager.UPDATE_URL): serves update.json (versionCode,
// versionName, apkUrl, mandatory, notes) and any other plain file from its data folder, read on each request.
package pt.tvplayer.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class UpdateStandIn extends StandIn {
    private final Path dir;

    private UpdateStandIn(Path dir) { this.dir = dir; }

    /** Starts the server on dataDir, the folder holding update.json (tests may pass a temp copy). */
    public static UpdateStandIn start(Path dataDir, int port) throws java.io.IOException {
        UpdateStandIn s = new UpdateStandIn(dataDir);
        s.listen(port);
        return s;
    }

    public String updateUrl() { return baseUrl() + "/update.json"; }

    @Override
    protected Reply handle(String path, Map<String, String> q) throws Exception {
        Path f = file(dir, path.substring(1));
        return f == null ? empty(404) : new Reply(200, type(path), Files.readAllBytes(f));
    }
}

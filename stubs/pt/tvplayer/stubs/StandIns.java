// Stands in for the outside world as a whole: starts the three stand-ins (IptvStandIn, OnBestStandIn,
// UpdateStandIn) on a data folder and points the app's settings (Java system properties read by BuildConfig)
// at them. main() is the README's run command: it prints the URLs and keeps serving.
package pt.tvplayer.stubs;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {
    public final IptvStandIn iptv;
    public final OnBestStandIn onBest;
    public final UpdateStandIn update;

    private StandIns(IptvStandIn iptv, OnBestStandIn onBest, UpdateStandIn update) {
        this.iptv = iptv;
        this.onBest = onBest;
        this.update = update;
    }

    /** The shipped data folder: system property tvplayer.stubsData, else stubs/data under the working directory. */
    public static Path dataDir() { return Path.of(System.getProperty("tvplayer.stubsData", "stubs/data")); }

    /**
     * Starts all three on dataDir (its iptv/ and update/ folders), each on the port of the setting
     * that points at it when one is set (surefire's configuration sets them), else on a free port.
     */
    public static StandIns start(Path dataDir) throws java.io.IOException {
        return new StandIns(IptvStandIn.start(dataDir.resolve("iptv"), port("tvplayer.internalM3uUrl")),
                OnBestStandIn.start(port("tvplayer.servers")), UpdateStandIn.start(dataDir.resolve("update"), port("tvplayer.updateUrl")));
    }

    private static int port(String setting) {
        String url = System.getProperty(setting);
        return url == null ? 0 : Math.max(0, java.net.URI.create(url.split(",")[0].trim()).getPort());
    }

    /** Starts all three on dataDir and sets the app's system properties to them. */
    public static StandIns startAndConfigure(Path dataDir) throws java.io.IOException {
        StandIns s = start(dataDir);
        s.properties().forEach(System::setProperty);
        return s;
    }

    /** The app's settings (system property names read by BuildConfig) pointing at these servers. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("tvplayer.servers", onBest.baseUrl());
        p.put("tvplayer.internalM3uUrl", iptv.fileUrl("internal.m3u"));
        p.put("tvplayer.internalEpgUrl", iptv.fileUrl("guide.xml"));
        p.put("tvplayer.remoteDeviceUrl", onBest.deviceUrl());
        p.put("tvplayer.remoteMessageUrl", onBest.messageUrl());
        p.put("tvplayer.updateUrl", update.updateUrl());
        return p;
    }

    /** Stops the servers and clears the properties that point at them. */
    public void stop() {
        properties().keySet().forEach(System::clearProperty);
        iptv.stop();
        onBest.stop();
        update.stop();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = startAndConfigure(args.length > 0 ? Path.of(args[0]) : dataDir());
        System.out.println("iptv   " + s.iptv.baseUrl());
        System.out.println("onbest " + s.onBest.baseUrl());
        System.out.println("update " + s.update.baseUrl());
        s.properties().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
        System.out.flush();
        Thread.currentThread().join();
    }
}

package pt.tvplayer.android

/** Stands for the Android build's BuildConfig; each value may be pointed at this machine by a system property. */
object BuildConfig {
    val SERVERS: String
        get() = System.getProperty("tvplayer.servers") ?: "http://server1.example:80,http://server2.example:8080"

    val INTERNAL_M3U_URL: String
        get() = System.getProperty("tvplayer.internalM3uUrl") ?: "https://iptv-provider.example/iptv"

    val INTERNAL_EPG_URL: String
        get() = System.getProperty("tvplayer.internalEpgUrl") ?: "https://iptv-provider.example/epg"

    val REMOTE_DEVICE_URL: String
        get() = System.getProperty("tvplayer.remoteDeviceUrl") ?: "https://panel.example/painel2/api/device.php"

    val REMOTE_MESSAGE_URL: String
        get() = System.getProperty("tvplayer.remoteMessageUrl") ?: "https://panel.example/painel2/api/read_message.php"

    val UPDATE_URL: String
        get() = System.getProperty("tvplayer.updateUrl") ?: "https://updates.example/app/update.json"
}

/*
 * Holds one playable channel: its stream URL, group (defaulting to "Outros"), guide id, logo,
 * catch-up settings, extra request headers and ClearKey key pair.
 */
package pt.tvplayer.android.data

data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val streamUrl: String,
    val group: String = "Outros",
    val tvgId: String = "",
    val logoUrl: String = "",
    val streamId: Int = -1,
    val catchupEnabled: Boolean = false,
    val archiveDays: Int = 0,
    val requestHeaders: Map<String, String> = emptyMap(),
    val clearKeyKid: String = "",
    val clearKeyValue: String = ""
)

/*
 * Stores the app's accounts, playlist profiles, guide data, favourites, watch progress and screen
 * positions in one private SharedPreferences file and in a folder of cache files under filesDir.
 * Small values go in the preferences: JSON arrays of profiles, string sets of ids,
 * "position|duration" strings and timestamps. Large texts such as playlists, guide XML and
 * processed now/next snapshots go to files, and the preference keys next to them hold only update
 * timestamps. Per-user data is keyed by the hash of the trimmed, lower-cased username, and
 * clearUserData and clearContentCache rely on these same key prefixes. Writes use apply(), so a
 * change is visible in memory at once and reaches disk later.
 */
package pt.tvplayer.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Armazenamento local: guarda múltiplas contas,
 * a última conta usada, a lista/EPG, favoritos e recentes no aparelho.
 */
class LocalRepository(context: Context) {
    /**
     * Holds the application context, so the repository keeps no reference to the caller's
     * Activity.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences

    /**
     * The size check must run before getSharedPreferences, because the file is read into memory
     * when it is first opened. The limit is 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    init {
        // Se o arquivo de preferências passar de 8 MB, renomeia-o para começar um novo.
        val dataDir = File(appContext.applicationInfo.dataDir)
        // This path must match the name passed to getSharedPreferences below, or the size check
        // looks at the wrong file.
        val current = File(dataDir, "shared_prefs/tv_player.xml")
        if (current.exists() && current.length() > 8L * 1024L * 1024L) {
            // After the rename no tv_player.xml is left, so the preferences start empty and every
            // stored setting, including login profiles, is lost. A failed rename is ignored and
            // the large file is loaded as it is.
            runCatching { current.renameTo(File(current.parentFile, "tv_player_oversize_${System.currentTimeMillis()}.xml")) }
        }
        prefs = appContext.getSharedPreferences("tv_player", Context.MODE_PRIVATE)
    }

    /**
     * Lazy, so the folder is created on the first cache access. The result of mkdirs is not
     * checked.
     */
    private val cacheDir: File by lazy { File(appContext.filesDir, "onbest_cache").apply { mkdirs() } }
    private fun cacheFile(name: String) = File(cacheDir, name)
    /**
     * Errors are swallowed. A failed write leaves the previous file, or none, in place.
     */
    private fun writeCache(name: String, value: String) = runCatching { cacheFile(name).writeText(value) }
    /**
     * A missing file and a read error both give "", and every caller treats a blank result as "no
     * cache".
     */
    private fun readCache(name: String): String = runCatching { val f = cacheFile(name); if (f.exists()) f.readText() else "" }.getOrDefault("")

    data class SavedLogin(
        val username: String = "",
        val password: String = "",
        val remember: Boolean = true
    )

    data class LoginProfile(
        val username: String,
        val password: String
    )

    /**
     * Entries that are not objects or have a blank username are skipped. Unparsable JSON gives an
     * empty list instead of an exception.
     */
    fun loadLoginProfiles(): List<LoginProfile> {
        val raw = prefs.getString("login_profiles", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val user = o.optString("username", "")
                    val pass = o.optString("password", "")
                    if (user.isNotBlank()) add(LoginProfile(user, pass))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The username is trimmed but the password is not. An existing profile is matched
     * case-insensitively and replaced in place, otherwise the new one is appended. For example,
     * saving "Ana" while "ana" exists replaces that entry and stores "Ana". The user also becomes
     * last_login_user.
     */
    fun saveLoginProfile(username: String, password: String) {
        val user = username.trim()
        if (user.isBlank()) return
        val current = loadLoginProfiles().toMutableList()
        val idx = current.indexOfFirst { it.username.equals(user, true) }
        val profile = LoginProfile(user, password)
        if (idx >= 0) current[idx] = profile else current.add(profile)
        val arr = JSONArray()
        current.forEach { p -> arr.put(JSONObject().put("username", p.username).put("password", p.password)) }
        prefs.edit().putString("login_profiles", arr.toString()).putString("last_login_user", user).apply()
    }

    /**
     * The match is case-insensitive but not trimmed. It also clears last_login_user when that user
     * is the one deleted, and removes the expired flag, whose key trims the name.
     */
    fun deleteLoginProfile(username: String) {
        val left = loadLoginProfiles().filterNot { it.username.equals(username, true) }
        val arr = JSONArray()
        left.forEach { p -> arr.put(JSONObject().put("username", p.username).put("password", p.password)) }
        val edit = prefs.edit().putString("login_profiles", arr.toString())
        if ((prefs.getString("last_login_user", "") ?: "").equals(username, true)) edit.remove("last_login_user")
        edit.remove(expiredLoginKey(username)).apply()
    }

    fun lastLoginUsername(): String = prefs.getString("last_login_user", "") ?: ""

    /**
     * Trimming and lower-casing make " Ana" and "ana" share the same flag.
     */
    private fun expiredLoginKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "login_expired_${clean.hashCode()}"
    }

    fun markLoginProfileExpired(username: String) {
        if (username.isBlank()) return
        prefs.edit().putBoolean(expiredLoginKey(username), true).apply()
    }

    fun clearLoginProfileExpired(username: String) {
        if (username.isBlank()) return
        prefs.edit().remove(expiredLoginKey(username)).apply()
    }

    fun isLoginProfileExpired(username: String): Boolean {
        if (username.isBlank()) return false
        return prefs.getBoolean(expiredLoginKey(username), false)
    }


    /**
     * Picks the profile that matches the last user, or else the first profile. With no profiles it
     * falls back to the login_user/login_pass keys and copies a non-blank user into the profile
     * list, so calling this can write preferences.
     */
    fun loadLogin(): SavedLogin {
        val profiles = loadLoginProfiles()
        val last = lastLoginUsername()
        val active = profiles.firstOrNull { it.username.equals(last, true) } ?: profiles.firstOrNull()
        if (active != null) return SavedLogin(active.username, active.password, true)
        val user = prefs.getString("login_user", "") ?: ""
        val pass = prefs.getString("login_pass", "") ?: ""
        if (user.isNotBlank()) saveLoginProfile(user, pass)
        return SavedLogin(user, pass, user.isNotBlank())
    }

    /**
     * With remember set to false nothing is stored and no existing profile is removed.
     */
    fun saveLogin(username: String, password: String, remember: Boolean) {
        if (remember) saveLoginProfile(username, password)
    }

    /**
     * Removes only the login_user/login_pass/login_remember keys. The profile list and
     * last_login_user stay.
     */
    fun clearLogin() {
        prefs.edit()
            .remove("login_user")
            .remove("login_pass")
            .remove("login_remember")
            .apply()
    }


    /**
     * The acknowledgement is tied to one expiry value, so a new expiry timestamp shows the warning
     * again. A null or non-positive expiry is never acknowledged.
     */
    fun expiryWarningAcknowledged(expiryTimestamp: Long?): Boolean {
        if (expiryTimestamp == null || expiryTimestamp <= 0L) return false
        return prefs.getLong("expiry_warning_ack", -1L) == expiryTimestamp
    }

    fun acknowledgeExpiryWarning(expiryTimestamp: Long?) {
        if (expiryTimestamp == null || expiryTimestamp <= 0L) return
        prefs.edit().putLong("expiry_warning_ack", expiryTimestamp).apply()
    }


    /**
     * A null expiry is stored as -1. loadPrimaryLastExpiry turns any value of zero or less back
     * into null.
     */
    fun savePrimaryValidationSnapshot(validatedAt: Long, expiryTimestamp: Long?, server: String) {
        prefs.edit()
            .putLong("primary_last_validated_at", validatedAt)
            .putLong("primary_last_expiry", expiryTimestamp ?: -1L)
            .putString("primary_last_server", server)
            .apply()
    }

    fun loadPrimaryLastValidatedAt(): Long = prefs.getLong("primary_last_validated_at", 0L)
    fun loadPrimaryLastExpiry(): Long? = prefs.getLong("primary_last_expiry", -1L).takeIf { it > 0L }
    fun loadPrimaryLastServer(): String = prefs.getString("primary_last_server", "") ?: ""

    fun saveDeviceActivation(deviceCode: String, expiryDate: String) {
        prefs.edit()
            .putString("device_activation_code", deviceCode)
            .putString("device_activation_expiry", expiryDate)
            .apply()
    }

    fun loadDeviceActivationCode(): String = prefs.getString("device_activation_code", "") ?: ""
    fun loadDeviceActivationExpiry(): String = prefs.getString("device_activation_expiry", "") ?: ""

    fun clearDeviceActivation() {
        prefs.edit().remove("device_activation_code").remove("device_activation_expiry").apply()
    }

    fun saveParentalPinHash(hash: String) {
        prefs.edit().putString("parental_pin_hash", hash).apply()
    }

    fun loadParentalPinHash(): String = prefs.getString("parental_pin_hash", "") ?: ""

    fun clearParentalPin() {
        prefs.edit().remove("parental_pin_hash").apply()
    }

    /**
     * sourceType is "XTREAM" for entries written by saveXtreamProfile; saveM3uProfile carries over
     * the type of the entry it replaces.
     */
    data class M3uProfile(
        val name: String,
        val url: String,
        val epgUrl: String = "",
        val pinHash: String = "",
        val sourceType: String = "",
        val xtreamServer: String = "",
        val xtreamUsername: String = "",
        val xtreamPassword: String = ""
    )

    /**
     * Entries with a blank url are dropped. A blank name gets a default that depends on whether
     * sourceType is "XTREAM".
     */
    fun loadM3uProfiles(): List<M3uProfile> {
        val raw = prefs.getString("m3u_profiles", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("name", "").trim()
                    val url = o.optString("url", "").trim()
                    val epgUrl = o.optString("", "").trim()
                    val pinHash = o.optString("pinHash", "").trim()
                    val sourceType = o.optString("sourceType", "").trim()
                    val xtreamServer = o.optString("xtreamServer", "").trim()
                    val xtreamUsername = o.optString("xtreamUsername", "").trim()
                    val xtreamPassword = o.optString("xtreamPassword", "")
                    if (url.isNotBlank()) add(M3uProfile(name.ifBlank { if (sourceType == "XTREAM") "Lista Xtream" else "Lista M3U" }, url, epgUrl, pinHash, sourceType, xtreamServer, xtreamUsername, xtreamPassword))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The first entry whose url or name matches case-insensitively is replaced. A blank pinHash
     * keeps the old PIN, and the type and Xtream fields of that entry are kept too. With no match
     * idx is -1, getOrNull returns null and every carried field becomes "". For example, saving an
     * M3U URL under an existing Xtream list's name turns that entry into this URL but keeps it
     * typed as "XTREAM".
     */
    fun saveM3uProfile(name: String, url: String, epgUrl: String = "", pinHash: String = "") {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return
        val cleanName = name.trim().ifBlank { "Lista M3U" }
        val current = loadM3uProfiles().toMutableList()
        val idx = current.indexOfFirst { it.url.equals(cleanUrl, true) || it.name.equals(cleanName, true) }
        val oldPin = current.getOrNull(idx)?.pinHash ?: ""
        val profile = M3uProfile(cleanName, cleanUrl, epgUrl.trim(), pinHash.ifBlank { oldPin }, current.getOrNull(idx)?.sourceType ?: "", current.getOrNull(idx)?.xtreamServer ?: "", current.getOrNull(idx)?.xtreamUsername ?: "", current.getOrNull(idx)?.xtreamPassword ?: "")
        if (idx >= 0) current[idx] = profile else current.add(profile)
        // The whole list is written back as one JSON string, so the profile order is kept.
        prefs.edit().putString("m3u_profiles", JSONArray().also { arr -> current.forEach { p -> arr.put(JSONObject().put("name", p.name).put("url", p.url).put("", p.epgUrl).put("pinHash", p.pinHash).put("sourceType", p.sourceType).put("xtreamServer", p.xtreamServer).put("xtreamUsername", p.xtreamUsername).put("xtreamPassword", p.xtreamPassword)) } }.toString()).apply()
    }

    /**
     * Always marks the entry as "XTREAM". Of the replaced entry, only its PIN hash is kept. A
     * blank name becomes "Xtream " plus the trimmed username.
     */
    fun saveXtreamProfile(name: String, playlistUrl: String, epgUrl: String, server: String, username: String, password: String) {
        val cleanUrl = playlistUrl.trim()
        if (cleanUrl.isBlank()) return
        val cleanName = name.trim().ifBlank { "Xtream ${username.trim()}" }
        val current = loadM3uProfiles().toMutableList()
        val idx = current.indexOfFirst { it.url.equals(cleanUrl, true) || it.name.equals(cleanName, true) }
        val oldPin = if (idx >= 0) current[idx].pinHash else ""
        val profile = M3uProfile(cleanName, cleanUrl, epgUrl.trim(), oldPin, "XTREAM", server.trim(), username.trim(), password)
        if (idx >= 0) current[idx] = profile else current.add(profile)
        prefs.edit().putString("m3u_profiles", JSONArray().also { arr -> current.forEach { p -> arr.put(JSONObject().put("name", p.name).put("url", p.url).put("", p.epgUrl).put("pinHash", p.pinHash).put("sourceType", p.sourceType).put("xtreamServer", p.xtreamServer).put("xtreamUsername", p.xtreamUsername).put("xtreamPassword", p.xtreamPassword)) } }.toString()).apply()
    }

    /**
     * Removes every profile whose url matches case-insensitively, then drops the hidden-group
     * setting stored for this exact url string.
     */
    fun deleteM3uProfile(url: String) {
        val left = loadM3uProfiles().filterNot { it.url.equals(url, true) }
        prefs.edit().putString("m3u_profiles", JSONArray().also { arr -> left.forEach { p -> arr.put(JSONObject().put("name", p.name).put("url", p.url).put("", p.epgUrl).put("pinHash", p.pinHash).put("sourceType", p.sourceType).put("xtreamServer", p.xtreamServer).put("xtreamUsername", p.xtreamUsername).put("xtreamPassword", p.xtreamPassword)) } }.toString()).apply()
        deleteHiddenM3uGroups(url)
    }

    fun loadGlobalEpgUrl(): String = prefs.getString("global_epg_url", "") ?: ""

    fun saveGlobalEpgUrl(url: String) {
        prefs.edit().putString("global_epg_url", url.trim()).apply()
    }

    /**
     * Blank servers are ignored, so a failed attempt cannot erase the last good server.
     */
    fun saveLastSuccessfulServer(server: String) {
        if (server.isBlank()) return
        prefs.edit().putString("last_successful_xtream_server", server.trim()).apply()
    }

    fun loadLastSuccessfulServer(): String = prefs.getString("last_successful_xtream_server", "") ?: ""

    fun loadConfig(): PlaylistConfig {
        return PlaylistConfig(
            name = prefs.getString("name", "Minha lista") ?: "Minha lista",
            m3uUrl = prefs.getString("", "") ?: "",
            epgUrl = prefs.getString("", "") ?: ""
        )
    }

    fun saveConfig(config: PlaylistConfig) {
        prefs.edit()
            .putString("name", config.name)
            .putString("", config.m3uUrl)
            .putString("", config.epgUrl)
            .apply()
    }

    /**
     * Copies the set so callers never hold the instance SharedPreferences returned.
     */
    fun loadFavorites(): Set<String> = prefs.getStringSet("favorites", emptySet())?.toSet() ?: emptySet()

    fun saveFavorites(ids: Set<String>) {
        prefs.edit().putStringSet("favorites", ids).apply()
    }

    /**
     * Unparsable JSON gives an empty list.
     */
    fun loadRecent(): List<String> {
        val raw = prefs.getString("recent", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { i -> arr.getString(i) }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps only the first 20 ids of the given list, in their given order.
     */
    fun saveRecent(ids: List<String>) {
        val arr = JSONArray()
        ids.take(20).forEach { arr.put(it) }
        prefs.edit().putString("recent", arr.toString()).apply()
    }

    /**
     * The playlist text goes to a file rather than into the preferences.
     */
    fun saveCachedPlaylist(text: String) {
        writeCache("cached_m3u.txt", text)
        prefs.edit().remove("").apply()
    }

    fun loadCachedPlaylist(): String = readCache("cached_m3u.txt")

    /**
     * The "cachedEpg" preference entry is removed so that guide text kept in preferences does not
     * remain beside the file.
     */
    fun saveCachedEpg(text: String) {
        writeCache("cached_epg.xml", text)
        prefs.edit().remove("cachedEpg").apply()
    }

    fun loadCachedEpg(): String = readCache("cached_epg.xml")

    /**
     * Used both as a file base name (with ".xml") and as a preference prefix (with "_updated").
     */
    private fun epgUserKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "cachedEpgUser_${clean.hashCode()}"
    }

    /**
     * Stores the save time under "_updated"; userCachedEpgUpdatedAt reads it back, returning 0
     * when it is missing.
     */
    fun saveUserCachedEpg(username: String, text: String) {
        if (username.isBlank()) return
        writeCache(epgUserKey(username) + ".xml", text)
        prefs.edit().remove(epgUserKey(username))
            .putLong(epgUserKey(username) + "_updated", System.currentTimeMillis())
            .apply()
    }

    fun loadUserCachedEpg(username: String): String {
        if (username.isBlank()) return ""
        return readCache(epgUserKey(username) + ".xml")
    }

    fun userCachedEpgUpdatedAt(username: String): Long {
        if (username.isBlank()) return 0L
        return prefs.getLong(epgUserKey(username) + "_updated", 0L)
    }

    private fun epgSnapshotKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "cachedEpgSnapshot_${clean.hashCode()}"
    }

    /**
     * A null hasArchive is written as JSONObject.NULL, so reading it back can tell "unknown" from
     * false.
     */
    private fun programmeToJson(programme: EpgProgramme?): JSONObject? {
        if (programme == null) return null
        return JSONObject()
            .put("channelId", programme.channelId)
            .put("title", programme.title)
            .put("startMillis", programme.startMillis)
            .put("stopMillis", programme.stopMillis)
            .put("description", programme.description)
            .put("channelName", programme.channelName)
            .put("catchupStartRaw", programme.catchupStartRaw)
            .put("hasArchive", programme.hasArchive ?: JSONObject.NULL)
    }

    /**
     * Missing fields default to "" or 0. hasArchive is null when absent or JSON null, otherwise
     * its boolean.
     */
    private fun programmeFromJson(obj: JSONObject?): EpgProgramme? {
        if (obj == null) return null
        return EpgProgramme(
            channelId = obj.optString("channelId", ""),
            title = obj.optString("title", ""),
            startMillis = obj.optLong("startMillis", 0L),
            stopMillis = obj.optLong("stopMillis", 0L),
            description = obj.optString("description", ""),
            channelName = obj.optString("channelName", ""),
            catchupStartRaw = obj.optString("catchupStartRaw", ""),
            hasArchive = if (obj.has("hasArchive") && !obj.isNull("hasArchive")) obj.optBoolean("hasArchive") else null
        )
    }

    private fun directEpgWindowKey(username: String, streamId: Int): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "direct_epg_window_${clean.hashCode()}_$streamId"
    }

    /**
     * Duplicates are removed by start|stop|title, the rest are sorted by start, and the 24
     * earliest are kept. For example, 30 programmes with 2 duplicates give 28, and the last 4 by
     * start time are dropped. An empty list returns early, so it never overwrites a stored window.
     */
    fun saveDirectEpgWindow(username: String, streamId: Int, programmes: List<EpgProgramme>) {
        if (username.isBlank() || streamId <= 0 || programmes.isEmpty()) return
        val array = JSONArray()
        programmes
            .distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }
            .sortedBy { it.startMillis }
            .take(24)
            .forEach { programme ->
                val obj = programmeToJson(programme)
                if (obj != null) array.put(obj)
            }
        val key = directEpgWindowKey(username, streamId)
        writeCache(key + ".json", array.toString())
        prefs.edit()
            .remove(key)
            .putLong(key + "_updated", System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes duplicates and sorts again on load, so the result is ordered even if the file was
     * written another way.
     */
    fun loadDirectEpgWindow(username: String, streamId: Int): List<EpgProgramme> {
        if (username.isBlank() || streamId <= 0) return emptyList()
        val raw = readCache(directEpgWindowKey(username, streamId) + ".json")
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    programmeFromJson(array.optJSONObject(index))?.let { add(it) }
                }
            }.distinctBy { "${it.startMillis}|${it.stopMillis}|${it.title}" }.sortedBy { it.startMillis }
        }.getOrDefault(emptyList())
    }

    fun directEpgWindowUpdatedAt(username: String, streamId: Int): Long {
        if (username.isBlank() || streamId <= 0) return 0L
        return prefs.getLong(directEpgWindowKey(username, streamId) + "_updated", 0L)
    }

    /**
     * The snapshot is stamped with the time of the guide it was built from, which lets the loader
     * reject it once the guide changes.
     */
    fun saveUserProcessedEpgSnapshot(username: String, data: Map<String, NowNext>, sourceUpdatedAt: Long) {
        if (username.isBlank() || data.isEmpty() || sourceUpdatedAt <= 0L) return
        val array = JSONArray()
        for ((key, value) in data) {
            val obj = JSONObject().put("key", key)
            programmeToJson(value.now)?.let { obj.put("now", it) }
            programmeToJson(value.next)?.let { obj.put("next", it) }
            array.put(obj)
        }
        val key = epgSnapshotKey(username)
        writeCache(key + ".json", array.toString())
        prefs.edit()
            .remove(key)
            .putLong(key + "_source_updated", sourceUpdatedAt)
            .apply()
    }

    /**
     * Returns empty unless the stored source time equals the expected one. A snapshot saved for
     * source 1000 is ignored when the guide now reports 2000. Entries with a blank key are
     * skipped, but an entry with neither now nor next is kept.
     */
    fun loadUserProcessedEpgSnapshot(username: String, expectedSourceUpdatedAt: Long): Map<String, NowNext> {
        if (username.isBlank() || expectedSourceUpdatedAt <= 0L) return emptyMap()
        val key = epgSnapshotKey(username)
        val sourceUpdatedAt = prefs.getLong(key + "_source_updated", 0L)
        if (sourceUpdatedAt != expectedSourceUpdatedAt) return emptyMap()
        val raw = readCache(key + ".json")
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            val array = JSONArray(raw)
            val map = LinkedHashMap<String, NowNext>()
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                val channelKey = obj.optString("key", "")
                if (channelKey.isBlank()) continue
                map[channelKey] = NowNext(
                    now = programmeFromJson(obj.optJSONObject("now")),
                    next = programmeFromJson(obj.optJSONObject("next"))
                )
            }
            map
        }.getOrDefault(emptyMap())
    }

    /**
     * Negative indexes and offsets are stored as 0.
     */
    fun saveGuidePosition(group: String, channelId: String, categoryIndex: Int, categoryOffset: Int, channelIndex: Int, channelOffset: Int) {
        prefs.edit()
            .putString("guide_last_group", group)
            .putString("guide_last_channel", channelId)
            .putInt("guide_category_index", categoryIndex.coerceAtLeast(0))
            .putInt("guide_category_offset", categoryOffset.coerceAtLeast(0))
            .putInt("guide_channel_index", channelIndex.coerceAtLeast(0))
            .putInt("guide_channel_offset", channelOffset.coerceAtLeast(0))
            .apply()
    }

    fun loadGuideLastGroup(): String = prefs.getString("guide_last_group", "") ?: ""
    fun loadGuideLastChannel(): String = prefs.getString("guide_last_channel", "") ?: ""
    fun loadGuideCategoryIndex(): Int = prefs.getInt("guide_category_index", 0)
    fun loadGuideCategoryOffset(): Int = prefs.getInt("guide_category_offset", 0)
    fun loadGuideChannelIndex(): Int = prefs.getInt("guide_channel_index", 0)
    fun loadGuideChannelOffset(): Int = prefs.getInt("guide_channel_offset", 0)


    /**
     * Same hashed-username scheme as the other per-user keys, so clearUserData can rebuild it from
     * the hash.
     */
    private fun lastLiveChannelKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "last_live_channel_${clean.hashCode()}"
    }

    fun saveLastLiveChannel(username: String, channelId: String) {
        if (username.isBlank() || channelId.isBlank()) return
        prefs.edit().putString(lastLiveChannelKey(username), channelId).apply()
    }

    fun loadLastLiveChannel(username: String): String {
        if (username.isBlank()) return ""
        return prefs.getString(lastLiveChannelKey(username), "") ?: ""
    }


    /**
     * Removes guide entries from preferences by prefix, including their "_updated" and
     * "_source_updated" timestamps, then deletes every file in the cache folder.
     */
    fun clearContentCache() {
        val editor = prefs.edit()
            .remove("")
            .remove("cachedEpg")
        prefs.all.keys
            .filter { it.startsWith("cachedEpgUser_") || it.startsWith("cachedEpgSnapshot_") || it.startsWith("direct_epg_window_") }
            .forEach { editor.remove(it) }
        editor.apply()
        // The cached lists and guides themselves are files in the cache folder.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * The hash is built with the same trim and lower-case as the key helpers, so it matches their
     * keys. The watched sets are removed only for the types "vod" and "series".
     */
    fun clearUserData(username: String) {
        val clean = username.trim().lowercase(Locale.ROOT)
        if (clean.isBlank()) return
        val hash = clean.hashCode()
        val editor = prefs.edit()
        listOf(
            "cachedEpgUser_$hash",
            "cachedEpgUser_${hash}_updated",
            "cachedEpgSnapshot_$hash",
            "cachedEpgSnapshot_${hash}_source_updated",
            "last_live_channel_$hash",
            "series_favorites_$hash",
            "vod_favorites_$hash",
            "watched_vod_$hash",
            "watched_series_$hash"
        ).forEach { editor.remove(it) }
        // The trailing "_" after the hash keeps hash 12 from also matching keys of hash 123.
        prefs.all.keys
            .filter { it.startsWith("direct_epg_window_${hash}_") || it.startsWith("vod_progress_${hash}_") || it.startsWith("episode_progress_${hash}_") }
            .forEach { editor.remove(it) }
        editor.apply()
        // The "." after the hash does the same for file names: "cachedEpgUser_12." does not match
        // "cachedEpgUser_123.xml".
        cacheDir.listFiles()
            ?.filter { it.name.startsWith("cachedEpgUser_$hash.") || it.name.startsWith("cachedEpgSnapshot_$hash.") || it.name.startsWith("direct_epg_window_${hash}_") }
            ?.forEach { it.delete() }
    }


    private fun seriesFavoritesKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "series_favorites_${clean.hashCode()}"
    }

    /**
     * Ids are stored as strings, and entries that are not integers are dropped on load.
     */
    fun loadSeriesFavoriteIds(username: String): Set<Int> {
        if (username.isBlank()) return emptySet()
        return (prefs.getStringSet(seriesFavoritesKey(username), emptySet()) ?: emptySet())
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    fun saveSeriesFavoriteIds(username: String, ids: Set<Int>) {
        if (username.isBlank()) return
        prefs.edit().putStringSet(seriesFavoritesKey(username), ids.map { it.toString() }.toSet()).apply()
    }

    private fun vodFavoritesKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "vod_favorites_${clean.hashCode()}"
    }

    fun loadVodFavoriteIds(username: String): Set<Int> {
        if (username.isBlank()) return emptySet()
        return (prefs.getStringSet(vodFavoritesKey(username), emptySet()) ?: emptySet())
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    fun saveVodFavoriteIds(username: String, ids: Set<Int>) {
        if (username.isBlank()) return
        prefs.edit().putStringSet(vodFavoritesKey(username), ids.map { it.toString() }.toSet()).apply()
    }

    /**
     * The type sits before the hash, so each content type keeps its own set per user.
     */
    private fun watchedKey(username: String, type: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "watched_${type}_${clean.hashCode()}"
    }

    fun loadWatchedIds(username: String, type: String): Set<Int> {
        if (username.isBlank()) return emptySet()
        return (prefs.getStringSet(watchedKey(username, type), emptySet()) ?: emptySet())
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    fun saveWatchedIds(username: String, type: String, ids: Set<Int>) {
        if (username.isBlank()) return
        prefs.edit().putStringSet(watchedKey(username, type), ids.map { it.toString() }.toSet()).apply()
    }

    private fun vodProgressPrefix(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "vod_progress_${clean.hashCode()}_"
    }

    /**
     * The position is clamped into [0, duration] when a duration is known. For example, 95000 ms
     * against 90000 gives "90000|90000". A negative duration becomes 0, and then the position is
     * only kept non-negative.
     */
    fun saveVodProgress(username: String, vodId: Int, positionMs: Long, durationMs: Long) {
        if (username.isBlank() || vodId <= 0) return
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safePosition = if (safeDuration > 0L) positionMs.coerceIn(0L, safeDuration) else positionMs.coerceAtLeast(0L)
        prefs.edit().putString(vodProgressPrefix(username) + vodId, "$safePosition|$safeDuration").apply()
    }

    /**
     * A missing value or unparsable part reads as 0, so callers get 0 to 0 when there is no saved
     * progress.
     */
    fun loadVodProgress(username: String, vodId: Int): Pair<Long, Long> {
        if (username.isBlank() || vodId <= 0) return 0L to 0L
        val raw = prefs.getString(vodProgressPrefix(username) + vodId, "") ?: ""
        if (raw.isBlank()) return 0L to 0L
        val parts = raw.split("|")
        val position = parts.getOrNull(0)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val duration = parts.getOrNull(1)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        return position to duration
    }

    fun clearVodProgress(username: String, vodId: Int) {
        if (username.isBlank() || vodId <= 0) return
        prefs.edit().remove(vodProgressPrefix(username) + vodId).apply()
    }


    private fun episodeProgressPrefix(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "episode_progress_${clean.hashCode()}_"
    }

    /**
     * Uses the same clamping and "position|duration" format as saveVodProgress, under a separate
     * prefix.
     */
    fun saveEpisodeProgress(username: String, episodeId: Int, positionMs: Long, durationMs: Long) {
        if (username.isBlank() || episodeId <= 0) return
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safePosition = if (safeDuration > 0L) positionMs.coerceIn(0L, safeDuration) else positionMs.coerceAtLeast(0L)
        prefs.edit().putString(episodeProgressPrefix(username) + episodeId, "$safePosition|$safeDuration").apply()
    }

    fun loadEpisodeProgress(username: String, episodeId: Int): Pair<Long, Long> {
        if (username.isBlank() || episodeId <= 0) return 0L to 0L
        val raw = prefs.getString(episodeProgressPrefix(username) + episodeId, "") ?: ""
        if (raw.isBlank()) return 0L to 0L
        val parts = raw.split("|")
        val position = parts.getOrNull(0)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val duration = parts.getOrNull(1)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        return position to duration
    }



    private fun seriesTrackingKey(username: String): String {
        val clean = username.trim().lowercase(Locale.ROOT)
        return "series_tracking_${clean.hashCode()}"
    }

    /**
     * Stored as comma-separated text. Non-numeric and non-positive ids are dropped.
     */
    fun loadTrackedSeriesIds(username: String): Set<Int> {
        if (username.isBlank()) return emptySet()
        val raw = prefs.getString(seriesTrackingKey(username), "") ?: ""
        if (raw.isBlank()) return emptySet()
        return raw.split(",").mapNotNull { it.toIntOrNull() }.filter { it > 0 }.toSet()
    }

    /**
     * Sorting makes the same set always produce the same string.
     */
    fun saveTrackedSeriesIds(username: String, ids: Set<Int>) {
        if (username.isBlank()) return
        prefs.edit().putString(seriesTrackingKey(username), ids.filter { it > 0 }.sorted().joinToString(",")).apply()
    }

    /**
     * Uses the trimmed url as it is, so the key is case-sensitive, unlike the url match in
     * deleteM3uProfile.
     */
    private fun hiddenM3uGroupsKey(url: String): String = "m3u_hidden_groups_${url.trim().hashCode()}"

    fun loadHiddenM3uGroups(url: String): Set<String> {
        val raw = prefs.getString(hiddenM3uGroupsKey(url), "") ?: ""
        if (raw.isBlank()) return emptySet()
        return raw.split("")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    fun saveHiddenM3uGroups(url: String, groups: Set<String>) {
        prefs.edit().putString(hiddenM3uGroupsKey(url), groups.sorted().joinToString("")).apply()
    }

    fun deleteHiddenM3uGroups(url: String) {
        prefs.edit().remove(hiddenM3uGroupsKey(url)).apply()
    }

    /**
     * 0 is returned when no timer was ever saved.
     */
    fun loadSleepTimerMinutes(): Int = prefs.getInt("sleep_timer_minutes", 0)

    fun saveSleepTimerMinutes(minutes: Int) {
        prefs.edit().putInt("sleep_timer_minutes", minutes).apply()
    }


    /**
     * One snapshot for the whole device in a fixed file. An empty map returns early and keeps the
     * previous file.
     */
    fun saveInternalProcessedEpgSnapshot(data: Map<String, NowNext>) {
        if (data.isEmpty()) return
        val array = JSONArray()
        for ((key, value) in data) {
            val obj = JSONObject().put("key", key)
            programmeToJson(value.now)?.let { obj.put("now", it) }
            programmeToJson(value.next)?.let { obj.put("next", it) }
            array.put(obj)
        }
        writeCache("internal_epg_now_next.json", array.toString())
        prefs.edit().putLong("internal_epg_snapshot_saved_at", System.currentTimeMillis()).apply()
    }

    /**
     * Keys are trimmed, and entries with neither now nor next are dropped, unlike
     * loadUserProcessedEpgSnapshot.
     */
    fun loadInternalProcessedEpgSnapshot(): Map<String, NowNext> {
        val raw = readCache("internal_epg_now_next.json")
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            val array = JSONArray(raw)
            val map = LinkedHashMap<String, NowNext>()
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                val liveKey = obj.optString("key", "").trim()
                if (liveKey.isBlank()) continue
                val now = programmeFromJson(obj.optJSONObject("now"))
                val next = programmeFromJson(obj.optJSONObject("next"))
                if (now != null || next != null) map[liveKey] = NowNext(now, next)
            }
            map
        }.getOrDefault(emptyMap())
    }

    /**
     * Remote management is on until it is explicitly turned off.
     */
    fun isRemoteManagementEnabled(): Boolean = prefs.getBoolean("painel2_remote_management_enabled", true)

    fun setRemoteManagementEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("painel2_remote_management_enabled", enabled).apply()
    }

    fun saveRemotePanelValidUntil(value: String) {
        prefs.edit().putString("painel2_remote_valid_until", value.trim()).apply()
    }

    fun loadRemotePanelValidUntil(): String = (prefs.getString("painel2_remote_valid_until", "") ?: "").trim()

    fun loadRemoteM3uUrl(): String = (prefs.getString("painel2_remote_m3u_url", "") ?: "").trim()
    fun loadRemoteM3uName(): String = (prefs.getString("painel2_remote_m3u_name", "") ?: "").trim()

    /**
     * When the url changes, the old remote profile is deleted first. A blank url then only clears
     * the tracking keys. Otherwise the profile is saved through saveM3uProfile, which may merge it
     * with an existing entry of the same name or url, and url and name are recorded for the next
     * sync. For example, a sync from A to B deletes A's profile and saves B.
     */
    fun syncRemoteM3uProfile(name: String, url: String, epgUrl: String = "") {
        val oldUrl = prefs.getString("painel2_remote_m3u_url", "") ?: ""
        if (oldUrl.isNotBlank() && !oldUrl.equals(url.trim(), true)) deleteM3uProfile(oldUrl)
        if (url.isBlank()) {
            prefs.edit().remove("painel2_remote_m3u_url").remove("painel2_remote_m3u_name").apply()
            return
        }
        val cleanName = name.trim().ifBlank { "OnBest Remota" }
        saveM3uProfile(cleanName, url, epgUrl)
        prefs.edit().putString("painel2_remote_m3u_url", url.trim()).putString("painel2_remote_m3u_name", cleanName).apply()
    }

    /**
     * Deletes the profile saved under the recorded remote url, if there is one, then forgets that
     * url and name.
     */
    fun clearRemoteM3uProfile() {
        val oldUrl = prefs.getString("painel2_remote_m3u_url", "") ?: ""
        if (oldUrl.isNotBlank()) deleteM3uProfile(oldUrl)
        prefs.edit().remove("painel2_remote_m3u_url").remove("painel2_remote_m3u_name").apply()
    }

}

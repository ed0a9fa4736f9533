/*
 * Reads Xtream-style VOD category and stream lists from JSON array text into VodCategory and
 * VodItem objects. The two functions are independent and keep the feed's order. Array elements
 * that are not objects, or that lack a usable id, are skipped. Missing fields get the fixed
 * defaults shown.
 */
package pt.tvplayer.android.network

import org.json.JSONArray
import org.json.JSONException

import pt.tvplayer.android.data.VodCategory
import pt.tvplayer.android.data.VodItem

object XtreamVod {
    @Throws(JSONException::class)
    fun parseCategories(jsonText: String): List<VodCategory> {
        // Throws JSONException when the text is not a JSON array.
        val arr = JSONArray(jsonText)
        val out = ArrayList<VodCategory>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id", "")
            val name = o.optString("category_name", "Outros")
            // Categories without a non-blank category_id are dropped, but a missing name falls
            // back to "Outros".
            if (id.isNotBlank()) out.add(VodCategory(id, name))
        }
        return out
    }

    @Throws(JSONException::class)
    fun parseStreams(jsonText: String): List<VodItem> {
        val arr = JSONArray(jsonText)
        val out = ArrayList<VodItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing or non-numeric stream_id yields -1, and any negative id drops the entry.
            val id = o.optInt("stream_id", -1)
            if (id < 0) continue
            out.add(
                VodItem(
                    streamId = id,
                    name = o.optString("name", "VOD"),
                    logoUrl = o.optString("stream_icon", ""),
                    categoryId = o.optString("category_id", ""),
                    containerExtension = o.optString("container_extension", "mp4"),
                    rating = o.optString("rating", ""),
                    addedDate = o.optString("added", "")
                )
            )
        }
        return out
    }
}

/*
 * Fetches, via TextLoader, the text at the VOD info URL built from the view model's session
 * credentials and the item id.
 */
package pt.tvplayer.android.ui

import pt.tvplayer.android.data.VodItem
import pt.tvplayer.android.network.TextLoader
import pt.tvplayer.android.network.XtreamAuth

internal fun loadVodInfoJson(
    base: String,
    model: TVPlayerViewModel,
    item: VodItem,
  ): String =
    TextLoader.load(
        XtreamAuth.vodInfoUrl(
            base,
            model.sessionUsername,
            model.sessionPassword,
            item.id,
        )
    )

package pt.tvplayer.android.ui

/** Applies an EPG XML document to the view model's programming. */
suspend fun applyUserEpg(model: TVPlayerViewModel, xml: String) {
    // The XML is passed through unmodified; nothing here trims or validates it.
    model.applyProgrammingXml(xml)
}

package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.XmlTvParser

/**
 * A thin wrapper: parsing rules and failures all come from XmlTvParser.parse.
 */
fun parseEpg(xml: String): List<EpgProgramme> = XmlTvParser.parse(xml)

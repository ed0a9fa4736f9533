package pt.tvplayer.android.ui

import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.XmlTvParser

/**
 * Takes XMLTV text, such as the result of loadXml, and XmlTvParser.parse does all the parsing.
 * A thin wrapper: parsing rules and failures all come from XmlTvParser.parse.
 */
fun parseEpg(xml: String): List<EpgProgramme> = XmlTvParser.parse(xml)

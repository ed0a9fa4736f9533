/*
 * Passes programming XML straight to the view model's applyProgrammingXml as a suspending call.
 */
package pt.tvplayer.android.ui

suspend fun TVPlayerViewModel.applyProgrammingXmlOnScope(xml: String) {
    applyProgrammingXml(xml)
}

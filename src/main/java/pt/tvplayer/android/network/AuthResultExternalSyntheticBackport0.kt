/*
 * Declares an internal object in this package that has no members.
 */
package pt.tvplayer.android.network

internal object AuthResultExternalSyntheticBackport0 {
}

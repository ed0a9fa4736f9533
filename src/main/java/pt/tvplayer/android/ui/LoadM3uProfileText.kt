package pt.tvplayer.android.ui

import pt.tvplayer.android.data.LocalRepository
import pt.tvplayer.android.network.TextLoader

/** Fetch the profile's M3U playlist text. */
internal suspend fun TVPlayerViewModel.loadM3uProfileText(profile: LocalRepository.M3uProfile): String =
    TextLoader.load(profile.url)

// Stands in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which the registry here does not
// serve. DefaultMediaSourceFactory looks up HlsMediaSource$Factory by name for .m3u8 items; this one hands each
// item to media3's ProgressiveMediaSource, so the URL is requested from its server and an answer the player
// can't read goes through the app's error path. A real Android build uses the real module instead.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // media3's Factory returns an HlsMediaSource that reads the playlist and then its
            // segments; this class is never instantiated, and its Factory returns a
            // ProgressiveMediaSource instead.
            return progressive.createMediaSource(mediaItem);
        }
    }
}

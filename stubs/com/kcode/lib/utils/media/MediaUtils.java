// Stand-in for com.kcode.lib.utils.media.MediaUtils (kcode utility library): a media file's duration.
package com.kcode.lib.utils.media;

import android.media.MediaMetadataRetriever;

public class MediaUtils {

    /** Duration of the media file in seconds, 0 when it cannot be read. */
    public static long getAudioDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

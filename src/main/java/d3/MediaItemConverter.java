/*
 * Contract for turning an ExoPlayer MediaItem into the MediaQueueItem that a Cast queue takes.
 */
package d3;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {

    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

}

/*
 * Supplies ExoPlayer's HLS loading with HlsPlaylistParser instances, either bare or seeded with
 * the multivariant playlist and the previous media playlist, so a media playlist can be read in
 * the context of those two.
 */
package d4;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

public final class DefaultHlsPlaylistParserFactory implements HlsPlaylistParserFactory {

    /**
     * Both methods build a fresh HlsPlaylistParser on every call. The no-argument one passes no
     * multivariant playlist and no previous media playlist.
     */
    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        // Both arguments go to the parser unchanged, and the factory keeps no state of its own, so
        // one instance can serve every load.
        return new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return new HlsPlaylistParser();
    }
}

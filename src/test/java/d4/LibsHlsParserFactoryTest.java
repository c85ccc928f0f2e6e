/*
 * Feeds a two-segment media playlist through the parser that DefaultHlsPlaylistParserFactory
 * creates. It checks that the result is an HlsMediaPlaylist with the right segments, total
 * duration and end tag.
 */
package d4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsHlsParserFactoryTest {

    @Test
    public void parsesMediaPlaylist() throws Exception {
        String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:9.5,\nseg0.ts\n#EXTINF:8.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
        // The URI gives the playlist its base location, while the bytes are read from memory.
        HlsPlaylist playlist = new DefaultHlsPlaylistParserFactory().createPlaylistParser().parse(
                Uri.parse("http://example.com/v/index.m3u8"),
                new ByteArrayInputStream(m3u8.getBytes(StandardCharsets.UTF_8)));

        assertTrue(playlist instanceof HlsMediaPlaylist);
        HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
        assertEquals(2, media.segments.size());
        assertEquals("seg1.ts", media.segments.get(1).url);
        // The duration is the sum of the EXTINF values in microseconds: 9.5 s plus 8.0 s is 17.5
        // s, or 17,500,000.
        assertEquals(17_500_000L, media.durationUs);
        assertTrue(media.hasEndTag);
    }
}

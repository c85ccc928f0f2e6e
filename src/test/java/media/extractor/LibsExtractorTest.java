/*
 * Tests BinarySearchSeeker and BitReader. The seeker narrows a position range by asking a
 * SeekTargetFinder to judge the frame at each probed position, and hands each new position back
 * through a PositionHolder. Between doSeek calls the test reopens its in-memory input at that
 * position, until the seeker reports it has finished. BitReader is checked on two bytes read
 * lowest bit first.
 */
package media.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.DataReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsExtractorTest {

    /** A stream of 1000 one-byte frames; the frame at byte p starts at time p * 10. */
    private static final int LENGTH = 1000;

    /**
     * Builds an input whose byte at each offset is that offset's low 8 bits, starting at position
     * and ending at LENGTH. Each read advances pos by the bytes it copied and returns -1 once the
     * end is reached.
     */
    private static ExtractorInput inputAt(long position) {
        DataReader reader = new DataReader() {
            long pos = position;
            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (pos >= LENGTH) {
                    return -1;
                }
                int n = (int) Math.min(length, LENGTH - pos);
                for (int i = 0; i < n; i++) {
                    buffer[offset + i] = (byte) (pos + i);
                }
                pos += n;
                return n;
            }
        };
        return new DefaultExtractorInput(reader, position, LENGTH);
    }

    static final class FrameSeeker extends BinarySearchSeeker {
        long finishedAt = -1;
        boolean found;

        FrameSeeker(SeekTargetFinder finder) {
            // The 10000 values equal LENGTH times 10, the time just past the last frame under the
            // timing the finder below uses.
            super(new IdentityTimestampMapper(), finder, 10000, 0, 10000, 0, LENGTH, 0, 0);
        }

        @Override
        protected void onSeekFinished(boolean foundSeekPosition, long newPosition) {
            found = foundSeekPosition;
            finishedAt = newPosition;
        }
    }

    @Test
    public void binarySearchFindsTargetTime() throws IOException {
        int[] probes = {0};
        BinarySearchSeeker.SeekTargetFinder finder = new BinarySearchSeeker.SeekTargetFinder() {
            @Override
            public BinarySearchSeeker.SeekOperationResult find(ExtractorInput input, long target) throws IOException {
                probes[0]++;
                long position = input.getPosition();
                byte[] frame = new byte[1];
                // Peeking checks that the byte matches the input's position without consuming it,
                // which confirms the input really was reopened where the seeker asked.
                input.peekFully(frame, 0, 1);
                assertEquals((byte) position, frame[0]);
                long time = position * 10;
                // Frame p covers times p*10 to p*10+9, so for target 6005 only position 600
                // qualifies, since 6000 <= 6005 < 6010.
                if (target >= time && target < time + 10) {
                    return BinarySearchSeeker.SeekOperationResult.foundResult(position);
                }
                // A frame later than the target narrows the range from above, and an earlier one
                // narrows it from below.
                return time > target
                        ? BinarySearchSeeker.SeekOperationResult.upperBoundResult(time, position)
                        : BinarySearchSeeker.SeekOperationResult.lowerBoundResult(time, position);
            }

            @Override
            public void reset() {
            }
        };
        FrameSeeker seeker = new FrameSeeker(finder);
        seeker.startSeekAt(6005);
        ExtractorInput input = inputAt(0);
        PositionHolder holder = new PositionHolder();
        // A doSeek result of 1 means a new position is in holder, and the loop reopens the input
        // there; any other result ends the loop.
        while (seeker.doSeek(input, holder) == 1) {
            input = inputAt(holder.position);
        }
        assertFalse(seeker.isSeekInProgress());
        assertTrue(seeker.found);
        assertEquals(600, seeker.finishedAt);
        assertEquals(600, input.getPosition());
        // The probe-count bound checks that the search narrows quickly instead of stepping through
        // all 1000 frames.
        assertTrue(probes[0] < 10);
    }

    @Test
    public void bitReaderReadsLeastSignificantBitFirst() {
        BitReader reader = new BitReader(new byte[] {(byte) 0xB5, 0x03});
        // 0xB5 is 10110101. The lowest bit, 1, gives true. Bits 1 to 3 are 0,1,0, read as 0b010.
        // Bits 4 to 7 (1,1,0,1) followed by the low two bits of 0x03 (1,1) give 0b111011. That
        // leaves the position at 1+3+6 = 10.
        assertTrue(reader.readBit());
        assertEquals(0b010, reader.readBits(3));
        assertEquals(0b111011, reader.readBits(6));
        assertEquals(10, reader.getBitPosition());
    }
}

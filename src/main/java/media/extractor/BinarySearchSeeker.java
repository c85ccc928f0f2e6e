package media.extractor;

import androidx.annotation.Nullable;

import java.io.IOException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

/**
 * Seeker that uses binary search within a given file to find the position of a seek.
 *
 */
public abstract class BinarySearchSeeker {

    /**
     * Used by {@link BinarySearchSeeker} implementations to map a timestamp to seek position.
     */
    public interface TimestampMapper {

        /**
         * Maps {@code timeUs} to a seek position.
         *
         * @param timeUs A time in microseconds.
         * @return The corresponding seek position.
         */
        long map(long timeUs);

    }

    /** Maps timestamps that are passed unmodified. */
    public static final class IdentityTimestampMapper implements TimestampMapper {

        /**
         * For seekers whose search values are the timestamps themselves.
         */
        @Override
        public long map(long timeUs) {
            return timeUs;
        }

    }

    /**
     * Holds the constant data for a {@link BinarySearchSeeker}, and provides seek position estimation
     * by interpolation.
     */
    public static class BinarySearchSeekMap implements SeekMap {

        private final TimestampMapper timestampMapper;
        private final long durationUs;
        /**
         * Bounds for the whole stream. createState copies them into every new search, and
         * getSeekPoints interpolates within them.
         */
        private final long lowerTimestamp;
        private final long upperTimestamp;
        private final long lowerPosition;
        private final long endPosition;
        private final long dataEnd;

        /**
         * Creates an instance with the given values for fixed duration data about the file being read.
         *
         * @param timestampMapper a {@link TimestampMapper}.
         * @param durationUs The duration in microseconds.
         * @param floorTimestamp The timestamp of the floor sample in the stream.
         * @param ceilingTimestamp The timestamp of the ceiling sample in the stream.
         * @param floorPosition The position (byte offset) of the floor sample in the stream.
         * @param ceilingPosition The position (byte offset) of the ceiling sample in the stream.
         * @param dataEnd A byte count subtracted from each position estimate.
         */
        public BinarySearchSeekMap(
                TimestampMapper timestampMapper,
                long durationUs,
                long floorTimestamp,
                long ceilingTimestamp,
                long floorPosition,
                long ceilingPosition,
                long dataEnd) {
            this.timestampMapper = timestampMapper;
            this.durationUs = durationUs;
            this.lowerTimestamp = floorTimestamp;
            this.upperTimestamp = ceilingTimestamp;
            this.lowerPosition = floorPosition;
            this.endPosition = ceilingPosition;
            this.dataEnd = dataEnd;
        }

        @Override
        public boolean isSeekable() {
            return true;
        }

        @Override
        public SeekMap.SeekPoints getSeekPoints(long timeUs) {
            // A single estimated point with no search. Its time is the requested time, not the
            // time of a real sample.
            long cur = SeekSearchState.interpolate(
                    timestampMapper.map(timeUs), lowerTimestamp, upperTimestamp, lowerPosition, endPosition,dataEnd);
            return new SeekMap.SeekPoints(new SeekPoint(timeUs, cur));
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        public long mapTimestamp(long timeUs) {
            return timestampMapper.map(timeUs);
        }

    }

    /**
     * Holds the mutable state data for a {@link BinarySearchSeeker} seek operation.
     */
    protected static class SeekSearchState {

        /**
         * The start fields stay fixed for one search. The bounds narrow through the update
         * methods, and each update recomputes the estimate.
         */
        private final long startTimestamp;
        private final long startPosition;
        private final long dataEnd;

        private long estimate;
        private long lowerTimestamp;
        private long lowerPosition;
        private long upperTimestamp;
        private long endPosition;

        /**
         * @param startTimestamp The target seek time.
         * @param startPosition The target seek time mapped by the {@link TimestampMapper}.
         * @param lowerTimestamp The timestamp of the known sample before the target in the stream.
         * @param upperTimestamp The timestamp of the known sample after the target in the stream.
         * @param lowerPosition The position (byte offset) of the known sample before the target in the
         *     stream.
         * @param endPosition The position (byte offset) of the known sample after the target in the
         *     stream.
         * @param dataEnd A byte count subtracted from each position estimate.
         */
        protected SeekSearchState(
                long startTimestamp,
                long startPosition,
                long lowerTimestamp,
                long upperTimestamp,
                long lowerPosition,
                long endPosition,
                long dataEnd) {
            this.startTimestamp = startTimestamp;
            this.startPosition = startPosition;
            this.lowerTimestamp = lowerTimestamp;
            this.upperTimestamp = upperTimestamp;
            this.lowerPosition = lowerPosition;
            this.endPosition = endPosition;
            this.dataEnd = dataEnd;
            // Interpolates the mapped target against the bounds, so the bound timestamps must be
            // in the mapper's units.
            this.estimate = interpolate(startPosition, lowerTimestamp, upperTimestamp, lowerPosition, endPosition, dataEnd);
        }

        /**
         * Using the current timestamp and offset bounds, interpolates the most likely position of
         * {@code targetTimestamp}.
         */
        protected static long interpolate(
                long targetTimestamp,
                long lowerTimestamp,
                long upperTimestamp,
                long lowerPosition,
                long endPosition,
                long dataEnd) {
            // 범위를 더 나눌 수 없는 경우
            if (lowerPosition + 1 >= endPosition || lowerTimestamp + 1 >= upperTimestamp)
                return lowerPosition;

            // 타임스탬프 비율로 바이트 위치를 추정함.
            long pos = (long) ((float) (targetTimestamp - lowerTimestamp) *
                    ((float)(endPosition - lowerPosition) / (float)(upperTimestamp - lowerTimestamp)));

            // 추정치에서 dataEnd와 1/20만큼 물러난 뒤 범위 안으로 제한함.
            long unclampedPos = pos + lowerPosition - dataEnd - (pos / 20);
            // Keeps the estimate below endPosition. A large dataEnd or an early target pulls it to
            // lowerPosition. Example: timestamps 0..1000, positions 0..10000, dataEnd 100, target
            // 500 gives pos 5000, then 5000 - 100 - 250 = 4650.
            return Util.constrainValue(unclampedPos, lowerPosition, endPosition - 1);
        }

        private long getEndPosition()
        {
            return endPosition;
        }

        private long getLowerPosition()
        {
            return lowerPosition;
        }

        private long getEstimate()
        {
            return estimate;
        }

        private long getStartTimestamp()
        {
            return startTimestamp;
        }

        private long getStartPosition()
        {
            return startPosition;
        }

        private void recomputeEstimate() {
            estimate =
                    interpolate(startPosition, lowerTimestamp, upperTimestamp, lowerPosition, endPosition,
                            dataEnd);
        }

        /**
         * The searcher's bound replaces the old one as given, and the estimate is recomputed at
         * once for the next doSeek pass.
         */
        private void updateUpperBound(long timestamp, long position) {
            upperTimestamp = timestamp;
            endPosition = position;
            recomputeEstimate();
        }

        private void updateLowerBound(long timestamp, long position) {
            lowerTimestamp = timestamp;
            lowerPosition = position;
            recomputeEstimate();
        }

    }

    /**
     * Result of a {@link SeekTargetFinder} seek operation. Use one of the static constructor methods
     * to construct instances.
     */
    public static final class SeekOperationResult {

        /**
         * Types read by doSeek: -3 not found, -2 raise the lower bound, -1 lower the upper bound,
         * 0 found. doSeek never reads the timestamp for types -3 and 0.
         */
        public static final SeekOperationResult notFound =
                new SeekOperationResult(-3, C.TIME_UNSET, -1L);

        private final int type;
        private final long timestampUs;
        private final long position;

        private SeekOperationResult(int type, long timestampUs, long position) {
            this.type = type;
            this.timestampUs = timestampUs;
            this.position = position;
        }

        /**
         * Constructs an instance whose timestamp and position become the new upper bound of the
         * search.
         *
         * @param upperTimestampUs The timestamp of the new upper bound.
         * @param inputPosition The position of the new upper bound.
         */
        public static SeekOperationResult upperBoundResult(long upperTimestampUs, long inputPosition) {
            return new SeekOperationResult(-1, upperTimestampUs, inputPosition);
        }

        /**
         * Constructs an instance indicating that the seek position was found.
         *
         * @param nextInputPosition The position to seek to.
         */
        public static SeekOperationResult foundResult(long nextInputPosition) {
            return new SeekOperationResult(0, C.TIME_UNSET, nextInputPosition);
        }

        /**
         * Constructs an instance whose timestamp and position become the new lower bound of the
         * search.
         *
         * @param lowerTimestampUs The timestamp of the new lower bound.
         * @param inputPosition The position of the new lower bound.
         */
        public static SeekOperationResult lowerBoundResult(long lowerTimestampUs, long inputPosition) {
            return new SeekOperationResult(-2, lowerTimestampUs, inputPosition);
        }

    }

    /** Searches for a seek operation using an input. */
    public interface SeekTargetFinder {

        /**
         * Does a seek operation and reads data from {@link ExtractorInput}.
         *
         * @param input A {@link ExtractorInput} to read from.
         * @param outputPosition The mapped target time of the current search.
         * @return A {@link SeekOperationResult} instance.
         * @throws IOException If an error occurs reading from the input.
         */
        SeekOperationResult find(ExtractorInput input, long outputPosition) throws IOException;

        /**
         * Called when the seek operation is done.
         */
        void reset();
    }

    protected final SeekTargetFinder searcher;
    protected final BinarySearchSeekMap seekMap;

    /**
     * Once the byte range is at most this wide, the search stops and seeks to the lower bound.
     */
    private final int searchThreshold;

    /**
     * Null when no seek is running; finishSeek clears it.
     */
    protected @Nullable SeekSearchState searchState;

    protected BinarySearchSeeker(
            TimestampMapper timestampMapper,
            SeekTargetFinder searcher,
            long durationUs,
            long floorTimestampUs,
            long ceilingTimestampUs,
            long floorPosition,
            long ceilingPosition,
            long dataEnd,
            int searchThreshold) {
        this.searcher = searcher;
        this.searchThreshold = searchThreshold;
        this.seekMap =
                new BinarySearchSeekMap(
                        timestampMapper,
                        durationUs,
                        floorTimestampUs,
                        ceilingTimestampUs,
                        floorPosition,
                        ceilingPosition,
                        dataEnd);
    }

    /**
     * Start seeking to a given time position.
     *
     * <p>{@link #doSeek(ExtractorInput, PositionHolder)} should be called after to perform the next
     * stage of seeking.
     *
     * <p>If the {@link BinarySearchSeeker} instance has already been seeking to the same {@code
     * timeUs}, the previous seeking operation will continue. Otherwise, the previous seeking, if any,
     * will be canceled and a new seeking will be started.
     *
     * @param timeUs The target time in microseconds.
     */
    public final void startSeekAt(long timeUs) {
        // Compares the unmapped time, so repeating the same target keeps the bounds already
        // narrowed.
        if (searchState == null || searchState.getStartTimestamp() != timeUs) {
            searchState = createState(timeUs);
        }
    }

    /** Returns whether a seek operation is in progress. */
    public final boolean isSeekInProgress() {
        return searchState != null;
    }

    public final SeekMap getSeekMap() {
        return seekMap;
    }

    /**
     * Needs a seek started with startSeekAt. Returns 1 when the caller must move the input to
     * seekPositionHolder.position and call again, and 0 when the input is already there.
     */
    public int doSeek(ExtractorInput input, PositionHolder seekPositionHolder)
            throws IOException {
        while (true) {
            SeekSearchState searchState = Assertions.checkNotNull(this.searchState);
            long lowerPos = searchState.getLowerPosition();
            long higherPos = searchState.getEndPosition();
            long currentPos = searchState.getEstimate();
            // Checked before any reading, so a narrow range ends the search without another probe.
            if (higherPos - lowerPos <= searchThreshold) {
                finishSeek(/* foundSeekPosition= */ false, lowerPos);
                return seekToPosition(input, lowerPos, seekPositionHolder);
            }
            // If the estimate is behind the input or more than 262144 bytes ahead, the caller
            // repositions. The search state is kept, so the next call resumes from the same
            // bounds.
            if (!skipTo(input, currentPos)) {
                return seekToPosition(input, currentPos, seekPositionHolder);
            }
            input.resetPeekPosition();
            // The searcher gets the mapped target, not the original time.
            SeekOperationResult seekOperationResult = searcher.find(input, searchState.getStartPosition());
            switch (seekOperationResult.type) {
                case -3:
                    // Nothing usable was found, so the seek settles on the current estimate.
                    finishSeek(/* foundSeekPosition= */ false, currentPos);
                    return seekToPosition(input, currentPos, seekPositionHolder);
                case -2:
                    searchState.updateLowerBound(
                            seekOperationResult.timestampUs, seekOperationResult.position);
                    break;
                case -1:
                    searchState.updateUpperBound(
                            seekOperationResult.timestampUs, seekOperationResult.position);
                    break;
                case 0:
                    // The skip result is ignored. If the position was out of range, seekToPosition
                    // below returns 1 and the caller repositions.
                    skipTo(input, seekOperationResult.position);
                    finishSeek(/* foundSeekPosition= */ true, seekOperationResult.position);
                    return seekToPosition(input, seekOperationResult.position, seekPositionHolder);
                default:
                    throw new IllegalStateException("Invalid case");
            }
        }
    }

    /**
     * Creates a {@link SeekSearchState} for the given target time.
     */
    protected SeekSearchState createState(long targetTimestamp) {
        // Every new search starts from the whole-stream bounds, never from an earlier search's
        // bounds.
        return new SeekSearchState(
                targetTimestamp,
                seekMap.mapTimestamp(targetTimestamp),
                seekMap.lowerTimestamp,
                seekMap.upperTimestamp,
                seekMap.lowerPosition,
                seekMap.endPosition,
                seekMap.dataEnd);
    }

    /**
     * Called by {@link #doSeek(ExtractorInput, PositionHolder)} when the seek is finished.
     *
     * @param foundSeekPosition Whether the new position was found by the search.
     * @param newPosition The new position.
     */
    protected void onSeekFinished(boolean foundSeekPosition, long newPosition) {
        // Do nothing. Subclasses may override to perform extra behaviors when the seek is finished.
    }

    /**
     * A convenience method to finish the current seeking operation by calling {@link
     * #onSeekFinished(boolean, long)} and resetting the current seeking operation, {@link
     * #searcher}.
     */
    protected final void finishSeek(boolean foundSeekPosition, long newPosition) {
        // Cleared before onSeekFinished runs, so an override sees no seek in progress and may
        // start a new one.
        searchState = null;
        searcher.reset();
        onSeekFinished(foundSeekPosition, newPosition);
    }

    /**
     * A convenience method to set the position holder to perform a seek to the provided {@code
     * position}.
     *
     * @return 1 if the given {@code position} and the current {@link ExtractorInput} position are
     *     not equal; 0 otherwise.
     */
    protected final int seekToPosition(ExtractorInput input, long position, PositionHolder seekPositionHolder) {
        // 0 leaves the holder untouched because the input is already at position.
        if (position == input.getPosition()) {
            return 0;
        }

        seekPositionHolder.position = position;
        return 1;
    }

    /**
     * A convenience method to advance the given {@link ExtractorInput} to the given absolute {@code
     * position}.
     *
     * @return True if the advancing succeed; False if the given {@code position} is behind the
     *     current position or is more than 262144 bytes advanced from the current one.
     */
    protected final boolean skipTo(ExtractorInput input, long position) throws IOException {
        long toSkip = position - input.getPosition();
        // The cap keeps the int cast exact. Example: at position 1000, a target of 263144 skips
        // 262144 bytes, while 263145, or anything below 1000, returns false without moving.
        if (toSkip >= 0 && toSkip <= 262144L) {
            input.skipFully((int) toSkip);
            return true;
        }

        return false;
    }

}

package media.extractor;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Receives the data of a track.
 */
public interface TrackOutput {

    /** Cryptographic information about a sample. */
    final class CryptoInfo {

        /**
         * The fields are final, but key holds the caller's array without a copy, so later writes
         * to that array show through this object.
         */
        public final int cryptoMode;
        public final byte[] key;
        public final int patternBlocks;
        public final int patternEncryptedBlocks;

        public CryptoInfo(
                int cryptoMode,
                byte[] key,
                int patternBlocks,
                int patternEncryptedBlocks) {
            this.cryptoMode = cryptoMode;
            this.key = key;
            this.patternBlocks = patternBlocks;
            this.patternEncryptedBlocks = patternEncryptedBlocks;
        }

        /**
         * Compares key by content, so instances built from different arrays holding the same bytes
         * are equal.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CryptoInfo cryptoInfo = (CryptoInfo) o;

            return cryptoMode == cryptoInfo.cryptoMode
                    && patternBlocks == cryptoInfo.patternBlocks
                    && patternEncryptedBlocks == cryptoInfo.patternEncryptedBlocks
                    && Arrays.equals(key, cryptoInfo.key);
        }

        /**
         * Uses the same fields as equals, with key hashed by content, so equal instances always
         * hash alike.
         */
        @Override
        public int hashCode() {
            int result = cryptoMode;
            result = 31 * result + Arrays.hashCode(key);
            result = 31 * result + patternBlocks;
            result = 31 * result + patternEncryptedBlocks;
            return result;
        }

    }

    /**
     * Passes the format of the track.
     *
     * @param format The format of the media.
     */
    void format(Format format);

    /**
     * Reads sample data from the input.
     *
     * @param input The {@link DataReader} from which to read the data.
     * @param length The maximum number of bytes to attempt to read.
     * @param allowEndOfInput Whether reaching the end of the input is allowed.
     * @throws IOException If an error occurs reading from the input.
     */
    int readSampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException;

    /**
     * Reads sample data from the input for the given part of the sample.
     *
     * @param input The {@link DataReader} from which to read the data.
     * @param length The maximum number of bytes to attempt to read.
     * @param allowEndOfInput Whether reaching the end of the input is allowed.
     * @param sampleDataPart The part of sample data associated with the read operation.
     * @throws IOException If an error occurs reading from the input.
     */
    int readSampleDataWithType(
            DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
            throws IOException;

    /**
     * Passes sample data to the output.
     *
     * @param data A {@link ParsableByteArray} from which to read the data.
     * @param length The length of the data.
     */
    void appendSampleData(ParsableByteArray data, int length);

    /**
     * Passes sample metadata to the output.
     *
     * @param timeUs The media time of the sample, in microseconds.
     * @param flags Flags associated with the sample.
     * @param size The size of the sample data, in bytes.
     * @param offset The offset of the sample data.
     * @param cryptoInfo The encryption data of the sample.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoInfo cryptoInfo);

    /**
     * Passes sample data to the output.
     *
     * @param data A {@link ParsableByteArray} from which to read the data.
     * @param length The length of the data.
     */
    void appendSampleDataAt(ParsableByteArray data, int length, int offset);

}

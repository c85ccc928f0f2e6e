package media.extractor;

import com.google.android.exoplayer2.util.Assertions;

/** Class to parse bit sequences from byte arrays. */
public final class BitReader {

  /**
   * Position is bytePosition plus bitOffset, 0..7. It may reach limit only with bitOffset 0.
   */
  private final byte[] data;
  private final int limit;

  private int bitOffset;
  private int bytePosition;

  /**
   * @param data The data to read bits from.
   */
  public BitReader(byte[] data) {
    this.data = data;
    limit = data.length;
  }

  // Asserts that the bit position is valid.
  private void checkInvariants() {
    boolean bytePositionCorrect = bytePosition >= 0;
    boolean bytePositionWithinLimit = bytePosition < limit || (bytePosition == limit && bitOffset == 0);
    Assertions.checkState(bytePositionCorrect && bytePositionWithinLimit);
  }

  // Gets the current absolute bit offset.
  public int getBitPosition() {
    return (8 * bytePosition) + bitOffset;
  }

  /**
   * Reads a single bit, starting from the least significant bit of each byte.
   *
   * @return {@code true} if the bit is set, {@code false} if not
   */
  public boolean readBit() {
    // Indexes data directly, so reading at the limit throws ArrayIndexOutOfBoundsException before
    // the invariant check runs.
    boolean returnValue = ((((data[bytePosition] & 0xFF) >> bitOffset) & 0x1) == 1);
    skipBits(1);
    return returnValue;
  }

  /**
   * Reads up to 32 bits.
   *
   * @param numBits The number of bits to read.
   * @return An integer whose bottom {@code numBits} bits hold the data that was read. The top bits
   *     of the integer are all zeros.
   */
  public int readBits(int numBits) {
    int tempByteOffset = bytePosition;

    // Example: with bitOffset 3 and numBits 10, the first byte gives 5 bits, and the next byte is
    // OR-ed in shifted left by 5.
    int bitsLeft = Math.min(numBits, 8 - bitOffset);
    int returnValue =  ((data[tempByteOffset++] & 0xFF) >> bitOffset) & (0xFF >> (8 - bitsLeft));
    while (bitsLeft < numBits) {
      returnValue |= (data[tempByteOffset++] & 0xFF) << bitsLeft;
      bitsLeft += 8;
    }

    skipBits(numBits);

    // Drops the extra high bits taken from the last byte. For numBits 32 the shift is 0 and the
    // full int is kept.
    int mask = 0xFFFFFFFF >>> (32 - numBits);
    returnValue = returnValue & mask;
    return returnValue;
  }

  public void skipBits(int numBits) {
    // Example: at bitOffset 6, skipping 11 bits adds 1 byte and offset 3. The offset 9 then wraps
    // to the next byte at offset 1.
    int numBytes = numBits / 8;
    bytePosition += numBytes;

    bitOffset += (numBits - (numBytes * 8));
    if (bitOffset > 7) {
      bytePosition++;
      bitOffset -= 8;
    }
    checkInvariants();
  }

}

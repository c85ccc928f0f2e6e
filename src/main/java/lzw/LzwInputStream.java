/*
 * Base for LZW decompressing streams that keeps the dictionary as parallel prefix and suffix
 * arrays, unpacks variable-width codes and turns codes into bytes. Subclasses supply readCode and
 * addEntry. read asks for a new code only when the output stack is empty. expandCode writes a
 * decoded string to the end of the stack, and read copies it out over as many calls as the
 * caller's buffer needs. initTable must run first because it creates the arrays and the stack.
 */
package lzw;

import org.apache.commons.compress.compressors.CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

public abstract class LzwInputStream extends CompressorInputStream {
    protected int[] prefixes;
    protected byte[] suffixes;
    private final byte[] oneByte = new byte[1];
    protected int codeLimit = -1;
    protected int codeWidth = 9;
    protected int bitBuffer = 0;
    protected int bitCount = 0;
    protected int lastCode = -1;
    protected int nextCode = 0;
    protected final InputStream input;
    // Decoded bytes are filled in from the end; stackSize is the index of the first pending byte.
    private byte[] stack;
    private int stackSize;

    protected abstract int readCode() throws IOException;

    protected abstract int addEntry(int previousCode, byte character);

    protected LzwInputStream(InputStream input) {
        this.input = input;
    }

    /**
     * Bits are packed least significant first. With codeWidth 9, bytes 0xAB then 0xCD give buffer
     * 0xCDAB with 16 bits, so the code is 0xCDAB & 0x1FF = 0x1AB, leaving 0x66 with 7 bits. At end
     * of input the negative read value is returned.
     */
    protected int readBits() throws IOException {
        while (true) {
            if (this.bitCount >= this.codeWidth) {
                int code = this.bitBuffer & ((1 << this.codeWidth) - 1);
                this.bitBuffer >>>= this.codeWidth;
                this.bitCount -= this.codeWidth;
                return code;
            }
            int read = this.input.read();
            if (read < 0) {
                return read;
            }
            this.bitBuffer |= read << this.bitCount;
            this.bitCount += 8;
        }
    }

    /**
     * For maxBits 9 this gives 1 << 8 = 256.
     */
    protected void setCodeLimit(int maxBits) {
        this.codeLimit = 1 << (maxBits - 1);
    }

    /**
     * codeSize must be at least 8 so the 256 literal entries fit. Their prefix -1 ends every chain
     * walk, and a stackSize equal to the length marks the stack empty.
     */
    protected void initTable(int codeSize) {
        int size = 1 << codeSize;
        this.prefixes = new int[size];
        this.suffixes = new byte[size];
        this.stack = new byte[size];
        this.stackSize = size;
        for (int i = 0; i < 256; i++) {
            this.prefixes[i] = -1;
            this.suffixes[i] = (byte) i;
        }
    }

    /**
     * Follows prefix links down to a literal, storing suffixes at falling indices so the string
     * reads forward from stackSize. The new entry is the previous code's string plus this string's
     * first byte.
     */
    protected int expandCode(int code, boolean skipOutput) {
        int top = code;
        while (top >= 0) {
            this.stack[--this.stackSize] = this.suffixes[top];
            top = this.prefixes[top];
        }
        int last = this.lastCode;
        if (last != -1 && !skipOutput) {
            addEntry(last, this.stack[this.stackSize]);
        }
        this.lastCode = code;
        return this.stackSize;
    }

    private int readFromStack(byte[] buffer, int offset, int length) {
        int remaining = this.stack.length - this.stackSize;
        if (remaining > 0) {
            int count = Math.min(remaining, length);
            System.arraycopy(this.stack, this.stackSize, buffer, offset, count);
            this.stackSize += count;
            return count;
        }
        return 0;
    }

    /**
     * Handles a code not yet in the table: its string is the previous string plus that string's
     * first byte, which is the suffix of the literal ending the chain.
     */
    protected int addRepeatOfPreviousCode() throws IOException {
        if (this.lastCode == -1) {
            throw new IOException("The first code can't be a reference to its preceding code");
        }
        int current = this.lastCode;
        byte next = 0;
        while (current >= 0) {
            next = this.suffixes[current];
            current = this.prefixes[current];
        }
        return addEntry(this.lastCode, next);
    }

    /**
     * Returns -1 and leaves the table untouched once nextCode reaches maxEntry.
     */
    protected int addEntry(int previousIndex, byte nextByte, int maxEntry) {
        int next = this.nextCode;
        if (next >= maxEntry) {
            return -1;
        }
        this.prefixes[next] = previousIndex;
        this.suffixes[next] = nextByte;
        this.nextCode = next + 1;
        return next;
    }

    @Override // java.io.InputStream
    public void close() throws IOException {
        this.input.close();
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        int ret = read(this.oneByte);
        if (ret < 0) {
            return ret;
        }
        // Masking maps the signed byte to 0..255, so a 0xFF byte isn't mistaken for end of stream.
        return this.oneByte[0] & 255;
    }

    @Override // java.io.InputStream
    public int read(byte[] output, int offset, int length) throws IOException {
        // Pending bytes are drained first, so expandCode never writes over bytes not yet
        // delivered.
        int bytesRead = readFromStack(output, offset, length);
        while (true) {
            int remaining = length - bytesRead;
            if (remaining > 0) {
                int code = readCode();
                if (code < 0) {
                    // Bytes already copied are returned now, and the negative code comes back on
                    // the next call.
                    if (bytesRead > 0) {
                        count(bytesRead);
                        return bytesRead;
                    }
                    return code;
                }
                bytesRead += readFromStack(output, offset + bytesRead, remaining);
            } else {
                count(bytesRead);
                return bytesRead;
            }
        }
    }
}

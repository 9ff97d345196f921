/*
 * Reads the APK Signing Block that sits just before the ZIP central directory and returns each of
 * its ID-value entries. The call order is: findEocdBuffer reads the file's tail and locates the
 * End of Central Directory record; readCentralDirOffset takes the central directory offset from it
 * and checks it; then the 24-byte footer just below that offset is checked; finally the whole
 * block is read and its pairs are walked. The result is keyed by entry ID, the v2 signature entry
 * is left out, and each value is copied into its own okio Buffer.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util;

import android.util.Pair;
import android.util.SparseArray;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApkSignatureReader {
    private static final int MIN_SIGNING_BLOCK_SIZE = 32; //8(size) + 8(size) + 16(magic)
    private static final long MAGIC_LOW = 0x20676953204b5041L;
    private static final long MAGIC_HIGH = 0x3234206b636f6c42L;
    /**
     * The ZIP comment length is a uint16 field, so 65535 bounds how far before the end of the file
     * the EOCD record can start.
     */
    private static final int MAX_COMMENT_LENGTH = 65535;
    /**
     * The EOCD's fixed part is 22 bytes. Within it, per the ZIP format, offset 12 holds the
     * central directory size, 16 the central directory offset, and 20 the comment length.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_MAGIC = 0x06054b50;
    private static final int EOCD_CD_OFFSET_OFFSET = 16;
    private static final int EOCD_CD_SIZE_OFFSET = 12;
    private static final int EOCD_COMMENT_LENGTH_OFFSET = 20;
    private static final int APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 0x7109871a;

    /**
     * Searches a buffer holding the file's last bytes. It first tries the length read from the
     * final two bytes, then scans backward one byte at a time. It returns the buffer index just
     * past the fixed 22-byte record as first, or null if nothing matches. Example: a 100-byte
     * buffer with no comment checks index 78 first and returns first = 100.
     */
    private static Pair<Integer, Integer> findEocdRecord(ByteBuffer buffer) {
        int capacity = buffer.capacity();
        if (capacity < EOCD_MIN_SIZE) {
            return null;
        }
        int eocdStart = capacity - EOCD_MIN_SIZE;
        int maxCommentLength = Math.min(eocdStart, MAX_COMMENT_LENGTH);
        //read from buffer[buffer.length - 2][offset = 0] (uint16)
        int commentLength = readUint16(buffer, capacity - 2);
        // Fast path: a candidate is accepted only if its signature matches and its own
        // comment-length field equals the length that was read.
        if (commentLength > 0 && commentLength <= maxCommentLength) {
            int candidateEocdStart = capacity - commentLength - EOCD_MIN_SIZE;
            if (candidateEocdStart >= 0 && buffer.getInt(candidateEocdStart) == EOCD_MAGIC &&
                    readUint16(buffer, candidateEocdStart + EOCD_COMMENT_LENGTH_OFFSET) == commentLength) {
                return Pair.create(candidateEocdStart + EOCD_MIN_SIZE, commentLength - 2);
            }
        }
        // A candidate is accepted only when its comment-length field equals its distance to the
        // end of the buffer, which rules out signature bytes that happen to appear inside a
        // comment.
        for (int commentSize = 0; commentSize <= maxCommentLength; commentSize++) {
            int candidateEocdStart = eocdStart - commentSize;
            if (buffer.getInt(candidateEocdStart) == EOCD_MAGIC) {
                int candidateCommentLength = readUint16(buffer, candidateEocdStart + EOCD_COMMENT_LENGTH_OFFSET);
                if (candidateCommentLength == commentSize) {
                    return Pair.create(candidateEocdStart + EOCD_MIN_SIZE, candidateCommentLength);
                }
            }
        }
        return null;
    }

    private static int readUint16(ByteBuffer buffer, int offset) {
        // The mask turns the signed short into 0..65535.
        return buffer.getShort(offset) & 0xffff;
    }

    private static long readUint32(ByteBuffer buffer, int offset) {
        // The long mask keeps values up to 4294967295 from turning negative.
        return buffer.getInt(offset) & 0xffffffffL;
    }

    /**
     * Opens the file read-only, and the finally block closes it on every path, including every
     * IOException thrown for a malformed block.
     */
    public static SparseArray<okio.Buffer> readSigningBlocks(String apkPath) throws IOException {
        ByteBuffer eocd;
        long centralDirOffset;
        RandomAccessFile file = new RandomAccessFile(apkPath, "r");
        try {
            Pair<Integer, ByteBuffer> result = findEocdBuffer(file);
            eocd = result.second;
            ((Buffer) eocd).position(NullUnboxGuard.unboxInteger(result.first));
            // Turns the buffer-relative EOCD start into an absolute file offset by adding where
            // the buffer begins in the file. Example: a 10000-byte file with a 1000-byte tail
            // buffer and EOCD at index 978 gives 9000 + 978 = 9978.
            centralDirOffset = readCentralDirOffset(result.second,
                    (int) (NullUnboxGuard.unboxInteger(result.first) + (file.length() - result.second.capacity())));

            // At least 32 bytes must precede the central directory to hold the smallest possible
            // block.
            if (centralDirOffset < MIN_SIGNING_BLOCK_SIZE) {
                throw new IOException("APK too small for APK Signing Block. ZIP Central Directory offset: " + centralDirOffset);
            }
            ByteBuffer footer = ByteBuffer.allocate(24);//[signing_block_size(8), magic([low: 8,  high: 8)
            footer.order(ByteOrder.LITTLE_ENDIAN);
            file.seek(centralDirOffset - footer.capacity());
            file.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
            if ((footer.getLong(8) != MAGIC_LOW) || (footer.getLong(16) != MAGIC_HIGH)) {
                throw new IOException("No APK Signing Block before ZIP Central Directory");
            }
            // The footer size counts everything after the block's leading 8-byte size field, so
            // the whole block is 8 + blockSize bytes. The upper bound keeps that sum within int
            // range.
            long blockSize = footer.getLong(0);
            if ((blockSize < footer.capacity()) || (blockSize > Integer.MAX_VALUE - 8L)) {
                throw new IOException("APK Signing Block size out of range: " + blockSize);
            }
            int bufferSize = (int) (8 + blockSize);
            // Example: central directory at 5000 and blockSize 1000 give bufferSize 1008, so the
            // block starts at 3992.
            long blockStartOffset = centralDirOffset - bufferSize;
            if (blockStartOffset < 0) {
                throw new IOException("APK Signing Block offset out of range: " + blockStartOffset);
            }
            ByteBuffer block = ByteBuffer.allocate(bufferSize);
            block.order(ByteOrder.LITTLE_ENDIAN);
            file.seek(blockStartOffset);
            file.readFully(block.array(), block.arrayOffset(), block.capacity());
            // getLong() reads the leading size copy and moves the position to 8, the first pair.
            long blockSizeCopy = block.getLong();
            if (blockSizeCopy != blockSize) {
                throw new IOException("APK Signing Block sizes in header and footer do not match: " + blockSizeCopy + " vs "
                        + blockSize);
            }
            ((Buffer) block).limit(block.limit() - footer.capacity());
            //[idValuePairs][block_size_footer: 8][low magic: 8, high magic: 8)]
            int entryId = 0;
            // With the limit pulled back by 24 bytes, the loop sees only the pairs and never the
            // footer.
            SparseArray<okio.Buffer> result1 = new SparseArray<>();
            while (block.hasRemaining()) {
                entryId++;
                if (block.remaining() < 8) {
                    throw new IOException("Insufficient data to read size of APK Signing Block entry #" + entryId);
                }
                // Each pair's size covers its 4-byte ID plus its value, so it must be at least 4.
                long size = block.getLong();
                //pairs[entrySize(8), [entryId, little-endian(4)], [value(entrySize - 4)]]
                if ((size < 4) || (size > Integer.MAX_VALUE)) {
                    throw new IOException("APK Signing Block entry #" + entryId + " size out of range: " + size);
                }
                int sizeInt = (int) size;
                int entryStartOffset = block.position();
                int nextEntryOffset = entryStartOffset + sizeInt;
                // Checked before reading the ID, so a size that runs past the pairs area fails
                // here instead of reading footer bytes.
                if (sizeInt > block.remaining()) {
                    throw new IOException("APK Signing Block entry #" + entryId + " size out of range: " + sizeInt
                            + ", available: " + block.remaining());
                }
                // Example: size 12 means a 4-byte ID and an 8-byte value, and the next entry
                // starts 12 bytes after entryStartOffset.
                int id = block.getInt();
                //忽略 v2 签名块
                if (id != APK_SIGNATURE_SCHEME_V2_BLOCK_ID) {
                    okio.Buffer ownEntry = new okio.Buffer();
                    // Indexing block.array() by position() is correct because ByteBuffer.allocate
                    // gives an array offset of 0.
                    ownEntry.write(block.array(), block.position(), sizeInt - 4);
                    result1.put(id, ownEntry);
                }
                ((Buffer) block).position(nextEntryOffset);
            }
            return result1;
        } finally {
            file.close();
        }
    }

    /**
     * Reads the last min(65535, fileSize - 22) + 22 bytes, which is enough to hold the EOCD with
     * the longest possible comment. Example: a 30-byte file is read whole (8 + 22). It returns the
     * EOCD start index inside that buffer together with the buffer.
     */
    private static Pair<Integer, ByteBuffer> findEocdBuffer(RandomAccessFile file) throws IOException {
        long fileSize = file.length();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new IOException("File is too short: " + fileSize);
        }
        ByteBuffer eocd = ByteBuffer.allocate((int) Math.min(MAX_COMMENT_LENGTH, fileSize - EOCD_MIN_SIZE) + EOCD_MIN_SIZE);
        eocd.order(ByteOrder.LITTLE_ENDIAN);
        file.seek(fileSize - eocd.capacity());
        file.readFully(eocd.array(), eocd.arrayOffset(), eocd.capacity());
        Pair<Integer, Integer> result = findEocdRecord(eocd);
        if (result == null) {
            throw new IOException("ZIP End of Central Directory record not found");
        }
        // Converts findEocdRecord's end-of-record index back to the record's start.
        int eocdOffset = NullUnboxGuard.unboxInteger(result.first) - EOCD_MIN_SIZE;
        return Pair.create(eocdOffset, eocd);
    }

    /**
     * eocdOffset is absolute in the file. The central directory must start no later than the EOCD
     * and end exactly where the EOCD begins. Example: offset 9000 and size 978 pass for EOCD 9978;
     * size 900 throws.
     */
    private static long readCentralDirOffset(ByteBuffer eocd, int eocdOffset) throws IOException {
        long centralDirOffset = readUint32(eocd, eocd.position() + EOCD_CD_OFFSET_OFFSET);
        if (centralDirOffset > eocdOffset) {
            throw new IOException("ZIP Central Directory offset out of range: " + centralDirOffset
                    + ". ZIP End of Central Directory offset: " + eocdOffset);
        }
        long centralDirSize = readUint32(eocd, eocd.position() + EOCD_CD_SIZE_OFFSET);
        boolean zipAligned = (centralDirOffset + centralDirSize) == eocdOffset;
        if (!zipAligned) {
            throw new IOException("ZIP Central Directory is not immediately followed by End of Central Directory");
        }
        return centralDirOffset;
    }
}

/*
 * Reads one fixed-size slice of a file as a stream of its own. The constructor skips to chunkIndex
 * × chunkSize and records how many bytes that slice holds. Every read, skip and available call is
 * capped by that remaining count, so the stream ends at the chunk's end rather than the file's.
 * FileUtil's chunk request body uses it to send one piece of a file.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits given file into chunks of chunkSize and exposes given chunk indexed by chunkIndex as an InputStream
 */
public class ChunkInputStream extends InputStream {

    private final FileInputStream inputStream;

    /**
     * Bytes left in this chunk; reads report end of stream once it reaches zero. For a 250-byte
     * file with chunkSize 100, chunk 2 starts at offset 200 and holds min(50, 100) = 50 bytes.
     */
    private long remainingBytes;

    public ChunkInputStream(File file, long chunkIndex, long chunkSize) throws IOException {
        inputStream = new FileInputStream(file);
        long stream_offset = chunkIndex * chunkSize;
        inputStream.skip(stream_offset);

        remainingBytes = Math.min(file.length() - stream_offset, chunkSize);
    }

    @Override
    public int read() throws IOException {
        if(remainingBytes <= 0) {
            return -1;
        }

        int byteRead = inputStream.read();

        if(byteRead != -1) {
            remainingBytes--;
        }
        return byteRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if(remainingBytes <= 0) {
            return -1;
        }

        // The requested length is clamped to what remains, so a read never spills into the next
        // chunk. The int cast cannot overflow because the minimum is at most length.
        int bytesRead = inputStream.read(buffer, offset, (int)Math.min(length, remainingBytes));
        if(bytesRead > 0) {
            remainingBytes -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public long skip(long n) throws IOException {
        n = Math.min(n, remainingBytes);
        long skipped = inputStream.skip(n);
        remainingBytes -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int)Math.min(inputStream.available(), remainingBytes);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}

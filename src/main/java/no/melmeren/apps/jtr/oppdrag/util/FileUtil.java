/*
 * Static file helpers used for local copies and uploads. They compute SHA-1 hex digests of a file
 * or of content copied from a Uri, handle relative paths, filenames and extensions, and rename a
 * file without overwriting an existing target. There is also an OkHttp request body that streams
 * one chunk of a file through ChunkInputStream. Every stream here is opened in try-with-resources,
 * so it is closed even when reading or writing fails.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileUtil {
    /**
     * 64 KiB; every read loop in this class uses a buffer of this size.
     */
    public static final int BUFFER_SIZE = 64 * 1024;

    private FileUtil() {
        // Do not instantiate
    }

    public static String getFileSha1Digest(File file) throws IOException {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in an unchecked exception, so callers only need to handle IOException.
            throw new RuntimeException("This version of Java does not support MessageDigest SHA1");
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        try (FileInputStream fis = new FileInputStream(file)) {
            int n = 0;
            // The loop stops at end of file, where read returns -1. Each block is fed to the
            // digest with its actual length n, not the full buffer size.
            while ((n = fis.read(buffer, 0, BUFFER_SIZE)) > 0) {
                messageDigest.update(buffer, 0, n);
            }
        }

        byte[] digestArray = messageDigest.digest();
        StringBuilder buf_ = new StringBuilder(digestArray.length * 2);
        // Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 gives a 40-character
        // string. Negative bytes such as -1 print as "ff".
        for (int i = 0; i < digestArray.length; i++) {
            buf_.append(String.format("%02x", digestArray[i]));
        }
        return buf_.toString();
    }

    public static String copyUriToFileAndCalculateSha1(Context context, Uri uri, File outputFile) throws IOException {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("This version of Java does not support MessageDigest SHA1");
        }

        // The digest and the output file are fed from the same buffer in a single pass. The
        // returned hash therefore matches exactly the bytes written to outputFile.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(outputFile)) {

            int input;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((input = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, input);
                outputStream.write(buffer, 0, input);
            }
        }

        byte[] sha1ByteArray = messageDigest.digest();
        StringBuilder buf_ = new StringBuilder(sha1ByteArray.length * 2);
        for (int i = 0; i < sha1ByteArray.length; i++) {
            buf_.append(String.format("%02x", sha1ByteArray[i]));
        }
        return buf_.toString();
    }

    public static String getRelativePath(String filePath, String basePath) {
        // basePath must be followed by '/' at the start of filePath. "/a/b/c.txt" with base "/a"
        // returns "b/c.txt". "/ab/c" with base "/a" throws, because "/a/" is not a prefix.
        if (!filePath.startsWith(basePath + "/")) throw new RuntimeException("filePath and basePath are not related");
        return filePath.substring(basePath.length() + 1);
    }

    public static void writeInputStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int input;
            while ((input = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, input);
            }
        }
    }

    public static String sanitizeFilename(String filename) {
        // Each run of characters outside the allowed set, including spaces and dots, becomes a
        // single underscore. For example, "my photo (1).jpg" becomes "my_photo_1_jpg".
        return filename.replaceAll("[^a-zA-Z0-9-_]+", "_");
    }

    public static String getExtension(String filename) {

        // Requiring lastIndexOf to be greater than 0 ignores a dot at position 0. So ".profile"
        // and "README" both return an empty string, while "a.tar.gz" returns "gz".
        if((filename != null) && (filename.lastIndexOf('.') > 0)) {
            return filename.substring( filename.lastIndexOf('.')+1);
        }
        return "";
    }

    public static void nonDestructivelyRenameFile(File from, File to) {
        if(from.exists()) {
            // If the target already exists, the source is deleted and the target keeps its
            // content. A missing source does nothing.
            if (to.exists()) {
                from.delete();
            } else {
                from.renameTo(to);
            }
        }
    }

    public static RequestBody getChunkRequestBody(final MediaType contentType, final File file, final int chunkIndex, final long chunkSize) {
        return new RequestBody() {
            @Nullable
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Must match what writeTo sends, using the same offset and minimum as
                // ChunkInputStream. The last chunk is shorter: a 250-byte file with chunkSize 100
                // gives 50 for chunk 2. The multiplication is done in long because chunkSize is
                // long.
                return Math.min(file.length() - (chunkIndex * chunkSize), chunkSize);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // A fresh chunk stream is opened on every call, so the body can be written more
                // than once.
                try(InputStream inputStream = new ChunkInputStream(file, chunkIndex, chunkSize);
                    Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }
}

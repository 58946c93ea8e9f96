/*
 * Rebuilds a file from a base file and a binary delta. The patch holds an eight-byte magic, then a
 * big-endian header length, then a UTF-8 JSON header with ops and the expected to_size, then one
 * zlib stream holding all literal bytes. Each op either copies a range of the base or takes the
 * next bytes of that stream. The output is those pieces joined in op order.
 */
package ir.teldelor.next;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApkPatch {
    private static final byte[] MAGIC = "FKAPKD1\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * A format error, short input or size mismatch throws IOException and can leave a partial
     * output file; try-with-resources closes all three streams either way.
     */
    static void apply(File base, File patch, File output) throws IOException {
        Inflater inflater = new Inflater();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(patch), 64 * 1024));
             RandomAccessFile source = new RandomAccessFile(base, "r");
             OutputStream destination = new BufferedOutputStream(new FileOutputStream(output), 256 * 1024)) {
            byte[] magic = new byte[MAGIC.length]; in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("patch format");
            // The header must be 1 byte to 4 MiB, so a corrupt length cannot force a huge
            // allocation.
            int headerLength = in.readInt(); if (headerLength <= 0 || headerLength > 4 * 1024 * 1024) throw new IOException("patch header");
            byte[] headerBytes = new byte[headerLength]; in.readFully(headerBytes);
            JSONObject header; JSONArray operations;
            try { header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8)); operations = header.optJSONArray("ops"); }
            catch (Exception error) { throw new IOException("patch header"); }
            if (operations == null) throw new IOException("patch ops");
            long sourceLength = source.length();
            // Literal data starts right after the header, so this wrapper is created only once the
            // header bytes are consumed.
            InputStream compressed = new InflaterInputStream(in, inflater, 64 * 1024);
            byte[] buffer = new byte[64 * 1024];
            long written = 0, newOffset = 0;
            for (int index = 0; index < operations.length(); index++) {
                JSONArray operation = operations.optJSONArray(index); if (operation == null || operation.length() != 3) throw new IOException("patch op");
                String action = operation.optString(0); long offset = operation.optLong(1, -1), length = operation.optLong(2, -1);
                if (offset < 0 || length < 0) throw new IOException("patch op");
                if ("C".equals(action)) {
                    if (offset + length > sourceLength) throw new IOException("patch range");
                    // Copy ranges may repeat or go backwards, since each one seeks the base
                    // afresh.
                    source.seek(offset); for (long remaining = length; remaining > 0; ) {
                        int read = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read <= 0) throw new EOFException(); destination.write(buffer, 0, read); remaining -= read;
                    }
                } else if ("L".equals(action)) {
                    // Literal offsets count within the decompressed stream and must equal the
                    // total of earlier literal lengths, because that stream only reads forward:
                    // after L 0 20 the next literal must start at 20.
                    if (offset != newOffset) throw new IOException("patch order");
                    for (long remaining = length; remaining > 0; ) {
                        int read = compressed.read(buffer, 0, (int) Math.min(buffer.length, remaining)); if (read <= 0) throw new EOFException();
                        destination.write(buffer, 0, read); remaining -= read;
                    }
                    newOffset += length;
                } else throw new IOException("patch op");
                // Both kinds of op add to the output size. Interruption is checked once per op, so
                // a cancel takes effect between ops, not inside one.
                written += length; if (Thread.interrupted()) throw new InterruptedIOException();
            }
            // For ops C 0 100, L 0 20, L 20 5 the output is 125 bytes, so to_size must be 125; a
            // missing to_size reads as -1 and always fails.
            if (written != header.optLong("to_size", -1)) throw new IOException("patch size");
        } finally {
            // A supplied inflater is not ended by its stream, so it is ended here.
            inflater.end();
        }
    }
}

package com.renterio.packager.service.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Various zip manipulation helper methods.
 */
public class ZipUtils {

    /**
     * The size of the buffer used to read/write streams.
     */
    private static final int BUFFER_SIZE = 8096;

    private ZipUtils() {}

    /**
     * Creates a Zip file from a map of streams. The keys of the map is the
     * filename of the streams in the zip.
     *
     * @param entries
     *            Map of streams to add into zip. Keys are used as filenames for
     *            streams.
     * @return The new zip file as a ByteArrayInputStream. Array is
     *         random-accessible.
     * @throws java.io.IOException
     *             If an I/O error has occurred.
     */
    public static ByteArrayInputStream createZipFile(Map<String, InputStream> entries, String zipName) throws IOException {
        ByteArrayOutputStream baos = null;
        ZipOutputStream zout = null;

        try {
            baos = new ByteArrayOutputStream();
            zout = new ZipOutputStream(baos);
            byte[] buffer = new byte[BUFFER_SIZE];

            // Entries are written in the map's iteration order, one zip entry per key.
            for (Map.Entry<String, InputStream> entry : entries.entrySet()) {
                InputStream is = entry.getValue();
                zout.putNextEntry(new ZipEntry(entry.getKey()));

                try {
                    int length;
                    // Copies the stream in chunks of up to BUFFER_SIZE bytes.
                    while ((length = is.read(buffer)) > 0) {
                        zout.write(buffer, 0, length);
                    }
                } finally {
                    // Each input stream is closed here, even when copying fails, so the caller
                    // must not reuse the streams after this call.
                    is.close();
                    zout.closeEntry();
                }
            }
        } finally {
            if (zout != null) {
                // Closing finishes the archive and writes its trailing directory. This must happen
                // before the byte array is taken, or the zip is incomplete.
                zout.close();
            }
        }

        return baos != null ? new ByteArrayInputStream(baos.toByteArray()) : null;
    }
}

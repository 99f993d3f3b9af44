package com.renterio.packager.service.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Various stream and byte array helper methods.
 */
public class IOUtils {

    /**
     * The size of the buffer used to read streams.
     */
    private static final int BUFFER_SIZE = 8096;

    private IOUtils() {}

    /**
     * Reads the stream to its end into memory, so the data outlives the
     * stream (e.g. a ZipInputStream positioned at one entry).
     *
     * @param is
     *            The stream to read.
     * @return A new stream over the bytes read.
     * @throws java.io.IOException
     *             If an I/O error has occurred.
     */
    public static InputStream toInputStream(InputStream is) throws IOException {
        return new ByteArrayInputStream(toByteArray(is));
    }

    /**
     * Reads the stream to its end into a byte array.
     *
     * @param is
     *            The stream to read.
     * @return The bytes read.
     * @throws java.io.IOException
     *             If an I/O error has occurred.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = is.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }

    /**
     * Creates a stream over the string's bytes in
     * {@link Constants#DEFAULT_ENCODING}.
     *
     * @param str
     *            The string to read.
     * @return A new stream over the encoded string.
     * @throws java.io.UnsupportedEncodingException
     *             If the default encoding is not supported.
     */
    public static InputStream toInputStream(String str) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(str.getBytes(Constants.DEFAULT_ENCODING));
    }

    /**
     * Concatenates two byte arrays.
     *
     * @param a
     *            The first array.
     * @param b
     *            The array appended after the first.
     * @return A new array holding a, then b.
     */
    public static byte[] mergeArrays(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }
}

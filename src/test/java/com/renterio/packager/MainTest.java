/*
 * Runs the command-line entry point end to end against the receiver-side service from TestKeys.
 * The pack test finds the one new package Main writes and unpacks it; the unpack test builds a
 * package, writes it under a fixed name and reads the XML Main prints. Each test deletes the file
 * it leaves behind.
 */
package com.renterio.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MainTest {

    private static final String UNPACK_FILE = "20170130T141128045Z_125774645.zip";

    /**
     * Lists package files in the working directory, meaning names ending in an underscore,
     * Constants.GIIN and .zip.
     */
    private static Set<File> packages() {
        File[] files = new File(".").listFiles((dir, name) -> name.endsWith("_" + Constants.GIIN + ".zip"));
        return new HashSet<File>(Arrays.asList(files));
    }

    @Test
    public void packWritesPackageForReceiver() throws Exception {
        Set<File> before = packages();
        Main.main("pack");
        Set<File> written = packages();
        // The difference leaves only what this run wrote, so packages left by earlier runs do not
        // count.
        written.removeAll(before);
        assertEquals(1, written.size());
        File pkg = written.iterator().next();
        try {
            String zip = Base64.getEncoder().encodeToString(Main.readFile(pkg.getPath()));
            // unpack takes the package as Base64 text, hence the encoding above.
            String payload = TestKeys.receiverService().unpack(zip).getPayload();
            TestKeys.assertSameDocument(Main.readFile(Constants.PAYLOAD, Charset.forName("UTF-8")),
                                        Base64.getDecoder().decode(payload));
        } finally {
            pkg.delete();
        }
    }

    @Test
    public void unpackPrintsXmlOfPackageForSender() throws Exception {
        String xml = Main.readFile(Constants.PAYLOAD, Charset.forName("UTF-8"));
        // Constants.USA_GIIN goes in as sender and Constants.GIIN as receiver, in the order pack
        // takes them.
        String pkg = TestKeys.receiverService().pack(Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")),
                                                     Constants.USA_GIIN, Constants.GIIN).getPkg();
        FileOutputStream fos = new FileOutputStream(UNPACK_FILE);
        fos.write(Base64.getDecoder().decode(pkg));
        fos.close();

        // The original stream is restored in finally, so later output reaches the console even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Main.main("unpack");
        } finally {
            System.setOut(out);
            new File(UNPACK_FILE).delete();
        }
        String text = printed.toString("UTF-8");
        // Text printed before the XML declaration is skipped, and trailing line breaks are
        // trimmed.
        TestKeys.assertSameDocument(xml, text.substring(text.indexOf("<?xml")).trim().getBytes("UTF-8"));
    }

    @Test
    public void unknownOrExtraArgumentsAreRejected() {
        // Both an unknown command and a second command must be rejected.
        assertThrows(IllegalArgumentException.class, () -> Main.main("zip"));
        assertThrows(IllegalArgumentException.class, () -> Main.main("pack", "unpack"));
    }
}

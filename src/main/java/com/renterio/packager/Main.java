/*
 * Command-line entry point that either packs a configured payload or unpacks a fixed zip file
 * through the SecurePackagerService interface. The constructor must initialize the service before
 * main calls pack or unpack. Packing reads the payload as UTF-8, Base64-encodes it, packs it with
 * the two GIIN values, and writes the decoded package to a file named by the returned sender file
 * id. Unpacking Base64-encodes the zip bytes and prints the decoded payload.
 */
package com.renterio.packager;

import com.renterio.packager.model.SecurePackagerResult;
import com.renterio.packager.model.SecureUnpackerResult;
import com.renterio.packager.service.SecurePackagerService;
import com.renterio.packager.service.impl.SecurePackagerServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;

public class Main {
    
    private static final String UNPACK = "unpack";
    private static final String PACK = "pack";
    
    private SecurePackagerService pkger = null;
        
    
    /**
     * Maps the sender keystore settings and the receiver keystore settings onto the parameter
     * names the service reads; a null constant is passed through unchanged.
     */
    public Main() throws Exception {
        pkger = new SecurePackagerServiceImpl();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SENDER_KEYSTORE", Constants.KEYSTORE);
        params.put("SENDER_KEYSTORE_PASS", Constants.KEYSTORE_PASS);
        params.put("SENDER_KEYSTORE_KEY", Constants.KEYSTORE_KEY);

        params.put("RECEIVER_KEYSTORE", Constants.KEYSTORE_USA);
        params.put("RECEIVER_KEYSTORE_PASS", Constants.KEYSTORE_USA_PASS);
        params.put("RECEIVER_KEYSTORE_KEY", Constants.KEYSTORE_USA_KEY);
        pkger.initialize(params);
    }
    

    public static void main(String... args) throws Exception {
        // With no argument this is null, which takes the pack branch below, the same as "pack".
        String mode = getMode(args);
        
        System.out.println("Working Directory = " + System.getProperty("user.dir"));
        System.out.println("JAVA = " + System.getProperty("java.class.path"));      
        Main m = new Main();
        if (UNPACK.equals(mode)) {
            // The service accepts the zip only as Base64 text, so the raw file bytes are encoded
            // first.
            String zip = Base64.getEncoder().encodeToString(readFile("20170130T141128045Z_125774645.zip"));
            SecureUnpackerResult res = m.pkger.unpack(zip);
            byte bytes[] = Base64.getDecoder().decode(res.getPayload());
            System.out.println(new String(bytes));
            
        } else {
            long startTime = System.currentTimeMillis();
            String xml = readFile(Constants.PAYLOAD, Charset.forName("UTF-8"));
            String base64String = Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"));
            SecurePackagerResult res = m.pkger.pack(base64String, Constants.GIIN, Constants.USA_GIIN);
            byte data[] = Base64.getDecoder().decode(res.getPkg());
            long endTime   = System.currentTimeMillis();
            // The elapsed milliseconds cover reading, encoding, packing and decoding, but not the
            // file write below.
            System.out.println("Execution time " + (endTime - startTime));
            FileOutputStream fos = null;
            
            try {
                // The file is written to the working directory under the returned sender file id,
                // which already ends in .zip.
                fos = new FileOutputStream(new File(res.getSenderFileId()));
                fos.write(data);
            } finally {
                if (fos != null) fos.close();
            }
        }
    }
    
    /**
     * Reads the whole file into one array sized from its length.
     */
    public static byte[] readFile(String path) throws IOException {
      RandomAccessFile f = new RandomAccessFile(path, "r");
      try {
          byte[] data = new byte[(int) f.length()];
          f.read(data);
          return data;
      } finally {
          f.close();
      }
    }
    
    public static String readFile(String path, Charset encoding) throws IOException {
        
        return new String(readFile(path), encoding);
    }
    
    /**
     * Accepts zero or one argument: [] gives null, ["pack"] gives "pack", and ["x"] or ["pack",
     * "x"] throws IllegalArgumentException.
     */
    private static String getMode(String[] args) {
        if (args.length > 1) {
            throw new IllegalArgumentException("Invalid number of arguments passed.");
        }
        if (args.length == 1) {
            if (!UNPACK.equals(args[0]) && !PACK.equals(args[0])) {
                throw new IllegalArgumentException("Illegal argument passed.");
            }
            return args[0];
        }
        return null;
    }

}

/*
 * Contract for turning Base64 XML into a signed, encrypted Base64 package and back; one of the
 * initialize methods must run before pack or unpack.
 */
package com.renterio.packager.service;

import com.renterio.packager.model.SecurePackagerResult;
import com.renterio.packager.model.SecureUnpackerResult;
import com.renterio.packager.service.util.exception.SecurePackagerException;

import java.security.cert.X509Certificate;
import java.util.Map;

public interface SecurePackagerService {
    
    public void initialize(Map<String, String> params);
    
    /**
     * This variant takes the recipient certificate directly instead of loading it from a keystore
     * named in params.
     */
    public void initialize(Map<String, String> params, X509Certificate cert);
        
    /**
     * Both the input and the returned package are Base64 text.
     */
    public SecurePackagerResult pack(String base64xml, 
                                     String senderGIIN, 
                                     String receiverGIIN);
        
    public SecureUnpackerResult unpack(String base64zip) 
        throws SecurePackagerException;

}

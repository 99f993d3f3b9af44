package com.renterio.packager.model;

public class SecureUnpackerResult {

    private String payload;

    /**
     * Unpacked XML, Base64 encoded
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Unpacked XML, Base64 encoded
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

}

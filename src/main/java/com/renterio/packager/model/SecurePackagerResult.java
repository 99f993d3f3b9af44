/*
 * Holder for the output of packing: SecurePackager.createPkg fills in the creation timestamp, the
 * sender file id and the Base64 package, and Main writes the decoded package to a file named by
 * the sender file id.
 */
package com.renterio.packager.model;

public class SecurePackagerResult {
    
    private String senderFileId;
    /**
     * createPkg formats this as GMT time to whole seconds, followed by a literal Z.
     */
    private String fileCreateTs;
    /**
     * createPkg does not set this field or the next two, so after packing they stay null.
     */
    private String fileFormatCd;
    private String binaryEncodingSchemeCd;
    private String communicationType;
    /**
     * Base64 text of the outer zip built by createPkg; decode it to get the bytes that are written
     * to disk.
     */
    private String pkg;
    
    /**
     * Senders File Id
     */
    public String getSenderFileId() {
        return senderFileId;
    }
    
    /**
     * Senders File Id
     */
    public void setSenderFileId(String senderFileId) {
        this.senderFileId = senderFileId;
    }
    
    public String getFileCreateTs() {
        return fileCreateTs;
    }
    
    public void setFileCreateTs(String fileCreateTs) {
        this.fileCreateTs = fileCreateTs;
    }
    
    public String getFileFormatCd() {
        return fileFormatCd;
    }
    
    public void setFileFormatCd(String fileFormatCd) {
        this.fileFormatCd = fileFormatCd;
    }
    
    public String getBinaryEncodingSchemeCd() {
        return binaryEncodingSchemeCd;
    }
    
    public void setBinaryEncodingSchemeCd(String binaryEncodingSchemeCd) {
        this.binaryEncodingSchemeCd = binaryEncodingSchemeCd;
    }
    
    public String getCommunicationType() {
        return communicationType;
    }
    
    public void setCommunicationType(String communicationType) {
        this.communicationType = communicationType;
    }
    
    public String getPkg() {
        return pkg;
    }
    
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

}

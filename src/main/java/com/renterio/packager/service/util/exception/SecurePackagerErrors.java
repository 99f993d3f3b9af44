package com.renterio.packager.service.util.exception;

/**
 * All error codes and error message templates for various Secure Packager
 * library exceptions. Error messages are described as templates to easily
 * provide relevant data.
 */
public enum SecurePackagerErrors {
    /**
     * Each template is a String.format pattern. Callers must pass one argument per %s; NDC takes
     * two.
     */
    NDP("NDP", "Invalid zip package file: %s"),
    NDC("NDC", "Failed %s decryption: %s"),
    NSC("NSC", "Failed digital signature check on the payload file: %s"),
    /**
     * 48 equals the 32-byte AES key plus the 16-byte IV in EncryptionUtils. Keep this text in step
     * if those sizes change.
     */
    NKS("NKS", "Incorrect AES key size (expected: 48, received: %s");

    private final String code;
    private final String messageTemplate;

    private SecurePackagerErrors(String code, String messageTemplate) {
        this.code = code;
        this.messageTemplate = messageTemplate;
    }

    public String getCode() {
        return code;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }
}

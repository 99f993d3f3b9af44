package com.renterio.packager.service.util.exception;

/**
 * Secure packager library exception with dynamic message arguments and
 * predefined error code. See {@link SecurePackagerErrors}.
 */
public class SecurePackagerException extends Exception {

    private final String errorCode;

    public SecurePackagerException(SecurePackagerErrors error, Object... msgArgs) {
        // The message is formatted once, here. Too few arguments for the template's placeholders
        // makes String.format throw, and extra arguments are ignored.
        super(String.format(error.getMessageTemplate(), msgArgs));
        this.errorCode = error.getCode();
    }

    public String getErrorCode() {
        return errorCode;
    }
}

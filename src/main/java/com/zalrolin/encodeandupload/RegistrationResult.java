package com.zalrolin.encodeandupload;

/**
 * The outcome of a register call: the server's message, and the user's token on success.
 */
public class RegistrationResult {
    public final boolean success;
    public final String message;
    public final String token;

    public RegistrationResult(boolean success, String message, String token) {
        this.success = success;
        this.message = message;
        this.token = token;
    }
}

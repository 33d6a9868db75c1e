/*
 * Callbacks Manager uses to report status text and registration.
 */
package com.zalrolin.encodeandupload;

public interface StatusListener {
    void statusChanged(String status);
    void registered();
}

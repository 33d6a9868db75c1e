package com.zalrolin.encodeandupload;

/**
 * Manager uses only the file name taken from url.
 */
public interface TranscoderListener {
    void finished(String url);
    void error(String url);
}

package com.zalrolin.encodeandupload;

/**
 * Manager uses only the file name taken from inputPath.
 */
public interface TranscoderListener {
    void finished(String inputPath);
    void error(String inputPath);
}

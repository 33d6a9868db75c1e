/*
 * Receives the uploaded file names whenever Manager refreshes that list.
 */
package com.zalrolin.encodeandupload;

import java.util.LinkedList;

public interface UploadedListListener {
    void listChanged(LinkedList<String> uploaded);
}

package com.zalrolin.encodeandupload;

import com.zalrolin.encodeandupload.gui.MainFrame;

import javax.swing.SwingUtilities;

/**
 * Builds the window on the Swing thread, then starts watching if user, token and folder are
 * stored.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        final Manager manager = new Manager();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                new MainFrame(manager);
            }
        });
        manager.start();
    }
}

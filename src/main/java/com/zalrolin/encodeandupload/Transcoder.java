package com.zalrolin.encodeandupload;

/**
 * Runs ffmpeg (from PATH) in the background: H.264 video at the quality's bitrate and scale, AAC
 * audio, in an MP4 container. The listener gets the input path when it ends.
 */
public class Transcoder {
    private TranscoderListener listener;

    public void setTranscoderListener(TranscoderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once. Exit code 0 calls finished, anything else (ffmpeg missing too) calls error.
     */
    public void transcode(final String input, String output, QualitySetting quality) {
        // The frame size is scaled and rounded down to even numbers, which H.264 needs.
        String scale = "scale=trunc(iw*" + quality.getScale() + "/2)*2:trunc(ih*" + quality.getScale() + "/2)*2";
        final ProcessBuilder builder = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-i", input,
                "-c:v", "libx264", "-b:v", quality.getVb() + "k", "-vf", scale, "-c:a", "aac", output);
        // ffmpeg's output goes nowhere, so it can never fill a pipe and stall the process.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = builder.start().waitFor() == 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
                if (success) {
                    listener.finished(input);
                } else {
                    listener.error(input);
                }
            }
        }).start();
    }
}

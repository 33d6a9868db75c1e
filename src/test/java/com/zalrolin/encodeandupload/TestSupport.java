package com.zalrolin.encodeandupload;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import videoservice.VideoServiceStub;

/**
 * The program's state folder under the tests' user.home, the video API and S3 replacements, clips
 * made with ffmpeg, and a listener that records what Manager reports.
 */
final class TestSupport {
    static final File STATE = new File(System.getProperty("user.home"), ".myzinky");
    private static VideoServiceStub services;

    private TestSupport() {
    }

    /** Empties the state folder, so the next Manager starts as on a first run. */
    static void resetState() {
        STATE.mkdirs();
        for (File file : STATE.listFiles()) {
            file.setWritable(true);
            file.delete();
        }
    }

    static String stateFile(String name) {
        return new File(STATE, name).getAbsolutePath();
    }

    /** Starts both replacements once for all tests and points the program at them. */
    static synchronized VideoServiceStub services() throws Exception {
        if (services == null) {
            services = VideoServiceStub.start(0, 0);
        }
        System.setProperty("encodeandupload.apiUrl", services.apiUrl());
        System.setProperty("encodeandupload.s3Endpoint", services.s3Endpoint());
        return services;
    }

    /** A client of the S3 replacement with the identity that the API replacement hands out. */
    static AmazonS3Client s3() throws Exception {
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(VideoServiceStub.IDENTITY, VideoServiceStub.CREDENTIAL));
        s3.setEndpoint(services().s3Endpoint());
        return s3;
    }

    /** The stored object of that file name, whichever user's folder holds it, or null. */
    static S3ObjectSummary stored(String name) throws Exception {
        for (S3ObjectSummary object : s3().listObjects(VideoServiceStub.BUCKET).getObjectSummaries()) {
            if (object.getKey().endsWith("/" + name)) {
                return object;
            }
        }
        return null;
    }

    /** A one-second test pattern made by ffmpeg. */
    static File clip(File folder, String name) throws Exception {
        File clip = new File(folder, name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=1:size=160x120:rate=10", clip.getAbsolutePath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg could not make " + name);
        }
        return clip;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    static class Recorder implements StatusListener, UploadedListListener {
        final List<String> statuses = new CopyOnWriteArrayList<String>();
        volatile LinkedList<String> uploaded;

        @Override
        public void statusChanged(String status) {
            statuses.add(status);
        }

        @Override
        public void registered() {
        }

        @Override
        public void listChanged(LinkedList<String> uploaded) {
            this.uploaded = uploaded;
        }
    }
}

/*
 * Runs Manager against an empty state folder and the local API and S3 replacements, with one
 * Recorder set as both listeners to capture every status and uploaded list reported. The tests
 * cover the stored quality setting, the per-folder done lists, the whole path from a new video
 * through ffmpeg to S3 with a forced re-upload, and the two failure paths. The pipeline tests poll
 * the recorder with waitFor because Transcoder reports from its own thread, and they need ffmpeg
 * on PATH.
 */
package com.zalrolin.encodeandupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Manager manager;
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh Recorder.
     */
    private TestSupport.Recorder recorder = new TestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        TestSupport.services();
        manager = new Manager();
        // The listeners are set before start, so no early status is missed.
        manager.setStatusChangedListener(recorder);
        manager.setUploadedListListener(recorder);
    }

    @After
    public void tearDown() {
        manager.cleanup();
    }

    @Test
    public void qualityIsStoredAndAnUnknownOneGivesHigh() throws Exception {
        manager.setQuality(QualitySetting.LOW);
        // A second Manager that reads LOW shows the setting is persisted, not only held in memory.
        assertEquals(QualitySetting.LOW, new Manager().getQuality());

        // The config file is overwritten with a quality name that matches no QualitySetting, and
        // the test expects this to fall back to HIGH.
        FileWriter writer = new FileWriter(TestSupport.stateFile("mzConfig.txt"));
        writer.write("TRANSCODING_QUALITY=Ultra\n");
        writer.close();
        assertEquals(QualitySetting.HIGH, new Manager().getQuality());
    }

    @Test
    public void eachFoldersDoneListsComeBackWhenSwitchingBack() throws Exception {
        // Every folder shares these two list paths, so the test expects Manager to swap their
        // contents when the folder changes: a's lists are written while a is set, then b's lists
        // while b is set.
        String encoded = TestSupport.stateFile("mzEncoded.txt");
        String uploaded = TestSupport.stateFile("mzUpload.txt");
        manager.setFolder(temp.newFolder("a").getAbsolutePath());
        FolderWatcher.saveOldFiles(new LinkedList<String>(Arrays.asList("a.avi")), encoded);
        FolderWatcher.saveOldFiles(new LinkedList<String>(Arrays.asList("a.mp4")), uploaded);
        manager.setFolder(temp.newFolder("b").getAbsolutePath());
        FolderWatcher.saveOldFiles(new LinkedList<String>(Arrays.asList("b1.mov", "b2.mkv")), encoded);
        FolderWatcher.saveOldFiles(new LinkedList<String>(), uploaded);

        // The folder is rebuilt from its path, because newFolder would throw for a name that
        // already exists.
        manager.setFolder(new File(temp.getRoot(), "a").getAbsolutePath());
        assertEquals(Arrays.asList("a.avi"), FolderWatcher.readOldFiles(encoded));
        assertEquals(Arrays.asList("a.mp4"), FolderWatcher.readOldFiles(uploaded));
        manager.setFolder(new File(temp.getRoot(), "b").getAbsolutePath());
        assertEquals(Arrays.asList("b1.mov", "b2.mkv"), FolderWatcher.readOldFiles(encoded));
        // b's empty upload list comes back empty, not with a's entry.
        assertEquals(Arrays.asList(), FolderWatcher.readOldFiles(uploaded));
    }

    @Test
    public void newVideoIsTranscodedUploadedListedAndUploadedAgain() throws Exception {
        // The token comes from the local API, so the upload below is accepted.
        RegistrationResult account = manager.register("pipeline@example.com", "secret");
        File folder = temp.getRoot();
        TestSupport.clip(folder, "clip.avi");
        // notes.txt is expected to be ignored; the transcoded folder must end up holding only
        // clip.mp4.
        new File(folder, "notes.txt").createNewFile();
        manager.setFolder(folder.getAbsolutePath());
        manager.setUser("pipeline@example.com", account.token);
        manager.start();

        TestSupport.waitFor("the upload", () -> recorder.uploaded.contains("clip.mp4"));
        File mp4 = new File(folder, "transcoded/clip.mp4");
        // Only the source name is marked done in the encoded list.
        assertEquals(Arrays.asList("clip.avi"), FolderWatcher.readOldFiles(TestSupport.stateFile("mzEncoded.txt")));
        assertEquals(Arrays.asList("clip.mp4"), Arrays.asList(mp4.getParentFile().list()));
        // The stored object's size must equal the local mp4's size, so the whole file went up.
        assertEquals(mp4.length(), TestSupport.stored("clip.mp4").getSize());
        assertTrue(recorder.statuses.contains("Transcoding clip.avi..."));
        assertTrue(recorder.statuses.contains("Uploading clip.mp4..."));

        // Upload again: no source of that name, then the source transcoded at another quality.
        assertFalse(manager.forceUpload("gone.mp4"));
        // The size is recorded before switching to LOW so that the wait can recognise the new
        // upload by its changed size. If LOW gave the same size, the wait would time out after 60
        // seconds.
        long highSize = mp4.length();
        manager.setQuality(QualitySetting.LOW);
        assertTrue(manager.forceUpload("clip.mp4"));
        TestSupport.waitFor("the new upload", () -> TestSupport.stored("clip.mp4").getSize() != highSize);
        assertEquals(mp4.length(), TestSupport.stored("clip.mp4").getSize());
        // A re-upload must not add a second entry to the uploaded list.
        assertEquals(Arrays.asList("clip.mp4"), recorder.uploaded);
    }

    @Test
    public void unreadableVideoShowsTheTranscodingErrorAndStaysNew() throws Exception {
        // ffmpeg exits non-zero on these bytes, so Transcoder calls error rather than finished.
        Files.write(new File(temp.getRoot(), "broken.mkv").toPath(), "not a video".getBytes());
        manager.setFolder(temp.getRoot().getAbsolutePath());
        manager.setUser("broken@example.com", "token");
        manager.start();

        TestSupport.waitFor("the error", () -> recorder.statuses.contains("Error transcoding broken.mkv..."));
        // Nothing is marked done, so the file stays new and will be tried again.
        assertEquals(Arrays.asList(), FolderWatcher.readOldFiles(TestSupport.stateFile("mzEncoded.txt")));
    }

    @Test
    public void refusedUploadShowsTheErrorAndStaysNew() throws Exception {
        // A ready mp4 in transcoded/ is expected to go straight to upload without transcoding.
        File transcoded = temp.newFolder("transcoded");
        Files.write(new File(transcoded, "ready.mp4").toPath(), "mp4".getBytes());
        manager.setFolder(temp.getRoot().getAbsolutePath());
        manager.setUser("refused@example.com", "not-a-token");
        manager.start();

        // The local API answers "Invalid user token" for any token it never handed out.
        TestSupport.waitFor("the error", () -> recorder.statuses.contains("Error uploading ready.mp4: Invalid user token"));
        // Recorder.uploaded stays null until a list is reported, so this check also requires that
        // an empty list was reported.
        assertEquals(Arrays.asList(), recorder.uploaded);
    }
}

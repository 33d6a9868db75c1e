/*
 * Runs a background pipeline that watches a video folder, transcodes new videos as .mp4 into a
 * subfolder and uploads those outputs through S3Interface. A Timer fires TranscodeTask every few
 * seconds. Each tick either starts one transcode or performs one upload, and transcodingTurn
 * alternates between the two. forceTranscode and forceUpload let a caller jump the queue.
 * Transcoder reports back through finished and error, which clear the busy flag and give the next
 * turn to uploading. Settings persist in a properties file under the user's home, and each
 * folder's lists of finished files are saved to a history file whenever the folder changes.
 */
package com.zalrolin.encodeandupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the transcoder's listener in the constructor, so finished and error run
 * whenever Transcoder reports.
 */
public class Manager implements TranscoderListener {
    /**
     * In milliseconds; start passes it as the Timer period.
     */
    private static final int NEW_FILE_CHECK_INTERVAL = 5000; // essentially polling interval
    /**
     * Subfolder of the video folder that receives the .mp4 outputs and is itself watched for files
     * to upload.
     */
    private static final String TRANSCODED_VIDEOS_SUBFOLDER = "transcoded";
    private static final String PROPERTIES_FILE;
    /**
     * These list files are read and written by FolderWatcher to remember which sources are
     * transcoded and which outputs are uploaded; setFolder swaps their contents in and out of the
     * history file.
     */
    private static final String ENCODED_LIST_FILE;
    private static final String UPLOADED_LIST_FILE;
    private static final String HISTORICAL_LIST_FILE;
    private static final String KEY_USER = "USER";
    private static final String KEY_USER_TOKEN = "USER_TOKEN";
    private static final String KEY_VIDEO_FOLDER = "VIDEO_FOLDER";
    private static final String KEY_TRANSCODING_QUALITY = "TRANSCODING_QUALITY";
    /**
     * Filled with a file name through String.format; the second %s in the upload error is the
     * error text.
     */
    private static final String STATUS_IDLE = "Idle...";
    private static final String STATUS_WAITING_TO_COPY = "Waiting for %s to finish being copied...";
    private static final String STATUS_TRANSCODING = "Transcoding %s...";
    private static final String STATUS_UPLOADING = "Uploading %s...";
    private static final String STATUS_ERROR_TRANSCODING = "Error transcoding %s...";
    private static final String STATUS_ERROR_UPLOADING = "Error uploading %s: %s";
    /**
     * Extensions without the dot, handed to the two watchers: any of these counts as a source to
     * transcode, while only .mp4 in the subfolder counts as ready to upload.
     */
    private static final String[] supportedTranscodeExt;
    private static final String[] supportedUploadExt;

    private Properties properties;
    private Transcoder transcoder;
    private FolderWatcher notTranscodedWatcher;
    private FolderWatcher notUploadedWatcher;
    private S3Interface s3;
    private StatusListener statusListener;
    private UploadedListListener uploadedListener;
    /**
     * Busy flags: while either is true, each tick returns without work. transcoding stays true
     * from the start of a transcode until finished or error, while uploading spans one synchronous
     * upload.
     */
    private boolean transcoding;
    private boolean uploading;
    private boolean transcodingTurn; // true if it's time for transcoding; false if it's time for pushing to S3
    /**
     * Holds a bare source file name inside the video folder; finished sets it back to null.
     */
    private String forceTranscode; // essentially is the high priority queue
    private String forceUpload; // essentially is the very high priority queue: will push to S3 *immediately* upon transcoding complete
    /**
     * A new Timer is created on every start, because a cancelled Timer cannot be scheduled again.
     */
    private Timer folderCheckTimer;

    static {
        // Determine application storage folder
        {
            // Created on class load, so every later read or write of the four files below has a
            // parent directory.
            File applicationData = new File(System.getProperty("user.home"), ".myzinky");
            if (!applicationData.exists() || !applicationData.isDirectory()) {
                applicationData.mkdir();
            }
            PROPERTIES_FILE = new File(applicationData, "mzConfig.txt").getAbsolutePath();
            ENCODED_LIST_FILE = new File(applicationData, "mzEncoded.txt").getAbsolutePath();
            UPLOADED_LIST_FILE = new File(applicationData, "mzUpload.txt").getAbsolutePath();
            HISTORICAL_LIST_FILE = new File(applicationData, "mzHistory.txt").getAbsolutePath();
        }
        // --
        supportedTranscodeExt = new String[]{"3g2", "3gp", "3gp2", "3gpp", "amv", "asf", "avi", "divx", "dv", "f4v",
            "flv", "gxf", "m1v", "m2t", "m2ts", "m2v", "m4v", "mkv", "mov", "mp2v", "mp4", "mp4v", "mpe", "mpeg1",
            "mpeg2", "mpeg4", "mpg", "mpv2", "mts", "mtv", "mxf", "nuv", "ogm", "ogv", "ogx", "rec", "rm", "rmvb", 
            "tod", "ts", "tts", "vob", "webm", "wmv"};
        supportedUploadExt = new String[]{"mp4"};
    }

    /**
     * Loads stored settings, then stores HIGH when no quality is saved or the saved title matches
     * no level. Writing that default rewrites the file at once. Nothing runs until start.
     */
    public Manager() {
        properties = loadProperties();
        transcoder = new Transcoder();
        transcoder.setTranscoderListener(this);
        if (getQuality() == null) {
            setQuality(QualitySetting.HIGH); // defaults
        }
        s3 = new S3Interface();
        transcodingTurn = true; // true to start with (which means tries to transcode first)
    }

    // --- API Functions ---

    // Set the quality at which to transcode
    public final void setQuality(QualitySetting quality) {
        // Stores the title (e.g. "High"), which getQuality turns back into a constant; every
        // change rewrites the whole properties file.
        properties.setProperty(KEY_TRANSCODING_QUALITY, quality.toString());
        storeProperties();
    }
    
    public final QualitySetting getQuality() {
        // Null when the key is missing or holds an unknown title.
        return QualitySetting.getByTitle(properties.getProperty(KEY_TRANSCODING_QUALITY));
    }

    /**
     * Saves the outgoing folder's lists to the history, then copies back any stored lists for the
     * new folder. Example: switching A to B and back to A restores A's lists, so files already
     * handled in A are not seen as new. Running watchers are not rebuilt; they use the new folder
     * only after start is called again.
     */
    public void setFolder(String folder) {
        if (getFolder() != null) {
            storeHistoricalFileLists();
        }
        properties.setProperty(KEY_VIDEO_FOLDER, folder);
        storeProperties();
        loadHistoricalFileList();
    }

    /**
     * The status listener must already be set, since it is called with no null check.
     */
    public void setUser(String user, String token) {
        properties.setProperty(KEY_USER, user);
        properties.setProperty(KEY_USER_TOKEN, token);
        storeProperties();
        statusListener.registered();
    }

    /**
     * Does nothing unless a user, a token and a folder are all stored. Otherwise it stops any
     * running timer, makes sure the subfolder exists, builds one watcher for sources and one for
     * outputs, and schedules the task with no initial delay.
     */
    public void start() {
        if (this.isReady()) {
            // if previously running
            this.stop();
            
            // start timer
            String folder = properties.getProperty(KEY_VIDEO_FOLDER);
            this.prepareFolder(folder);
            this.notTranscodedWatcher = new FolderWatcher(folder, ENCODED_LIST_FILE);
            this.notTranscodedWatcher.watchExtensions(this.supportedTranscodeExt);
            this.notUploadedWatcher = new FolderWatcher(new File(folder, TRANSCODED_VIDEOS_SUBFOLDER).getAbsolutePath(), UPLOADED_LIST_FILE);
            this.notUploadedWatcher.watchExtensions(this.supportedUploadExt);
            this.folderCheckTimer = new Timer();
            // Fixed-rate ticks run on the Timer's single thread, so a long upload or copy wait
            // holds later ticks, which may then run back to back.
            this.folderCheckTimer.scheduleAtFixedRate(new TranscodeTask(), 0, NEW_FILE_CHECK_INTERVAL);
        }
    }

    /**
     * Only cancels the timer and clears the flag; the transcoder is not contacted.
     */
    public void cleanup() {
        this.stop();
    }

    /**
     * The returned token is not stored here; setUser stores credentials.
     */
    public RegistrationResult register(String email, String password) {
        return s3.register(email, password);
    }

    public String getFolder() {
        return properties.getProperty(KEY_VIDEO_FOLDER);
    }

    public String getEmail() {
        return properties.getProperty(KEY_USER);
    }

    /**
     * Expects a bare output name such as "clip.mp4", and returns false when no file in the video
     * folder shares its base name. Trace with "clip.avi" present: forceTranscode becomes
     * "clip.avi", so the next tick transcodes it whatever the turn. finished then clears
     * forceTranscode and sets the turn to uploading. On the following tick the transcode test
     * fails, and the upload branch sends forceUpload.
     */
    public boolean forceUpload(String outputFile) {
        this.forceTranscode = transcodedFrom(outputFile);
        if (this.forceTranscode != null) {
            this.transcodingTurn = false;
            // Clearing the flag keeps the next tick from returning at its busy check.
            this.transcoding = false;
            this.forceUpload = outputFile;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires registered at once if credentials are already stored, then reports Idle, so the
     * listener starts out in step with the current state.
     */
    public void setStatusChangedListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        if (this.properties.containsKey(KEY_USER) && this.properties.containsKey(KEY_USER_TOKEN)) {
            this.statusListener.registered();
        }
        this.statusListener.statusChanged(STATUS_IDLE);
    }

    /**
     * Pushes the current uploaded list straight away; later updates follow each upload attempt in
     * TranscodeTask.
     */
    public void setUploadedListListener(UploadedListListener listener) {
        this.uploadedListener = listener;
        this.uploadedListener.listChanged(FolderWatcher.readOldFiles(UPLOADED_LIST_FILE));
    }
    
    // --- Implement TranscoderListener ---

    @Override
    public void finished(String inputPath) {
        // Marks the source by name, the same form the watcher lists relative to the video folder,
        // so it is not picked again.
        String fileName = new File(inputPath).getName();
        this.notTranscodedWatcher.markFileOld(fileName);
        this.forceTranscode = null;
        this.transcoding = false;
        this.transcodingTurn = false; // upload on the next cycle
        if (this.statusListener != null) {
            this.statusListener.statusChanged(STATUS_IDLE);
        }
    }

    @Override
    public void error(String inputPath) {
        this.transcoding = false;
        this.transcodingTurn = false; // upload on the next cycle
        if (this.statusListener != null) {
            this.statusListener.statusChanged(String.format(STATUS_ERROR_TRANSCODING, new File(inputPath).getName()));
        }
    }

    // --- Private Functions ---

    // Finds the source file in the video folder that has the same base name as the given file,
    // since output files are .mp4 and live in a different directory
    private String transcodedFrom(String filePath) {
        filePath = nameWithoutExtension(filePath);
        String[] filesInFolder = new File(properties.getProperty(KEY_VIDEO_FOLDER)).list();
        // Returns the first match in File.list order, which is unspecified, so with both clip.avi
        // and clip.mov present either may be chosen.
        for (String file : filesInFolder) {
            if (filePath.equals(nameWithoutExtension(file))) {
                return file;
            }
        }
        return null;
    }

    /**
     * Reads the whole history, updates or appends the current folder's entry from the two list
     * files, then rewrites the file in full; failures are only printed.
     */
    private void storeHistoricalFileLists() {
        try {
            LinkedList<HistoricalFolderData> history = this.readHistoryData();
            File historicalListFile = new File(HISTORICAL_LIST_FILE);
            LinkedList<String> encoded = FolderWatcher.readOldFiles(ENCODED_LIST_FILE);
            LinkedList<String> uploaded = FolderWatcher.readOldFiles(UPLOADED_LIST_FILE);
            boolean entryExists = false;
            for (HistoricalFolderData entry : history) {
                if (entry.folder.equals(this.getFolder())) {
                    entry.setLists(encoded, uploaded);
                    entryExists = true;
                    break;
                }
            }
            if (!entryExists) {
                history.add(new HistoricalFolderData(this.getFolder(), encoded, uploaded));
            }
            // The history file is kept read-only between writes and made writable just for this
            // rewrite, since FileWriter cannot open a read-only file.
            historicalListFile.setWritable(true);
            PrintWriter writer = new PrintWriter(new FileWriter(historicalListFile));
            // Format read back by readHistoryData is folder count, then per folder its path, the
            // two counts, the encoded names and the uploaded names. Example: folder /v with a.avi,
            // b.mov encoded and a.mp4 uploaded gives 1, /v, 2, 1, a.avi, b.mov, a.mp4.
            writer.println(history.size());
            for (HistoricalFolderData entry : history) {
                writer.println(entry.folder);
                writer.println(entry.encoded.length);
                writer.println(entry.uploaded.length);
                for (String encodedEntry : entry.encoded) {
                    writer.println(encodedEntry);
                }
                for (String uploadedEntry : entry.uploaded) {
                    writer.println(uploadedEntry);
                }
            }
            writer.close();
            historicalListFile.setWritable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites both list files with the current folder's stored lists; with no matching entry
     * the files keep their prior contents.
     */
    private void loadHistoricalFileList() {
        LinkedList<HistoricalFolderData> history = this.readHistoryData();
        for (HistoricalFolderData entry : history) {
            if (entry.folder.equals(this.getFolder())) {
                FolderWatcher.saveOldFiles(entry.getEncodedAsList(), ENCODED_LIST_FILE);
                FolderWatcher.saveOldFiles(entry.getUploadedAsList(), UPLOADED_LIST_FILE);
                return;
            }
        }
    }

    /**
     * Returns an empty list when the file does not exist. A parse error, such as an empty file
     * whose first readLine gives null, is printed, and the complete entries read before it are
     * returned.
     */
    private LinkedList<HistoricalFolderData> readHistoryData() {
        LinkedList<HistoricalFolderData> history = new LinkedList<HistoricalFolderData>();
        BufferedReader historicalListReader = null;
        File historicalListFile = new File(HISTORICAL_LIST_FILE);
        if (!historicalListFile.exists()) {
            return history;
        }
        try {
            historicalListReader = new BufferedReader(new FileReader(HISTORICAL_LIST_FILE));
            int nFolders = Integer.parseInt(historicalListReader.readLine());
            for (int i = 0; i < nFolders; ++i) {
                String folder = historicalListReader.readLine();
                int nEncoded = Integer.parseInt(historicalListReader.readLine());
                int nUploaded = Integer.parseInt(historicalListReader.readLine());
                HistoricalFolderData data = new HistoricalFolderData(folder, nEncoded, nUploaded);
                for (int j = 0; j < nEncoded; ++j) {
                    data.encoded[j] = historicalListReader.readLine();
                }
                for (int j = 0; j < nUploaded; ++j) {
                    data.uploaded[j] = historicalListReader.readLine();
                }
                // An entry is added only after all of its lines have been read.
                history.add(data);
            }
            historicalListReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (historicalListReader != null) {
                    historicalListReader.close();
                }
            } catch (Throwable t) {
            }
        }
        return history;
    }

    /**
     * Clears the transcoding flag so the next start's ticks are not held back by it.
     */
    private void stop() {
        if (this.folderCheckTimer != null) {
            this.folderCheckTimer.cancel();
        }
        this.transcoding = false;
    }
    
    private boolean isReady() {
        return properties.getProperty(KEY_USER) != null
                && properties.getProperty(KEY_USER_TOKEN) != null
                && properties.getProperty(KEY_VIDEO_FOLDER) != null;
    }

    /**
     * mkdir creates only the last level, so the video folder itself must already exist.
     */
    private void prepareFolder(String folder) {
        File subFolder = new File(folder, TRANSCODED_VIDEOS_SUBFOLDER);
        if (subFolder.exists() && subFolder.isDirectory()) {
            return;
        }
        subFolder.mkdir();
    }

    /**
     * A missing or unreadable file yields empty properties, so on first run isReady is false and
     * the constructor stores the default quality.
     */
    private Properties loadProperties() {
        Properties prop = new Properties();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PROPERTIES_FILE));
            prop.load(reader);
            reader.close();
        } catch (Exception ex) {
        } catch (Throwable t) {
        }
        return prop;
    }

    /**
     * Write errors are printed, and the in-memory values stay as set.
     */
    private void storeProperties() {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(PROPERTIES_FILE));
            properties.store(writer, "MyZinky properties");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread and does at most one unit of work per tick. It either starts a
     * transcode, which ends later through the listener callbacks, or carries out one upload to
     * completion in place.
     */
    private class TranscodeTask extends TimerTask {

        @Override
        public void run() {
            if (transcoding || uploading) { // never do anything here while still transcoding or uploading
                return;
            }
            LinkedList<String> notTranscodedList = notTranscodedWatcher.getNewFiles();
            // The test below groups as (right turn or nothing to upload, and sources waiting) or a
            // forced source. Example: it is uploading's turn with one new source and one waiting
            // output, so the upload branch runs. With no waiting output and no forced upload, the
            // source is transcoded even on uploading's turn.
            LinkedList<String> notUploadedList = notUploadedWatcher.getNewFiles();
            // decide if doing transcode or push for this cycle, since the two cannot be run at the same time
            if ((transcodingTurn || (notUploadedList.isEmpty() && forceUpload == null)) && !notTranscodedList.isEmpty() || forceTranscode != null) {
                // do a transcode, only change the flag after encoding is finished
                transcoding = true;
                
                // A forced source is used even if the watcher does not list it as new; otherwise
                // one new source is picked at random.
                boolean forceMode = forceTranscode != null;
                String folder = properties.getProperty(KEY_VIDEO_FOLDER);
                String inputFile = forceMode ? forceTranscode : notTranscodedList.get(new Random().nextInt(notTranscodedList.size()));
                String absoluteFilePath = new File(folder, inputFile).getAbsolutePath();

                if (statusListener != null) {
                    statusListener.statusChanged(String.format(STATUS_WAITING_TO_COPY, inputFile));
                }
                // Blocks this thread until the file opens for writing, so a file still being
                // copied in is not read half-written.
                waitToGetCopied(absoluteFilePath);

                if (statusListener != null) {
                    statusListener.statusChanged(String.format(STATUS_TRANSCODING, inputFile));
                }
                String outputFile = nameWithoutExtension(inputFile) + ".mp4"; // the extension the upload watcher picks up
                // The quality is read now, so a change made between transcodes applies to the next
                // one.
                transcoder.transcode(absoluteFilePath, new File(new File(folder, TRANSCODED_VIDEOS_SUBFOLDER), outputFile).getAbsolutePath(), getQuality());
                
            } else if (!notUploadedList.isEmpty() || forceUpload != null) {
                // pick a random file to push
                uploading = true;
                
                // The forced output is sent even if the watcher does not list it as new.
                boolean forceMode = forceUpload != null;
                String fileToSend = forceMode ? forceUpload : notUploadedList.get(new Random().nextInt(notUploadedList.size()));
                if (statusListener != null) {
                    statusListener.statusChanged(String.format(STATUS_UPLOADING, fileToSend));
                }
                // Synchronous: the whole upload happens on this thread while uploading is true.
                String error = s3.uploadFile(new File(new File(properties.getProperty(KEY_VIDEO_FOLDER), TRANSCODED_VIDEOS_SUBFOLDER), fileToSend).getAbsolutePath(), properties.getProperty(KEY_USER), properties.getProperty(KEY_USER_TOKEN));
                boolean success = error == null;
                // Only a successful upload marks the file old and clears a forced upload; on
                // failure the file stays new, and a forced one is sent again on a later upload
                // turn.
                if (success) {
                    notUploadedWatcher.markFileOld(fileToSend);
                    if (forceMode) {
                        forceUpload = null;
                    }
                }
                if (statusListener != null) {
                    statusListener.statusChanged(success ? STATUS_IDLE : String.format(STATUS_ERROR_UPLOADING, fileToSend, error));
                }
                if (uploadedListener != null) {
                    uploadedListener.listChanged(FolderWatcher.readOldFiles(UPLOADED_LIST_FILE));
                }
                uploading = false;
                // Gives the next tick to transcoding whether or not the upload worked.
                transcodingTurn = true;
            }
        }
    }

    /**
     * Tries to open the file in read-write mode every 3 seconds, with no limit on retries, and
     * returns on the first success.
     */
    private void waitToGetCopied(String fileName) {
        File file = new File(fileName);
        while (true) {
            RandomAccessFile ran = null;
            try {
                ran = new RandomAccessFile(file, "rw");
                return;
            } catch (final Exception ex) {
                // keep trying here until we can use the file...
            } finally {
                // This also runs on the successful return, so the handle used only as a probe is
                // always closed.
                if (ran != null) {
                    try {
                        ran.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            try {
                // An interrupt is only printed, and the loop keeps waiting.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cuts at the last dot: "a.b.avi" gives "a.b", and a name without a dot is returned whole.
     */
    private String nameWithoutExtension(String name) {
        int dotPos = name.lastIndexOf('.');
        return dotPos == -1 ? name : name.substring(0, dotPos);
    }

    /**
     * One folder's saved lists, kept as arrays so their lengths can be written ahead of the names;
     * the sized constructor leaves null slots for readHistoryData to fill line by line.
     */
    private class HistoricalFolderData {
        private String folder;
        private String[] encoded;
        private String[] uploaded;
    
        private HistoricalFolderData(String folder, int nEncoded, int nUploaded) {
            this.folder = folder;
            this.encoded = new String[nEncoded];
            this.uploaded = new String[nUploaded];
        }

        private HistoricalFolderData(String folder, LinkedList<String> encoded, LinkedList<String> uploaded) {
            this.folder = folder;
            this.encoded = encoded.toArray(new String[encoded.size()]);
            this.uploaded = uploaded.toArray(new String[uploaded.size()]);
        }

        private void setLists(LinkedList<String> encoded, LinkedList<String> uploaded) {
            this.encoded = encoded.toArray(new String[encoded.size()]);
            this.uploaded = uploaded.toArray(new String[uploaded.size()]);
        }

        /**
         * Returns a new list, so callers cannot change the stored array through it.
         */
        private LinkedList<String> getEncodedAsList() {
            return new LinkedList<String>(Arrays.asList(this.encoded));
        }

        private LinkedList<String> getUploadedAsList() {
            return new LinkedList<String>(Arrays.asList(this.uploaded));
        }
    }
}

package com.zalrolin.encodeandupload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Lists the files directly in a folder that have a watched extension and are not yet named in the
 * list file, which holds the names already done, one a line.
 */
public class FolderWatcher {
    private String folder;
    private String listFile;
    private LinkedList<String> extensions = new LinkedList<String>();

    public FolderWatcher(String folder, String listFile) {
        this.folder = folder;
        this.listFile = listFile;
    }

    public void watchExtensions(String[] extensions) {
        this.extensions.addAll(Arrays.asList(extensions));
    }

    /**
     * A folder that cannot be listed gives an empty list rather than an exception, which would
     * end the Manager's timer.
     */
    public LinkedList<String> getNewFiles() {
        LinkedList<String> newFiles = new LinkedList<String>();
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return newFiles;
        }
        LinkedList<String> oldFiles = readOldFiles(listFile);
        for (File file : files) {
            String name = file.getName();
            int dotPos = name.lastIndexOf('.');
            if (file.isFile() && dotPos != -1 && extensions.contains(name.substring(dotPos + 1).toLowerCase())
                    && !oldFiles.contains(name)) {
                newFiles.add(name);
            }
        }
        return newFiles;
    }

    /**
     * Writes the name to the list file at once; a name already there is not written twice.
     */
    public void markFileOld(String name) {
        LinkedList<String> oldFiles = readOldFiles(listFile);
        if (!oldFiles.contains(name)) {
            oldFiles.add(name);
            saveOldFiles(oldFiles, listFile);
        }
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    public static LinkedList<String> readOldFiles(String listFile) {
        LinkedList<String> names = new LinkedList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(listFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    names.add(line);
                }
            }
            reader.close();
        } catch (Exception ex) {
        }
        return names;
    }

    public static void saveOldFiles(LinkedList<String> names, String listFile) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(listFile));
            for (String name : names) {
                writer.println(name);
            }
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

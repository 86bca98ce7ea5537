/*
 * File-system helpers for listing the files under a folder given as a URL and for copying one
 * file. listFiles turns the URL into a File and hands off to the recursive collect, which appends
 * matches depth-first to one shared result list. copyFileWithNioAndOldIo tries a channel transfer
 * first and repeats the whole copy with streams if that attempt throws.
 */
package com.company.product.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * A file found by {@link #listFiles}.
     */
    public static class ResultingFile {
        private final String absPath;

        public ResultingFile(String absPath) {
            this.absPath = absPath;
        }

        public String getAbsPath() {
            return absPath;
        }
    }

    /**
     * The files under the root folder that the filter accepts (it is given each file's folder and name), in name order.
     */
    public static List<ResultingFile> listFiles(URL root, FilenameFilter filter, boolean recursive) throws IOException {
        File rootDir;
        try {
            // Only file: URLs convert here. A jar: URL makes the File constructor throw
            // IllegalArgumentException, which is not caught as an IOException.
            rootDir = new File(root.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        List<ResultingFile> result = new ArrayList<>();
        collect(rootDir, filter, recursive, result);
        return result;
    }

    private static void collect(File dir, FilenameFilter filter, boolean recursive, List<ResultingFile> result) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a folder or cannot be read, and that case is
        // treated as an empty folder.
        if (files == null) {
            return;
        }
        // Entries are sorted by path name, so a subfolder's files appear at the subfolder's place
        // in the order. With entries b.txt and a/, the files of a come first.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, filter, true, result);
                }
            } else if (filter == null || filter.accept(dir, file.getName())) {
                result.add(new ResultingFile(file.getAbsolutePath()));
            }
        }
    }

    /**
     * Copies with a file channel; where the channel transfer fails (some file systems refuse it), copies with streams.
     */
    public static void copyFileWithNioAndOldIo(File source, File target) throws IOException {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            long size = in.size();
            long position = 0;
            // transferTo may copy fewer bytes than asked, so the loop advances by the count each
            // call reports until the full size is copied.
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
            return;
        } catch (IOException e) {
            // fall back to plain streams below
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }
}

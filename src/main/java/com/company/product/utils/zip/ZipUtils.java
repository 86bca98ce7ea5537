/*
 * Writes files and folder trees into a zip stream that the caller gets from create and must close.
 * addFileToZip normalizes the target folder and recurses into folders. Each plain file becomes one
 * entry with the file's modification time, and its bytes are copied through StreamUtils, which
 * reports to the optional listener.
 */
package com.company.product.utils.zip;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static ZipOutputStream create(File zipFile) throws IOException {
        return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    }

    /**
     * Adds the file to the zip as dirInZip + entryName; a folder is added with its content.
     *
     * @param store true to store without compression
     */
    public static void addFileToZip(ZipOutputStream zip, File file, String dirInZip, String entryName,
                                    @N ProgressListener listener, boolean store) throws IOException {
        // Example: "\a\b" becomes "/a/b", then "a/b", then "a/b/". An empty dirInZip stays empty,
        // so the entry lands at the zip root.
        String dir = dirInZip.replace('\\', '/');
        while (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir += "/";
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The child's folder is dir + entryName, so the folder's own name becomes a
                    // path level. An empty folder adds no entry, and a null listFiles result is
                    // skipped.
                    addFileToZip(zip, child, dir + entryName, child.getName(), listener, store);
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(dir + entryName);
        entry.setTime(file.lastModified());
        zip.setLevel(store ? 0 : 9);
        zip.putNextEntry(entry);
        try (InputStream in = new FileInputStream(file)) {
            StreamUtils.copyStream(in, zip, listener);
        }
        zip.closeEntry();
    }
}

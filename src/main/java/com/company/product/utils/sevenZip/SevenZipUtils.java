/*
 * Reads, unpacks and builds 7z archives on top of Commons Compress. Readers open the archive with
 * the shared options from createDefaultOptions (except extractEntry) and walk entries in archive
 * order with getNextEntry, reading the current entry's data before advancing. extract writes each
 * entry beneath a target directory and reports copy progress to an optional listener. compress
 * builds an archive by recursing through the given files and folders, naming entries by their path
 * relative to each given root.
 */
package com.company.product.utils.sevenZip;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFileOptions;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SevenZipUtils {

    /**
     * Caps the memory the reader may use while decoding, in kilobytes: 33792 KB is 33 × 1024, or
     * 33 MiB.
     */
    public static final int MAX_7ZIP_USED_MEMORY_LIMIT_IN_KB = 33792;
    public static final String SEVEN_ZIP_SUFFIX = ".7z";

    /**
     * 1048576 bytes is 1 MiB; a fresh buffer of this size is allocated on each call of the
     * three-argument addToArchiveCompression, including each recursive call.
     */
    private static final int COMPRESSION_BUFFER_SIZE = 1048576;

    /**
     * The match is case-sensitive and by name only, so "data.7Z" gives false and the file's
     * content is never checked.
     */
    public static boolean is7Zip(File file) {
        return file != null && file.getName().endsWith(SEVEN_ZIP_SUFFIX);
    }

    /**
     * Returns the first entry in archive order whose name is among the given names, decoded as
     * UTF-8, or null if none matches; the order of the names passed has no effect.
     */
    public static String extractEntryContentAsString(File file, String... entryName)
            throws IOException {
        Set<String> entryNames = new LinkedHashSet<>(Arrays.asList(entryName));

        try (SevenZFile archiveFile = new SevenZFile(file, createDefaultOptions())) {
            SevenZArchiveEntry entry;
            while ((entry = archiveFile.getNextEntry()) != null) {
                if (entryNames.contains(entry.getName())) {
                    return new String(IOUtils.toByteArray(archiveFile.getInputStream(entry)), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * Same name matching as extractEntryContentAsString, but returns the raw bytes, sized from the
     * entry's recorded size.
     */
    public static byte[] extractEntry(File file, String... entryName) throws IOException {
        Set<String> entryNames = new LinkedHashSet<>(Arrays.asList(entryName));

        try (SevenZFile archiveFile = new SevenZFile(file)) {
            SevenZArchiveEntry entry;
            while ((entry = archiveFile.getNextEntry()) != null) {
                if (entryNames.contains(entry.getName())) {
                    long size = entry.getSize();
                    // The whole entry must fit in one Java array.
                    if (size > Integer.MAX_VALUE) {
                        throw new IOException("Entry too large: " + entry.getName());
                    }
                    byte[] data = new byte[(int) size];

                    int totalRead = 0;
                    // A single read may return fewer bytes than asked: for size 10, a first read
                    // of 6 leaves the loop asking for the remaining 4 at offset 6.
                    while (totalRead < size) {
                        int read = archiveFile.read(data, totalRead, (int) (size - totalRead));
                        // A non-positive read ends the loop early, and the check below then turns
                        // the short result into an exception instead of returning zero-padded
                        // data.
                        if (read <= 0) break;
                        totalRead += read;
                    }
                    if (totalRead < size) {
                        throw new IOException("Incomplete read for entry: " + entry.getName());
                    }
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Processes all entries in the provided archive file. This method iterates
     * over each entry and executes the provided closure.
     *
     * @param archiveFile The archive file to be processed.
     * @param closure     The closure containing the code to be executed for each
     *                    entry.
     * @throws Exception if an error occurs during processing.
     */
    public static void processAllEntries(File archiveFile, SevenZipEntryProcessingClosure closure)
            throws Exception {

        try (SevenZFile sevenZFile = new SevenZFile(archiveFile, createDefaultOptions())) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                // The closure may read the current entry from the archive; the next getNextEntry
                // call moves past it.
                closure.process(sevenZFile, entry);
            }
        }
    }

    public static void extract(File archiveFile, File dir, ProgressListener listener) throws IOException {

        try (SevenZFile sevenZFile = new SevenZFile(archiveFile, createDefaultOptions())) {

            SevenZArchiveEntry entry;
            // Created before any entry is checked so that its canonical path exists for the
            // containment test.
            dir.mkdirs();

            while ((entry = sevenZFile.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // reject entries whose names would resolve outside the target directory
                if (!target.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!entry.isDirectory() && !entry.isAntiItem()) {

                    OpenOption[] openOptions = new OpenOption[] { StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE };
                    // an archive need not hold an entry for each folder of a file's path
                    target.getParentFile().mkdirs();

                    try (FileChannel fileChannel = FileChannel.open(target.toPath(), openOptions);
                        BufferedOutputStream bos = new BufferedOutputStream(Channels.newOutputStream(fileChannel));
                        InputStream in = new BufferedInputStream(sevenZFile.getInputStream(entry))) {
                         // Copies the entry's bytes into the target file, truncating any existing
                         // file of that name, and passes the listener on for progress.
                         StreamUtils.copyStream(in, bos, listener);
                    }
                }
            }

        }
        // Runs after all entries are processed; a stopped listener causes the whole target
        // directory to be removed, including anything it held before extraction.
        if (listener != null && listener.isStopped()) {
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Unnamed entries keep a null name rather than a generated one, so they never match a
     * requested name in the lookups above.
     */
    private static SevenZFileOptions createDefaultOptions() {
        return new SevenZFileOptions.Builder().withMaxMemoryLimitInKb(MAX_7ZIP_USED_MEMORY_LIMIT_IN_KB)
                .withUseDefaultNameForUnnamedEntries(false).build();
    }

    /**
     * The archive is written at the path given by name; each given file or folder becomes a root
     * entry named after itself.
     */
    public static void compress(String name, File... files) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(new File(name))) {
            for (File file : files) {
                addToArchiveCompression(out, file);
            }
        }

    }

    private static void addToArchiveCompression(SevenZOutputFile out, File file) throws IOException {
        addToArchiveCompression(out, file, file.getName());
    }

    /**
     * dir is the entry name inside the archive: compressing folder "docs" holding "a.txt" yields
     * entries "docs" and "docs/a.txt".
     */
    private static void addToArchiveCompression(SevenZOutputFile out, File file, String dir) throws IOException {

        byte[] buffer = new byte[COMPRESSION_BUFFER_SIZE];

        if (file.isFile()) {
            SevenZArchiveEntry entry = out.createArchiveEntry(file, dir);
            out.putArchiveEntry(entry);

            try (FileInputStream in = new FileInputStream(file)) {
                int count = 0;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }

            out.closeArchiveEntry();
        } else if (file.isDirectory()) {

            // Folders get an entry of their own with no data, so empty folders survive the round
            // trip.
            SevenZArchiveEntry entry = out.createArchiveEntry(file, dir);
            out.putArchiveEntry(entry);
            out.closeArchiveEntry();

            // listFiles gives null when the folder cannot be listed; such a folder keeps its own
            // entry but no children. Paths that are neither file nor folder are skipped entirely.
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    addToArchiveCompression(out, child, dir + "/" + child.getName());
                }
            }
        }
    }

}

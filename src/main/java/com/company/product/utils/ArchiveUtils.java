/*
 * Extracts gzip-compressed tar archives, either returning one named entry's text or writing every
 * file entry into a directory. Leading non-gzip bytes can be skipped first. For a local file, a
 * separate read of the first 64 KiB locates the gzip magic pair and the open stream is skipped
 * forward to it. A URL stream is instead scanned in place through a two-byte pushback buffer.
 * Directory entries are always ignored.
 */
package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ArchiveUtils {
    private static final int MAGIC_DETECTION_LIMIT = 65535;
    private static final int GZIP_MAGIC_1 = 0x1f;
    private static final int GZIP_MAGIC_2 = -117;  // 0x8b as a signed byte

    /**
     * Returns the UTF-8 text of the first non-directory entry whose name equals entryName ignoring
     * case, or null when no entry matches.
     */
    public static String extractTarGzEntryContentAsString(File file, String entryName, boolean skipJunk) throws IOException {
        FileInputStream in = new FileInputStream(file);

        if(skipJunk) {
            skipJunkContent(file, in);
        }

        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(new BufferedInputStream(in));

        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {

            TarArchiveEntry entry;

            while ((entry = tarIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Skip directories
                    continue;
                }

                if(entryName.equalsIgnoreCase(entry.getName())) {
                    // Here tarIn yields only the current entry's bytes, so exactly that entry is
                    // decoded.
                    return new String(IOUtils.toByteArray(tarIn), StandardCharsets.UTF_8);
                }
            }

            return null;
        }
    }

    /**
     * Writes each non-directory entry to a file under targetDir and overwrites a file of the same
     * name. With ignorePaths the directory part is dropped, so a/c.txt and d/c.txt both land on
     * targetDir/c.txt and the later one wins.
     */
    public static void extractTarGzContent(File file, File targetDir, boolean skipJunk, boolean ignorePaths) throws IOException {
        FileInputStream in = new FileInputStream(file);

        if(skipJunk) {
            skipJunkContent(file, in);
        }

        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(new BufferedInputStream(in));

        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
            TarArchiveEntry entry;

            while ((entry = tarIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Skip directories
                    continue;
                }

                String name = ignorePaths ? FilenameUtils.getName(entry.getName()) : entry.getName();
                // The separator appended to the canonical target path keeps a sibling such as
                // /tmp/out2 from passing for /tmp/out. An entry like ../x.txt resolves outside and
                // fails. When targetDir is null the check is skipped.
                File targetFile = new File(targetDir, name);

                // Refuse entries that would be written outside the target directory
                if (targetDir != null
                        && !targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }

                // No parent directories are created, so an entry kept with its path needs its
                // subdirectories to already exist under targetDir.
                try (FileOutputStream out = new FileOutputStream(targetFile)) {
                    IOUtils.copy(tarIn, out);
                }
            }
        }
    }

    /**
     * Finds the magic offset with a separate read of the file, then skips the already open stream
     * by that amount; offsets 0 and -1 leave it untouched.
     */
    private static void skipJunkContent(File file, FileInputStream in) throws IOException {
        int position = detectGzipMagicPosition(file);

        if(position > 0) {
            in.skip(position);
        }
    }

    /**
     * Returns the index of the first 0x1f byte directly followed by 0x8b among the bytes read, or
     * -1 if there is none; for bytes 41 1f 8b the result is 1.
     */
    private static int detectGzipMagicPosition(File file) throws IOException {
        try(FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[MAGIC_DETECTION_LIMIT];
            int read = IOUtils.read(in, buffer);

            int result = -1;

            for(int i = 0; i < read; i++) {
                if(buffer[i] == GZIP_MAGIC_1) {
                    if(i + 1 < read) {
                        if(buffer[i + 1] == GZIP_MAGIC_2) {
                            result = i;
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }

    public static String extractTarGzEntryContentAsString(URL url, String entryName, boolean skipJunk) throws IOException {
        InputStream in = new BufferedInputStream(url.openStream());

        if (skipJunk) {
            in = skipJunkContent(in);
        }

        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(in);

        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
            TarArchiveEntry entry;

            while ((entry = tarIn.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    // Skip directories
                    continue;
                }

                if (entryName.equalsIgnoreCase(entry.getName())) {
                    return new String(IOUtils.toByteArray(tarIn), StandardCharsets.UTF_8);
                }
            }

            return null;
        }
    }

    /**
     * Reads byte pairs until one is 1f 8b, then pushes both back so the returned stream starts at
     * the gzip header. End of input before that throws IOException. For 41 42 1f 8b the pairs
     * tried are 41 42, then 42 1f, then 1f 8b.
     */
    private static InputStream skipJunkContent(InputStream inputStream) throws IOException {
        final int GZIP_MAGIC_1 = 0x1F;
        final int GZIP_MAGIC_2 = 0x8B;

        PushbackInputStream pbIn = new PushbackInputStream(inputStream, 2);

        while (true) {
            int b1 = pbIn.read();

            if (b1 == -1) {
                throw new IOException("GZIP header not found.");
            }

            int b2 = pbIn.read();

            if (b2 == -1) {
                throw new IOException("GZIP header not found.");
            }

            if ((b1 & 0xFF) == GZIP_MAGIC_1 && (b2 & 0xFF) == GZIP_MAGIC_2) {
                pbIn.unread(b2);
                pbIn.unread(b1);
                break;
            }

            // Pushing back only the second byte advances the window by one, so a magic pair
            // starting at an odd offset is still seen.
            pbIn.unread(b2);
        }

        return pbIn;
    }
}

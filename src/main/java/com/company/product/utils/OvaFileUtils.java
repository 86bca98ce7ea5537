/*
 * Reads OVA packages, which are handled as plain tar archives. The descriptor is the first entry
 * whose name ends in .ovf; it is read from a file or URL and flattened into one string by joining
 * its lines. The version and network name are then cut out of that string by finding the first
 * start tag and the next end tag after it. A separate check walks every entry header to decide
 * whether the archive has the expected parts.
 */
package com.company.product.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class OvaFileUtils {
    private static final String OVF_SUFFIX = ".ovf";
    private static final String VMDK_SUFFIX = ".vmdk";
    private static final String MF_SUFFIX = ".mf";
    private static final int EOF = -1;

    private static final String OVF_VERSION_START_TOKEN = "<version>";
    private static final String OVF_VERSION_END_TOKEN = "</version>";

    private static final String OVF_NETWORK_CONNECTION_START_TOKEN = "<rasd:Connection>";
    private static final String OVF_NETWORK_CONNECTION_END_TOKEN = "</rasd:Connection>";

    /**
     * The opened file stream is closed when the private reader closes the tar stream that wraps
     * it.
     */
    public static String readOvfDescriptor(File ovaFile) throws IOException {
        return readOvfDescriptor(Files.newInputStream(ovaFile.toPath()));
    }

    public static String readOvfDescriptor(String ovaFileUrl) throws IOException {
        try (InputStream stream = new URL(ovaFileUrl).openStream()) {
            return readOvfDescriptor(stream);
        }
    }

    public static String readOvfVersion(File ovaFile) throws IOException {
        String descriptor = readOvfDescriptor(ovaFile);

        return readOvfVersion(descriptor);
    }

    /**
     * Matches the tags ignoring case by lowercasing the whole descriptor, so the returned text is
     * lowercase too: <Version>2.0A</Version> gives 2.0a. A missing start tag makes the end search
     * begin at 0 and then fails the start >= 0 test, giving null; a null descriptor also gives
     * null.
     */
    public static String readOvfVersion(String descriptor) {
        String version = null;

        if (descriptor != null) {
            String descriptorLower = descriptor.toLowerCase();

            int versionStart = descriptorLower.indexOf(OVF_VERSION_START_TOKEN);
            int versionEnd = descriptorLower.indexOf(OVF_VERSION_END_TOKEN, Math.max(versionStart, 0));

            if ((versionStart >= 0) && (versionEnd > versionStart)) {
                version = descriptorLower.substring(versionStart + OVF_VERSION_START_TOKEN.length(), versionEnd);
            }
        }

        return version;
    }

    /**
     * Unlike the version lookup, this matches the connection tag case-sensitively and keeps the
     * original case. Only the first connection in the descriptor is returned.
     */
    public static String readOvfNetworkName(String descriptor) {
        String networkName = null;

        if (descriptor != null) {

            int start = descriptor.indexOf(OVF_NETWORK_CONNECTION_START_TOKEN);
            int end = descriptor.indexOf(OVF_NETWORK_CONNECTION_END_TOKEN, Math.max(start, 0));

            if ((start >= 0) && (end > start)) {
                networkName = descriptor.substring(start + OVF_NETWORK_CONNECTION_START_TOKEN.length(), end);
            }
        }

        return networkName;
    }

    /**
     * Skips entries until the first name ending in .ovf ignoring case, and returns its text or
     * null when no entry matches. Lines are joined with no separator, so a descriptor with lines a
     * and b becomes ab. Bytes are decoded with the platform default charset.
     */
    private static String readOvfDescriptor(InputStream inputStream) throws IOException {
        // extracting the OVF file entry from the TAR archive
        TarArchiveInputStream tarInput = new TarArchiveInputStream(inputStream);
        try {
            TarArchiveEntry entry = tarInput.getNextEntry();
            while (entry != null && !entry.getName().toLowerCase().endsWith(OVF_SUFFIX)) {
                entry = tarInput.getNextEntry();
            }
            if (entry != null) {
                // The header size only presizes the buffer; the copy below still reads until the
                // entry ends.
                ByteArrayOutputStream ovfFileEntry = new ByteArrayOutputStream((int) entry.getSize());
                copy(tarInput, ovfFileEntry);

                StringBuilder strContent = new StringBuilder();

                BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ovfFileEntry.toByteArray())));

                String lineStr;
                while ((lineStr = in.readLine()) != null) {
                    strContent.append(lineStr);
                }

                in.close();

                return strContent.toString();
            }
        } finally {
            tarInput.close();
        }
        return null;
    }

    /**
     * Each read on the tar stream stops at the end of the current entry, so only that entry is
     * copied.
     */
    private static void copy(TarArchiveInputStream tarInput, OutputStream output) throws IOException {
        int n;
        byte[] buffer = new byte[4096];
        while (EOF != (n = tarInput.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Returns true only if every entry's header checksum is valid and the names include at least
     * one ending in .ovf, one in .vmdk and one in .mf, ignoring case. Any IOException is printed
     * and yields false.
     */
    public static boolean isValid(File ovaFile) {
        try {
            TarArchiveInputStream tarInput = new TarArchiveInputStream(Files.newInputStream(ovaFile.toPath()));
            try {
                boolean hasOvfEntry = false;
                boolean hasVmdkEntry = false;
                boolean hasMfEntry = false;

                TarArchiveEntry entry = tarInput.getNextEntry();

                while (entry != null) {
                    // A bad checksum ends the walk at once; the finally block still closes the
                    // stream.
                    if (!entry.isCheckSumOK()) {
                        return false;
                    }

                    String lowerCaseEntryName = entry.getName().toLowerCase();

                    if (!hasOvfEntry && lowerCaseEntryName.endsWith(OVF_SUFFIX)) {
                        hasOvfEntry = true;
                    }

                    if (!hasVmdkEntry && lowerCaseEntryName.endsWith(VMDK_SUFFIX)) {
                        hasVmdkEntry = true;
                    }

                    if (!hasMfEntry && lowerCaseEntryName.endsWith(MF_SUFFIX)) {
                        hasMfEntry = true;
                    }

                    entry = tarInput.getNextEntry();
                }

                return hasOvfEntry && hasVmdkEntry && hasMfEntry;
            } finally {
                tarInput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

}

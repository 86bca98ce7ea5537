/*
 * Checks ArchiveUtils, OvaFileUtils and SevenZipUtils on archives that each test builds in its
 * temporary folder. The tar helper writes tar archives, gzipped or not, optionally preceded by
 * junk bytes, so the readers can be tried on files that do not start with an archive header. The
 * 7-Zip test builds one archive with SevenZipUtils.compress and another directly with Commons
 * Compress, then reads and extracts both.
 */
package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchivesTest {
    /**
     * Each test gets a new folder, and every archive and extraction target lives in it.
     */
    @TempDir
    File dir;

    /**
     * A tar archive of name/content pairs, gzipped when asked, after the given junk bytes.
     */
    private File tar(String fileName, boolean gzip, byte[] junk, String... namesAndContents) throws IOException {
        File file = new File(dir, fileName);
        try (OutputStream raw = Files.newOutputStream(file.toPath())) {
            // The junk is written raw, ahead of any gzip header, so a reader that does not search
            // for the archive start fails on it.
            raw.write(junk);
            // Closing the tar stream also closes the gzip stream, which writes its trailer before
            // the raw stream is closed.
            OutputStream out = gzip ? new GzipCompressorOutputStream(raw) : raw;
            try (TarArchiveOutputStream tarOut = new TarArchiveOutputStream(out)) {
                // Arguments alternate name then content; an odd count would throw at i + 1.
                for (int i = 0; i < namesAndContents.length; i += 2) {
                    byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                    TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                    // The size goes into the entry header, so it must be set before
                    // putArchiveEntry; Commons Compress rejects writing more bytes than declared.
                    entry.setSize(content.length);
                    tarOut.putArchiveEntry(entry);
                    tarOut.write(content);
                    tarOut.closeArchiveEntry();
                }
            }
        }
        return file;
    }

    @Test
    void tarGzEntriesAreReadFromFilesAndUrlsWithOrWithoutJunkBeforeTheHeader() throws Exception {
        File clean = tar("clean.tar.gz", true, new byte[0], "conf/version.txt", "1.2.3", "other.txt", "x");
        File junk = tar("junk.tar.gz", true, "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8), "conf/version.txt", "4.5.6");

        // Entry names match regardless of case, so CONF/version.txt finds conf/version.txt. The
        // last flag lets the reader skip leading junk; with it false the junk archive throws
        // IOException, and a missing entry gives null.
        assertEquals("1.2.3", ArchiveUtils.extractTarGzEntryContentAsString(clean, "CONF/version.txt", false));
        assertEquals("4.5.6", ArchiveUtils.extractTarGzEntryContentAsString(junk, "conf/version.txt", true));
        assertEquals("4.5.6", ArchiveUtils.extractTarGzEntryContentAsString(junk.toURI().toURL(), "conf/version.txt", true));
        assertEquals("1.2.3", ArchiveUtils.extractTarGzEntryContentAsString(clean.toURI().toURL(), "conf/version.txt", false));
        assertNull(ArchiveUtils.extractTarGzEntryContentAsString(clean, "missing.txt", false));
        assertThrows(IOException.class, () -> ArchiveUtils.extractTarGzEntryContentAsString(junk, "conf/version.txt", false));
    }

    @Test
    void tarGzContentIsExtractedWithOrWithoutPathsAndNoEntryMayEscape() throws Exception {
        File archive = tar("a.tar.gz", true, new byte[0], "conf/a.txt", "A", "b.txt", "B");
        File flat = new File(dir, "flat");
        flat.mkdirs();
        // With the last flag true, folder paths are dropped, and conf/a.txt lands as a.txt at the
        // top; with it false the tree is kept.
        ArchiveUtils.extractTarGzContent(archive, flat, false, true);
        assertEquals("A", FileUtils.readFileToString(new File(flat, "a.txt"), StandardCharsets.UTF_8));
        assertEquals("B", FileUtils.readFileToString(new File(flat, "b.txt"), StandardCharsets.UTF_8));

        File tree = new File(dir, "tree");
        new File(tree, "conf").mkdirs();
        ArchiveUtils.extractTarGzContent(archive, tree, false, false);
        assertEquals("A", FileUtils.readFileToString(new File(tree, "conf/a.txt"), StandardCharsets.UTF_8));

        // The entry ../escaped.txt points outside the target folder; extraction must throw and
        // must write nothing beside the folder.
        File evil = tar("evil.tar.gz", true, new byte[0], "../escaped.txt", "E");
        assertThrows(IOException.class, () -> ArchiveUtils.extractTarGzContent(evil, tree, false, false));
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    void ovaDescriptorVersionNetworkAndValidity() throws Exception {
        // The descriptor spans several lines: readOvfDescriptor returns it with the line breaks
        // removed, readOvfVersion lowercases 2.1-RC, and the network name comes from
        // rasd:Connection.
        String ovf = "<Envelope>\n<VirtualSystem><Version>2.1-RC</Version>\n<Item><rasd:Connection>VM Network</rasd:Connection></Item>\n</VirtualSystem></Envelope>";
        File ova = tar("appliance.ova", false, new byte[0], "appliance.ovf", ovf, "appliance.mf", "SHA1", "disk1.vmdk", "data");
        // The missing .mf manifest entry is enough for isValid to return false.
        File noManifest = tar("broken.ova", false, new byte[0], "appliance.ovf", ovf, "disk1.vmdk", "data");

        String descriptor = OvaFileUtils.readOvfDescriptor(ova);
        assertEquals(ovf.replace("\n", ""), descriptor);
        // The overload that takes a URL string must return the same text as the File overload.
        assertEquals(descriptor, OvaFileUtils.readOvfDescriptor(ova.toURI().toURL().toString()));
        assertEquals("2.1-rc", OvaFileUtils.readOvfVersion(ova));
        assertEquals("VM Network", OvaFileUtils.readOvfNetworkName(descriptor));
        assertTrue(OvaFileUtils.isValid(ova));
        assertFalse(OvaFileUtils.isValid(noManifest));
    }

    @Test
    void sevenZipCompressReadProcessAndExtract() throws Exception {
        File source = new File(dir, "data");
        FileUtils.writeStringToFile(new File(source, "readme.txt"), "hello", StandardCharsets.UTF_8);
        // A 100,000-byte entry in a subfolder checks that extractEntry returns larger content
        // whole, byte for byte.
        FileUtils.writeStringToFile(new File(source, "sub/big.bin"), "0123456789".repeat(10_000), StandardCharsets.UTF_8);
        File archive = new File(dir, "data.7z");
        SevenZipUtils.compress(archive.getPath(), source);

        assertTrue(SevenZipUtils.is7Zip(archive));
        // With "nope" listed first, the call still returns the content of data/readme.txt.
        assertEquals("hello", SevenZipUtils.extractEntryContentAsString(archive, "nope", "data/readme.txt"));
        assertArrayEquals("0123456789".repeat(10_000).getBytes(StandardCharsets.UTF_8), SevenZipUtils.extractEntry(archive, "data/sub/big.bin"));
        assertNull(SevenZipUtils.extractEntry(archive, "nope"));

        List<String> names = new ArrayList<>();
        SevenZipUtils.processAllEntries(archive, (sevenZFile, entry) -> names.add(entry.getName()));
        // compress stores the source folder under its own name, data, including entries for the
        // folders.
        assertTrue(names.containsAll(List.of("data", "data/readme.txt", "data/sub", "data/sub/big.bin")));

        File target = new File(dir, "out");
        // The supplier is asked whether to stop; answering false lets the whole archive extract.
        SevenZipUtils.extract(archive, target, () -> false);
        assertEquals("hello", FileUtils.readFileToString(new File(target, "data/readme.txt"), StandardCharsets.UTF_8));

        // This archive holds only a file entry, with no entries for deep or deep/er, so extract
        // must create the parent folders itself.
        File noFolderEntries = new File(dir, "files.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(noFolderEntries)) {
            out.putArchiveEntry(out.createArchiveEntry(new File(source, "readme.txt"), "deep/er/readme.txt"));
            out.write("nested".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        SevenZipUtils.extract(noFolderEntries, target, () -> false);
        assertEquals("nested", FileUtils.readFileToString(new File(target, "deep/er/readme.txt"), StandardCharsets.UTF_8));

        File stopped = new File(dir, "stopped");
        // A supplier answering true stops before anything is written, so not even the target
        // folder is created.
        SevenZipUtils.extract(archive, stopped, () -> true);
        assertFalse(stopped.exists());
    }
}

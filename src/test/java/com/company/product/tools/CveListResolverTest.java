/*
 * Runs the CVE list tool end to end in separate JVMs. It starts the local NVD server script under
 * stubs/nvd with its CVE table and waits until the script reports that it is listening. It then
 * writes four CVE ids into a temporary folder and runs the tool there with a hosts file and trust
 * store from stubs/nvd. The report must hold the rows sorted by score, highest first, with the
 * unknown id last. The server process is stopped in finally whatever the outcome.
 */
package com.company.product.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CVE tool the way the README does: the NVD stand-in of stubs/ on this machine, the host mapped to it and its
 * certificate trusted.
 */
class CveListResolverTest {
    /**
     * Name of the input file written to the tool's working folder; the report is read back from
     * this name with -result.txt appended.
     */
    private static final String INPUT = "E:/Acme Suite - Free Trial &amp_ BYOL Vulnerabilities.txt";

    @Test
    void resolvesTheListIntoAReportSortedByScore(@TempDir File dir) throws Exception {
        // basedir, when set, gives the project root; otherwise the root is taken as two levels
        // above the working directory.
        File base = new File(System.getProperty("basedir", "../..")).getAbsoluteFile();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs a .java file straight from source; stderr is merged, so one
        // stream carries the ready line.
        Process standIn = new ProcessBuilder(java, "stubs/nvd/NvdStandIn.java", "stubs/nvd/cves.tsv")
                .directory(base).redirectErrorStream(true).start();
        try {
            BufferedReader standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Blocks until the server prints its listening line, or until its output ends.
            while ((line = standInOut.readLine()) != null && !line.startsWith("NVD stand-in listening")) {
                // keytool's output on the first start
            }

            FileUtils.writeLines(new File(dir, INPUT), Arrays.asList("CVE-2023-20863", "CVE-2099-99999", "CVE-2021-44228", "CVE-2020-13935"));
            Process tool = new ProcessBuilder(java,
                    "-Djdk.net.hosts.file=" + new File(base, "stubs/nvd/hosts"),
                    "-Djavax.net.ssl.trustStore=" + new File(base, "stubs/nvd/target/nvd.p12"),
                    "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-cp", System.getProperty("java.class.path"), "com.company.product.tools.cve.CveListResolver")
                    .directory(dir).inheritIO().start();
            // Fails if the tool has not exited within 60 s.
            assertTrue(tool.waitFor(60, TimeUnit.SECONDS));

            List<String> report = Files.readAllLines(new File(dir, INPUT + "-result.txt").toPath());
            assertEquals(4, report.size());
            assertTrue(report.get(0).startsWith("    CVE-2021-44228 | 10.0 CRITICAL | Remote code execution"), report.get(0));
            assertTrue(report.get(1).contains("CVE-2020-13935 |     7.5 HIGH |"), report.get(1));
            assertTrue(report.get(2).contains("CVE-2023-20863 |   6.5 MEDIUM |"), report.get(2));
            // The id the server does not know gets score 0.0 and '?' and sorts last.
            assertTrue(report.get(3).startsWith("    CVE-2099-99999 |          0.0 | ? |"), report.get(3));
        } finally {
            standIn.destroy();
        }
    }
}

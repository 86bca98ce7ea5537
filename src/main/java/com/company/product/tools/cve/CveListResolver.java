/*
 * Builds a vulnerability report from a text file of CVE ids, one per line. For each id it
 * downloads the NVD detail page, cuts the description and CVSS v3 score out of the HTML at fixed
 * markers, and formats a padded row. Rows are collected in memory, sorted from the highest score
 * to the lowest, and written to the output file only after every id has been fetched.
 */
package com.company.product.tools.cve;

import com.company.product.utils.net.HttpUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CveListResolver {

    private static final String FILE_INPUT_PATH = "E:/Acme Suite - Free Trial &amp_ BYOL Vulnerabilities.txt";
    private static final String FILE_OUTPUT_PATH = FILE_INPUT_PATH + "-result.txt";

    private static final String DESCRIPTION_TOKEN = "<p data-testid=\"vuln-description\">";

    private static final String CVSS3_SCORE_TOKEN = "data-testid=\"vuln-cvss3-panel-score\">";
    private static final String CVSS3_CNA_SCORE_TOKEN = "data-testid=\"vuln-cvss3-cna-panel-score\">";

    /**
     * Pairs a parsed score with the finished output row; the row is kept in the field named
     * description.
     */
    private static class CVE implements Comparable<CVE> {
        private Float score;
        private String description;

        public CVE(Float score, String description) {
            this.score = score;
            this.description = description;
        }

        @Override
        public int compareTo(CVE o) {
            // The arguments are swapped so that sorting is descending: 9.8 comes before 5.3.
            // Collections.sort is stable, so equal scores keep their input order.
            return o.score.compareTo(this.score);
        }
    }

    public static void main(String[] args) {
        String urlTemplate = "https://nvd.nist.gov/vuln/detail/{0}";
        List<CVE> cveList = new ArrayList<>(100);
        try (BufferedReader br = new BufferedReader(new FileReader(FILE_INPUT_PATH))) {
            String cveId;
            while ((cveId = br.readLine()) != null) {
                cveId = cveId.trim();
                System.out.println(cveId);
                String url = MessageFormat.format(urlTemplate, cveId);
                String page = HttpUtils.readHtmlPage(url, 10_000, 10_000);

                int index = page.indexOf(DESCRIPTION_TOKEN);
                String description;
                // "?" marks a page without the description marker, and the row is still written.
                if (index == -1) {
                    description = "?";
                } else {
                    int beginIndex = index + DESCRIPTION_TOKEN.length();
                    // The description runs from just after the marker up to the first following
                    // </p>.
                    int endIndex = page.indexOf("</p>", beginIndex);
                    description = page.substring(beginIndex, endIndex);
                    description = description.trim();
                }

                // Tries the CVSS v3 panel score first and falls back to the CNA panel score.
                // tokenLength follows whichever marker was used, so the substring starts right
                // after it.
                index = page.indexOf(CVSS3_SCORE_TOKEN);
                int tokenLength = CVSS3_SCORE_TOKEN.length();
                if (index == -1) {
                    index = page.indexOf(CVSS3_CNA_SCORE_TOKEN);
                    tokenLength = CVSS3_CNA_SCORE_TOKEN.length();
                }

                String score;
                if (index == -1) {
                    // A missing score becomes 0.0, so such rows sort to the end.
                    score = "0.0";
                } else {
                    int beginIndex = index + tokenLength;
                    int endIndex = page.indexOf("</a>", beginIndex);
                    score = page.substring(beginIndex, endIndex);
                    score = score.trim();
                }

                String result = StringUtils.leftPad(cveId, 18) + " | " + StringUtils.leftPad(score, 12) + " | " + description + " | " + url;
                // Keeps only digits, dots and commas. A panel text such as "9.8 CRITICAL" becomes
                // "9.8", which parses to 9.8f.
                String scoreNumber = score.replaceAll("[^,.0-9]", "");
                cveList.add(new CVE(Float.parseFloat(scoreNumber), result));

                // A pause of 250 ms between page requests.
                Thread.sleep(250);
            }

            Collections.sort(cveList);
            // Reached only when the whole loop succeeds. An exception on any id jumps to the catch
            // block, and no output file is written.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(FILE_OUTPUT_PATH)))) {
                for (CVE cve : cveList) {
                    out.println(cve.description);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

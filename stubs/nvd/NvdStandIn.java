// Stand-in for the NVD web site (https://nvd.nist.gov), which cannot be reached from here. It is not the real site:
// it serves /vuln/detail/<CVE id> pages over HTTPS, built from the data file it is given, with the markers that
// CveListResolver reads (vuln-description, vuln-cvss3-panel-score, vuln-cvss3-cna-panel-score); an unknown id gives 404.
// Run: java stubs/nvd/NvdStandIn.java stubs/nvd/cves.tsv [port, default 443]
// On first start it makes its certificate for nvd.nist.gov with keytool, in stubs/nvd/target/nvd.p12 (password
// changeit); clients trust that file and map the host to 127.0.0.1 with stubs/nvd/hosts.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NvdStandIn {
    private static final String PREFIX = "/vuln/detail/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File keystore = data.toAbsolutePath().getParent().resolve("target/nvd.p12").toFile();
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nvd", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=nvd.nist.gov", "-ext", "san=dns:nvd.nist.gov", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }

        Map<String, String> pages = new HashMap<>();
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // id, CVSS 3 score ("-" for none), CNA score ("-" for none), description
            String[] columns = line.split("\t", 4);
            StringBuilder page = new StringBuilder("<html><body><h2>").append(columns[0]).append("</h2>\n");
            page.append("<p data-testid=\"vuln-description\">").append(columns[3]).append("</p>\n");
            if (!"-".equals(columns[1])) {
                page.append("<a data-testid=\"vuln-cvss3-panel-score\">").append(columns[1]).append("</a>\n");
            }
            if (!"-".equals(columns[2])) {
                page.append("<a data-testid=\"vuln-cvss3-cna-panel-score\">").append(columns[2]).append("</a>\n");
            }
            pages.put(columns[0], page.append("</body></html>").toString());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String page = path.startsWith(PREFIX) ? pages.get(path.substring(PREFIX.length())) : null;
            byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("NVD stand-in listening on https://127.0.0.1:" + port + "/");
    }
}

/*
 * Runs CustomCatalina against the shared server from TestProgram.server(), covering start
 * listeners, swapping the installed web application, the upload limit, thread-pool logging and the
 * ways of replacing the TLS certificate a connector presents. Several tests check results over the
 * network, using servedSubject to read the certificate subject that is actually served. Tests
 * change the shared server and system properties, and some put back what they changed in finally
 * blocks, such as the default application, webui.port and java.library.path. The APR case runs
 * AprServerRun in a separate JVM and reads its printed lines.
 */
package com.company.product.utils.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.Main;
import com.company.product.PlatformConstants;
import com.company.product.TestProgram;
import com.company.product.services.settings.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.CapturingAppender;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import org.apache.catalina.Container;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CustomCatalina's operations on the server the program starts.
 */
class CustomCatalinaTest {
    /**
     * JUnit gives each test a fresh temporary folder here; the application and PEM tests write
     * files into it, and the APR test uses it as the child process's working folder.
     */
    @TempDir
    File dir;

    static String servedSubject(CustomCatalina catalina) throws Exception {
        try (SSLSocket socket = (SSLSocket) TestProgram.trustAll().getSocketFactory()
                .createSocket("127.0.0.1", catalina.getListeningUrl().getPort())) {
            socket.startHandshake();
            return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
    }

    private static Container host(CustomCatalina catalina) {
        return catalina.getServer().findService("Catalina").getContainer().findChild("0.0.0.0");
    }

    @Test
    void aStartListenerRunsOnceTheServerListens() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        AtomicInteger runs = new AtomicInteger();

        catalina.addServerStartListener(runs::incrementAndGet);
        // The listener is added after the server has started, so the pause gives it time to run
        // before counting; a count of 1 rules out both no run and repeated runs.
        Thread.sleep(2500);

        assertEquals(1, runs.get());
    }

    @Test
    void anotherApplicationReplacesTheRunningOneAndGetsTheUploadLimit() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        FileUtils.writeStringToFile(new File(dir, "index.html"), "another application", StandardCharsets.UTF_8);
        try {
            // Installing from the temp folder must replace the running application, not add one:
            // the served page changes, and the host keeps one child whose work path lies under
            // userdata/tomcat/work.
            catalina.installCatalinaApplication(dir.getAbsolutePath());
            assertEquals("another application", TestProgram.get(catalina.getListeningUrl().getLocalUrl()));
            assertEquals(1, host(catalina).findChildren().length);
            assertTrue(new File(((StandardContext) host(catalina).findChildren()[0]).getWorkPath()).getCanonicalPath()
                    .startsWith(new File("userdata/tomcat/work").getCanonicalPath()));

            // The call returns true when there is an application to update, and the limit appears
            // as the multipart max file size of the servlet named default.
            assertTrue(catalina.applyMaxUploadSize(1234L));
            StandardWrapper servlet = (StandardWrapper) host(catalina).findChildren()[0].findChild("default");
            assertEquals(1234L, servlet.getMultipartConfigElement().getMaxFileSize());

            // With the only application stopped and removed, there is nothing to apply the limit
            // to, so the call reports false instead of throwing.
            Container application = host(catalina).findChildren()[0];
            application.stop();
            host(catalina).removeChild(application);
            assertFalse(catalina.applyMaxUploadSize(1234L));
        } finally {
            // Puts the program's own web application back in every case, so other tests on this
            // shared server get the normal page, which is checked just below.
            catalina.installCatalinaApplication(new File(Main.WEB_APPLICATION_DIR).getAbsolutePath());
        }
        assertTrue(TestProgram.get(catalina.getListeningUrl().getLocalUrl()).contains("The platform server is running."));
    }

    @Test
    void theStartedServerLogsItsConnectorsThreadPool() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        CapturingAppender log = new CapturingAppender(TomcatThreadPoolMetricsLogger.class.getName());

        // Besides starting a thread named TomcatThreadPoolMetrics, the first logged line must name
        // the https connector and the listening port.
        TomcatThreadPoolMetricsLogger.logMetrics(catalina.getServer());

        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TomcatThreadPoolMetrics")));
        assertTrue(log.lines.get(0).contains("Connector https on port " + catalina.getListeningUrl().getPort() + ": "), log.lines.get(0));
    }

    @Test
    void aReplacedKeystoreIsServedWithoutRestartAndTheOldStateCanBeRestored() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        SSLHostConfigCertificate certificate = catalina.findManagedCertificate(false);
        // The state is captured before any change, so restoreSslCertificateState can later bring
        // back the original certificate settings.
        CustomCatalina.SslCertificateState state = CustomCatalina.captureSslCertificateState(certificate);
        String before = servedSubject(catalina);

        File other = new File("tomcat/cert/other.keystore");
        CertificateUtils.createDefaultKeyStore("tomcat", "product_2011!", other.getPath(), "CN=Other", "CN=Other", "root");
        // The new keystore is written to tomcat/cert, but the certificate names it as
        // cert/other.keystore; reloading the SSL host config by its host name makes the connector
        // serve it without a restart.
        certificate.setCertificateKeystoreFile("cert/other.keystore");
        ((org.apache.coyote.http11.AbstractHttp11Protocol<?>) catalina.getServer().findServices()[0].findConnectors()[0]
                .getProtocolHandler()).reloadSslHostConfig(certificate.getSSLHostConfig().getHostName());
        assertEquals("CN=Other", servedSubject(catalina));
        catalina.restoreSslCertificateState(state);
        assertEquals(before, servedSubject(catalina));

        // Overwrites the configured keystore file itself, then replaceSecureConnector makes the
        // server present its new content.
        CertificateUtils.createDefaultKeyStore("tomcat", "product_2011!", PlatformConstants.CERT_KEYSTORE[0], "CN=Replaced", "CN=Replaced", "root");
        catalina.replaceSecureConnector();
        assertEquals("CN=Replaced", servedSubject(catalina));
    }

    @Test
    void theManagedCertificateMustBeTheOnlyOne() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        // On this server, both the true variant and replaceAprSecureConnector are expected to
        // throw.
        assertThrows(RuntimeException.class, () -> catalina.findManagedCertificate(true));
        assertThrows(RuntimeException.class, () -> catalina.replaceAprSecureConnector(null));

        Connector connector = catalina.getServer().findServices()[0].findConnectors()[0];
        SSLHostConfig second = new SSLHostConfig();
        second.setHostName("second.example");
        SSLHostConfigCertificate secondCertificate = new SSLHostConfigCertificate(second, SSLHostConfigCertificate.Type.RSA);
        secondCertificate.setCertificateKeystoreFile("cert/.keystore");
        secondCertificate.setCertificateKeystorePassword("product_2011!");
        second.addCertificate(secondCertificate);
        // The second host config uses the same keystore file as the managed certificate, so two
        // candidates exist, and the error message must give the count.
        connector.addSslHostConfig(second);
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> catalina.findManagedCertificate(false));
            assertTrue(e.getMessage().contains("found 2"), e.getMessage());
        } finally {
            // the connector cannot drop a host config; this one stops counting as managed
            secondCertificate.setCertificateKeystoreFile("cert/unmanaged.keystore");
        }
        // Once the second certificate points to another file, exactly one managed certificate is
        // found again.
        assertNotNull(catalina.findManagedCertificate(false));
    }

    @Test
    void pemFilesGiveTheKeystoreTheServerPresents() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        String cert = new File(dir, "my.crt").getPath();
        String key = new File(dir, "my.key").getPath();
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=From Files", "CN=From Files", cert, key, "root");
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl();
        // Calling init on a new CustomCatalina sets the webui.port system property, so the running
        // server's value is saved here and restored in finally.
        String port = System.getProperty("webui.port");
        try {
            // A second, unstarted CustomCatalina's init turns the PEM pair into the keystore, and
            // the running server presents it once replaceSecureConnector rebuilds its connector.
            new CustomCatalina().setUserdataSettingsService(settings).setCertificatePath(cert).setPrivateKeyPath(key).init();
            catalina.replaceSecureConnector();
            assertEquals("CN=From Files", servedSubject(catalina));

            // The classpath: prefix makes init read the pair from test resources, and that pair
            // carries the subject CN=From Classpath.
            new CustomCatalina().setUserdataSettingsService(settings).setCertificatePath("classpath:cert/server.crt")
                    .setPrivateKeyPath("classpath:cert/server.key").init();
            catalina.replaceSecureConnector();
            assertEquals("CN=From Classpath", servedSubject(catalina));
        } finally {
            System.setProperty("webui.port", port);
        }
    }

    @Test
    void withAprThePemFilesAreCopiedWhereTheServerConfigurationNamesThem() throws Exception {
        TestProgram.server();
        String libraryPath = System.getProperty("java.library.path");
        String port = System.getProperty("webui.port");
        // A library path ending in native/win32 puts init on the APR path; here init copies the
        // PEM pair to the paths named by the server configuration.
        System.setProperty("java.library.path", "/opt/product/native/win32");
        try {
            new CustomCatalina().setUserdataSettingsService(new UserdataSettingsServiceImpl())
                    .setCertificatePath("classpath:cert/server.crt").setPrivateKeyPath("classpath:cert/server.key").init();

            // The copied certificate must equal the classpath resource as text, while the key is
            // only checked to exist.
            assertEquals(FileUtils.readFileToString(new File(getClass().getResource("/cert/server.crt").toURI()), StandardCharsets.UTF_8),
                    FileUtils.readFileToString(new File(PlatformConstants.CERT_SERVER[0]), StandardCharsets.UTF_8));
            assertTrue(new File(PlatformConstants.CERT_SERVER_PRIVATE[0]).isFile());
        } finally {
            System.setProperty("java.library.path", libraryPath);
            System.setProperty("webui.port", port);
        }
    }

    @Test
    void withAprTheServerServesTheWrittenPemPairAndSwapsInAReplacedOne() throws Exception {
        // The child runs in the temp folder, so it needs a copy of the tomcat/conf tree; basedir
        // falls back to two levels up when it is not set.
        FileUtils.copyDirectory(new File(System.getProperty("basedir", "../.."), "tomcat/conf"), new File(dir, "tomcat/conf"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A fresh JVM with the native library path and a free port runs AprServerRun, with stderr
        // merged into stdout; reading to the end waits for the child to close its output.
        Process process = new ProcessBuilder(java, "-Djava.library.path=native/win32", "-cp", System.getProperty("java.class.path"),
                AprServerRun.class.getName(), String.valueOf(TestProgram.freePort())).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The default subject must be printed before the swapped one, matching the order in which
        // AprServerRun prints; the full output serves as the failure message.
        assertTrue(out.contains("SERVED CN=Company") && out.indexOf("SERVED CN=Company") < out.indexOf("SERVED CN=Swapped"), out);
        assertTrue(new File(dir, PlatformConstants.CERT_SERVER_PRIVATE[0]).isFile());
    }
}

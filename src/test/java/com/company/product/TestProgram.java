/*
 * Holds one lazily built application context and one server for every test in the JVM, kept in
 * static fields guarded by the class lock. context copies the configuration, web files and version
 * file from the base directory (the basedir property, else ../..) into the working directory. It
 * then saves a free port as the web UI setting, runs the updater and loads the main and test
 * context files. server calls context first and then polls until an HTTPS GET to the server
 * succeeds.
 */
package com.company.product;

import com.company.product.services.settings.UserdataSettingsServiceImpl;
import com.company.product.updater.ProductUpdater;
import com.company.product.utils.tomcat.CustomCatalina;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The program as Main joins it, once per test JVM, in the test working directory (target/test-run): its files copied
 * from the repository, the startup upgrade run, then the Spring context; the server on a free port on demand.
 */
public final class TestProgram {
    private static FileSystemXmlApplicationContext context;
    private static CustomCatalina catalina;

    private TestProgram() {
    }

    public static synchronized FileSystemXmlApplicationContext context() throws Exception {
        if (context == null) {
            // The target paths are relative, so the copies land in the JVM's working directory.
            File base = new File(System.getProperty("basedir", "../.."));
            FileUtils.copyDirectory(new File(base, "tomcat/conf"), new File("tomcat/conf"));
            FileUtils.copyDirectory(new File(base, "webapp"), new File("webapp"));
            FileUtils.copyFile(new File(base, "userdata/version"), new File("userdata/version"));
            // The setting is written before the updater runs and before the context loads, so both
            // of them see it.
            new UserdataSettingsServiceImpl().addSetting("webui.port", String.valueOf(freePort()));
            new ProductUpdater(new UserdataSettingsServiceImpl()).checkAndUpdate();
            context = new FileSystemXmlApplicationContext(Main.CONTEXT_LOCATION, "classpath:test-context.xml");
        }
        return context;
    }

    /**
     * Starts the server the way Main does and waits until the web application answers.
     */
    public static synchronized CustomCatalina server() throws Exception {
        if (catalina == null) {
            FileSystemXmlApplicationContext ctx = context();
            // Main.start runs on its own daemon thread so that this method can poll while the
            // server starts, and the thread does not hold the JVM open after the tests.
            Thread thread = new Thread(() -> Main.start(ctx, Main.WEB_APPLICATION_DIR), "test-server");
            thread.setDaemon(true);
            thread.start();
            // The bean is taken while Main.start may still be running, so each pass checks both
            // the listening URL and its local URL for null.
            CustomCatalina started = ctx.getBean(CustomCatalina.BEAN_NAME, CustomCatalina.class);
            // Polls every 200 ms for at most 60 seconds, and only an IOException counts as not
            // ready. Any other exception from get ends the wait at once. When the deadline passes,
            // an IllegalStateException is thrown and catalina stays null.
            long until = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < until) {
                if (started.getListeningUrl() != null && started.getListeningUrl().getLocalUrl() != null) {
                    try {
                        get(started.getListeningUrl().getLocalUrl());
                        catalina = started;
                        return catalina;
                    } catch (IOException e) {
                        // the application is not installed yet
                    }
                }
                Thread.sleep(200);
            }
            throw new IllegalStateException("server did not start");
        }
        return catalina;
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket closes on return, so the port is
        // free at that moment but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * GET over HTTPS trusting the server's self-signed certificate.
     */
    public static String get(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(trustAll().getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Any status other than 200 becomes an IOException, which server treats as not ready yet.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static SSLContext trustAll() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return sslContext;
    }
}

/*
 * Checks the shared server from TestProgram: it answers over HTTPS on the port from the user
 * settings with the installed application, and it has written its keystore. A further init with a
 * port of 0 or an empty port falls back to the default port and leaves the keystore bytes
 * unchanged.
 */
package com.company.product.utils.tomcat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.TestProgram;
import com.company.product.services.settings.UserdataSettingsServiceImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @Test
    void serverAnswersOnTheConfiguredPortWithTheInstalledApplication() throws Exception {
        CustomCatalina catalina = TestProgram.server();
        int port = new UserdataSettingsServiceImpl().getIntegerValue("webui.port");

        assertEquals("https://127.0.0.1:" + port + "/", catalina.getListeningUrl().getLocalUrl());
        assertTrue(TestProgram.get(catalina.getListeningUrl().getLocalUrl()).contains("The platform server is running."));
        assertTrue(new File(PlatformConstants.CERT_KEYSTORE[0]).isFile());
    }

    @Test
    void anotherInitKeepsTheKeystoreAndAnEmptyOrZeroPortFallsBackToTheDefault(@TempDir File dir) throws Exception {
        TestProgram.server();
        byte[] keystore = Files.readAllBytes(new File(PlatformConstants.CERT_KEYSTORE[0]).toPath());
        String runningPort = System.getProperty("webui.port");
        try {
            for (String port : new String[]{"0", ""}) {
                // Each pass uses a settings file in the temp folder rather than the running
                // program's settings.
                UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl(new File(dir, "s.properties").getPath());
                settings.addSetting("webui.port", port);
                new CustomCatalina().setUserdataSettingsService(settings).init();

                // Calling init publishes the chosen port as the webui.port system property, which
                // is why the running value is saved and restored; the byte comparison shows the
                // existing keystore is kept rather than regenerated.
                assertEquals(String.valueOf(PlatformConstants.DEFAULT_PORT), System.getProperty("webui.port"));
                assertArrayEquals(keystore, Files.readAllBytes(new File(PlatformConstants.CERT_KEYSTORE[0]).toPath()));
            }
        } finally {
            System.setProperty("webui.port", runningPort);
        }
    }
}

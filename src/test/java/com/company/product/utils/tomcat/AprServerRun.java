package com.company.product.utils.tomcat;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsServiceImpl;
import com.company.product.utils.certificate.CertificateUtils;

/**
 * The server in APR mode (started with a native/win32 library path) on the port given, in the working folder: prints the
 * subject it serves, then the one it serves after a replaced PEM pair is swapped in.
 */
public class AprServerRun {
    /**
     * Runs in its own JVM so that -Djava.library.path is set from the start. args[0] is the port,
     * and the working folder holds tomcat/conf.
     */
    public static void main(String[] args) throws Exception {
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl();
        settings.addSetting("webui.port", args[0]);
        CustomCatalina catalina = new CustomCatalina().setUserdataSettingsService(settings).setCompanyName("Company");
        catalina.init();
        catalina.load();
        catalina.start();
        // CustomCatalinaTest reads these "SERVED" lines in order.
        System.out.println("SERVED " + CustomCatalinaTest.servedSubject(catalina));
        // Overwrites the PEM pair at the paths the server configuration names. The swap below must
        // then serve CN=Swapped.
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=Swapped", "CN=Swapped", PlatformConstants.CERT_SERVER[0],
                PlatformConstants.CERT_SERVER_PRIVATE[0], "root");
        catalina.replaceAprSecureConnector(null);
        System.out.println("SERVED " + CustomCatalinaTest.servedSubject(catalina));
        catalina.stop();
    }
}

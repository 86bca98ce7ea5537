/*
 * Extends Tomcat's Catalina bootstrap so the embedded server starts from a platform-specific
 * server.xml, with HTTPS certificate material prepared beforehand, and can be changed while
 * running. After the setters and the settings service are injected, init resolves the port into a
 * system property, picks the config file and makes sure certificate files exist; start then brings
 * the server up without blocking. The running-server helpers all work on the first Service. They
 * report the listening URL, notify callers once the server listens, replace the root web
 * application, set upload limits on its servlets, and swap or restore the managed SSL certificate
 * and reload it in place.
 */
package com.company.product.utils.tomcat;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.MultipartConfigElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomCatalina extends Catalina {
  public static final String BEAN_NAME = "customCatalina";

  private static final String CATALINA_WORK_DIR_PROP = "catalina.workDir";

  static {
    // Runs once at class load, so these properties are set before any instance exists; the
    // relative "tomcat" value resolves against the process working directory.
    System.setProperty("catalina.home", "tomcat");
    System.setProperty("catalina.base", "tomcat");
    System.setProperty("org.apache.catalina.session.StandardSession.ACTIVITY_CHECK", "true");

    File workDir = new File("userdata/tomcat/work");
    try {
      // The canonical form resolves symlinks and dot segments; if computing it fails for any
      // reason, the plain absolute path is stored instead.
      System.setProperty(CATALINA_WORK_DIR_PROP, workDir.getCanonicalFile().toPath().toString());
    } catch (Throwable t) {
      System.setProperty(CATALINA_WORK_DIR_PROP, workDir.getAbsolutePath());
    }
  }

  /**
   * Read only by init, for the port setting, so it must be injected before init runs.
   */
  private UserdataSettingsService userdataSettingsService;

  /**
   * Used as the CN of the self-signed certificate generated when no certificate paths are
   * configured.
   */
  private String companyName;

  /**
   * Comma-separated lists paired by index with privateKeyPath; when either one is null, a default
   * self-signed certificate is generated instead of copying files.
   */
  private String certificatePath;
  private String privateKeyPath;

  @PostConstruct
  public void init() {
    // An absent, empty or zero setting falls back to the platform default: "8443" gives 8443,
    // while "" or "0" give DEFAULT_PORT. A non-numeric value makes parseLong throw and aborts
    // init.
    String portStr = userdataSettingsService.getValue("webui.port");
    long port = 0;
    if (portStr == null || portStr.isEmpty() || Long.parseLong(portStr) == 0) {
      port = PlatformConstants.DEFAULT_PORT;
    } else {
      port = Long.parseLong(portStr);
    }
    System.setProperty("webui.port", Long.toString(port));

    boolean isUsingApr = WebUtils.isUsingApr();
    // APR uses PEM files and other setups use a Java keystore, so the same isUsingApr test chooses
    // both the config file and, inside checkCertificates, the certificate format.
    setConfigFile(isUsingApr ? "conf/server-windows.xml" : "conf/server-linux.xml");
    // Certificates are prepared here, before start, so the files exist when the connectors in
    // server.xml load them.
    checkCertificates();

    //ensure that tomcat has a fresh environment
    FileUtils.deleteQuietly(new File("userdata/tomcat/work"));
  }

  /**
   * Configured paths always overwrite the target files. Without them, a default is generated only
   * when the first target file is missing, so a restart keeps the self-signed certificate it
   * already has.
   */
  private void checkCertificates() {
    boolean isUsingApr = WebUtils.isUsingApr();

    if (isUsingApr) {
      if (certificatePath != null && privateKeyPath != null) {
        copyAprSslFiles(certificatePath, privateKeyPath);
      } else if (!new File(PlatformConstants.CERT_SERVER[0]).exists()) {
        // Subject and issuer are equal, which makes the certificate self-signed; a companyName of
        // "Example" yields "CN=Example" for both.
        String certSubject = MessageFormat.format("CN={0}", companyName);
        String certIssuer = MessageFormat.format("CN={0}", companyName);
        CertificateUtils.createDefaultCertificateAndPrivateKey(certSubject, certIssuer, PlatformConstants.CERT_SERVER[0], PlatformConstants.CERT_SERVER_PRIVATE[0], "root");
      }
    } else {
      if (certificatePath != null && privateKeyPath != null) {
        copyKeystoreSslFiles(certificatePath, privateKeyPath);
      } else if (!new File(PlatformConstants.CERT_KEYSTORE[0]).exists()) {
        String certSubject = MessageFormat.format("CN={0}", companyName);
        String certIssuer = MessageFormat.format("CN={0}", companyName);
        CertificateUtils.createDefaultKeyStore("tomcat", "product_2011!", PlatformConstants.CERT_KEYSTORE[0], certSubject, certIssuer, "root");
      }
    }
  }

  /**
   * Overrides only the value set in the static block; catalina.base keeps "tomcat".
   */
  public void setCatalinaHome(String catalinaHome) {
    System.setProperty("catalina.home", catalinaHome);
  }

  /**
   * Returns null when there is no server, service or connector. If no connector is available, it
   * returns a ListeningUrls with a null scheme and port 0, whose getLocalUrl is null.
   */
  public ListeningUrls getListeningUrl() {
    if (getServer() != null) {
      Service[] services = getServer().findServices();
      if (services != null && services.length > 0) {
        Connector[] connectors = services[0].findConnectors();
        if (connectors != null && connectors.length > 0) {
          // pick either the first available secure connector or the first available connector
          int targetPort = 0;
          String scheme = null;

          for (Connector connector : connectors) {
            if (connector.getState().isAvailable() && connector.getSecure()) {
              targetPort = connector.getPort();
              scheme = connector.getScheme();
              break;
            }
          }
          // The fallback checks only the first connector; a later available non-secure connector
          // is not considered.
          if (scheme == null && connectors[0].getState().isAvailable()) {
            targetPort = connectors[0].getPort();
            scheme = connectors[0].getScheme();
          }
          return new ListeningUrls(scheme, targetPort);
        }
      }
    }

    return null;
  }

  /**
   * Each time called start a Thread which wait until server started
   * and when a server is started and listen on configured port run runnable
   *
   * @param runnable action to run once the server listens
   */
  public void addServerStartListener(Runnable runnable) {
    // Polls once per second on a new thread, so a listener can be added before start while the
    // server is still null. The thread ends after the runnable has run once, when the server
    // reaches DESTROYED, or when the thread is interrupted.
    new Thread() {
      @Override
      public void run() {
        while (true) {
          if ((getServer() == null || !LifecycleState.DESTROYED.equals(getServer().getState()))) {
            ListeningUrls listeningUrls = getListeningUrl();
            // isAwait is the outer Catalina flag: the runnable fires only in await mode, and only
            // once some connector is available and yields a non-null URL.
            if (isAlive() && isAwait() && listeningUrls != null) {
              String url = listeningUrls.getLocalUrl();
              if (url != null) {
                runnable.run();
                break;
              }
            }
            try {
              sleep(1000);
              continue;
            } catch (InterruptedException e) {
            }
          }
          // Reached on DESTROYED, and also after an interrupt, because the empty catch skips the
          // continue; in both cases the runnable never runs.
          break;
        }

      }
    }.start();
  }

    public void installCatalinaApplication(String appName) {
      // This is a JVM-wide system property, so it affects every later SAXParserFactory.newInstance
      // call, not only this context.
      System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        Container host = getServer().findService("Catalina").getContainer().findChild("0.0.0.0");

        // Every existing web application is stopped and removed first, so the new context is the
        // only one. If one stop fails, a RuntimeException leaves the remaining applications in
        // place.
        Container[] existing = host.findChildren();
        for (Container container : existing) {
            try {
              container.stop();
            } catch (LifecycleException e) {
              throw new RuntimeException(e);
            }
            host.removeChild(container);
        }
        StandardContext context = new StandardContext();
        // An empty path and name make this the root context, served at "/".
        context.setPath("");
        context.setName("");
        context.setDocBase(appName);
        context.setReloadable(false);
        context.setTldValidation(false);

        context.setParent(host);

        // RFC 6265 cookie processor with strict SameSite cookies
        Rfc6265CookieProcessor rfc6265CookieProcessor = new Rfc6265CookieProcessor();
        rfc6265CookieProcessor.setSameSiteCookies(SameSiteCookies.STRICT.getValue());
        context.setCookieProcessor(rfc6265CookieProcessor);

        // DefaultWebXmlListener registers the default servlets in code, and the NO_DEFAULT_XML
        // marker tells ContextConfig to skip the global conf/web.xml. This is the same pairing
        // Tomcat.addWebapp uses.
        context.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        ContextConfig ctxCfg = new ContextConfig();
        ctxCfg.setDefaultWebXml("org/apache/catalina/startup/NO_DEFAULT_XML");
        context.addLifecycleListener(ctxCfg);

        //disable classpath scan
        StandardJarScanner jarScanner = new StandardJarScanner();
        // Stops scanning the JVM classpath and following Class-Path manifest entries during
        // startup; the application's own libraries are still scanned.
        jarScanner.setScanClassPath(false);
        jarScanner.setScanManifest(false);
        context.setJarScanner(jarScanner);

        // On a host that has already started, addChild also starts the new context.
        host.addChild(context);
    }

  /**
   * Sets MultipartConfigElement for all servlets in Tomcat
   * Returns true if MultipartConfigElement was really set (there were some servlets created)
   */
  public boolean applyMaxUploadSize(long maxUploadSize) {
    Container host = getServer().findService("Catalina").getContainer().findChild("0.0.0.0");
    Container[] children = host.findChildren();
    boolean wasSet = false;
    for (Container container : children) {
      Container[] servlets = container.findChildren();
      for (Container servlet : servlets) {
        // Only servlets that exist now are changed. Each one gets the same limit for a single file
        // and for the whole request, so 10485760 caps a whole request at 10 MiB. The "" location
        // means the container's default temporary directory, and threshold 0 writes every part to
        // disk.
        if (servlet instanceof StandardWrapper) {
          ((StandardWrapper) servlet).setMultipartConfigElement(new MultipartConfigElement("", maxUploadSize, maxUploadSize, 0));
          wasSet = true;
        }
      }
    }

    return wasSet;
  }

  /**
   * Copies each pair i to CERT_SERVER[i] and CERT_SERVER_PRIVATE[i]. The privateKeys array and
   * both target arrays need at least as many entries as certificates. A "classpath:" prefix is
   * removed and the rest is loaded through the context class loader. A missing resource gives a
   * null stream, which makes the copy fail, and any failure is rethrown as RuntimeException.
   */
  private void copyAprSslFiles(String certificatePath, String privateKeyPath) {
    try {
      final String[] certificates = certificatePath.split(",");
      final String[] privateKeys = privateKeyPath.split(",");

      for (int i = 0; i < certificates.length; i++) {
        String certificate = certificates[i];
        String privateKey = privateKeys[i];

        InputStream certChainStream = null;
        InputStream privateFileStream = null;
        try {
          if (certificate.startsWith("classpath:")) {
            certChainStream = Thread.currentThread().getContextClassLoader().
                getResourceAsStream(certificate.replace("classpath:", ""));
          } else {
            certChainStream = new FileInputStream(certificate);
          }
          if (privateKey.startsWith("classpath:")) {
            privateFileStream = Thread.currentThread().getContextClassLoader().
                getResourceAsStream(privateKey.replace("classpath:", ""));
          } else {
            privateFileStream = new FileInputStream(privateKey);
          }
          FileUtils.copyInputStreamToFile(certChainStream, new File(PlatformConstants.CERT_SERVER[i]));
          FileUtils.copyInputStreamToFile(privateFileStream, new File(PlatformConstants.CERT_SERVER_PRIVATE[i]));
        } finally {
          // Close errors are ignored so they cannot replace an exception thrown by the copy
          // itself.
          if (privateFileStream != null) {
            try {
              privateFileStream.close();
            } catch (Throwable e) {
            }
          }
          if (certChainStream != null) {
            try {
              certChainStream.close();
            } catch (Throwable e) {
            }
          }
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /**
   * Builds one keystore per pair at CERT_KEYSTORE[i]. Unlike the APR variant, there is no
   * classpath handling here: both paths are passed unchanged.
   */
  private void copyKeystoreSslFiles(String certificatePath, String privateKeyPath) {
    final String[] certificates = certificatePath.split(",");
    final String[] privateKeys = privateKeyPath.split(",");

    for (int i = 0; i < certificates.length; i++) {
      String certificate = certificates[i];
      String privateKey = privateKeys[i];

      CertificateUtils.createKeyStoreWith("tomcat",   "product_2011!", PlatformConstants.CERT_KEYSTORE[i], certificate, privateKey, null, null);
    }
  }

  /**
   * Points the managed PEM certificate at the fixed server files, sets an optional chain file,
   * clears the key password and reloads. To roll back later, call captureSslCertificateState
   * before this.
   */
  public void replaceAprSecureConnector(final @N String sslCaCertPath) {
    SSLHostConfigCertificate certificate = findManagedCertificate(true);
    certificate.setCertificateFile(PlatformConstants.CERT_SERVER_RELATIVE[0]);
    certificate.setCertificateKeyFile(PlatformConstants.CERT_SERVER_PRIVATE_RELATIVE[0]);
    certificate.setCertificateChainFile(sslCaCertPath);
    certificate.setCertificateKeyPassword(null);
    reloadSslHostConfig(certificate);
  }

  /**
   * Sets the same keystore path that isManagedCertificate matches, so the certificate is still
   * found on the next call.
   */
  public void replaceSecureConnector() {
    SSLHostConfigCertificate certificate = findManagedCertificate(false);
    certificate.setCertificateKeystoreFile("cert/.keystore");
    certificate.setCertificateKeystorePassword("product_2011!");
    reloadSslHostConfig(certificate);
  }

  /**
   * Take the snapshot before any replace call: it records the current values, but it keeps a
   * reference to the live certificate object.
   */
  public static SslCertificateState captureSslCertificateState(SSLHostConfigCertificate certificate) {
    return new SslCertificateState(certificate);
  }

  /**
   * Writes the saved values back and reloads them, so the running connector serves the previous
   * certificate again.
   */
  public void restoreSslCertificateState(SslCertificateState state) {
    state.applyTo();
    reloadSslHostConfig(state.getCertificate());
  }

  /**
   * Throws when no available secure connector exists, and also when zero or several certificates
   * match, so a replacement never lands on an ambiguous entry.
   */
  public SSLHostConfigCertificate findManagedCertificate(boolean openSsl) {
    Connector connector = findSecureConnector();
    if (connector == null) {
      throw new RuntimeException("Cannot find any secure connector to install new SSL certificate!");
    }

    SSLHostConfig[] sslHostConfigs = connector.findSslHostConfigs();
    List<SSLHostConfigCertificate> managed = new ArrayList<SSLHostConfigCertificate>();
    if (sslHostConfigs != null) {
      for (SSLHostConfig sslHostConfig : sslHostConfigs) {
        for (SSLHostConfigCertificate certificate : sslHostConfig.getCertificates()) {
          if (isManagedCertificate(certificate, openSsl)) {
            managed.add(certificate);
          }
        }
      }
    }

    if (managed.size() != 1) {
      throw new RuntimeException(MessageFormat.format(
          "Expected exactly one secure connector certificate configured with \"{0}\", found {1}.",
          openSsl ? PlatformConstants.CERT_SERVER_RELATIVE[0] : "cert/.keystore", managed.size()));
    }

    return managed.get(0);
  }

  private static boolean isManagedCertificate(SSLHostConfigCertificate certificate, boolean openSsl) {
    String certificateFile = certificate.getCertificateFile();
    if (openSsl) {
      return isSamePath(certificateFile, PlatformConstants.CERT_SERVER_RELATIVE[0]);
    }
    // In keystore mode, an entry that also names a PEM certificate file does not count as managed.
    return certificateFile == null && isSamePath(certificate.getCertificateKeystoreFile(), "cert/.keystore");
  }

  private static boolean isSamePath(@N String configured, String expected) {
    if (configured == null) {
      return false;
    }
    // Matches ignore case and slash direction: "CERT\.Keystore" equals "cert/.keystore".
    return configured.replace('\\', '/').equalsIgnoreCase(expected.replace('\\', '/'));
  }

  /**
   * Looks up the secure connector again, with the same rule findManagedCertificate uses. Only
   * AbstractHttp11Protocol handlers can reload, and they do so for the host name of the
   * certificate's SSLHostConfig.
   */
  private void reloadSslHostConfig(SSLHostConfigCertificate certificate) {
    Connector connector = findSecureConnector();
    if (connector == null) {
      throw new RuntimeException("Cannot find any secure connector to install new SSL certificate!");
    }

    ProtocolHandler protocolHandler = connector.getProtocolHandler();
    if (!(protocolHandler instanceof AbstractHttp11Protocol)) {
      throw new RuntimeException(
          "The secure connector protocol handler does not support reloading: " +
              (protocolHandler == null ? "null" : protocolHandler.getClass().getName()));
    }

    try {
      ((AbstractHttp11Protocol) protocolHandler).reloadSslHostConfig(certificate.getSSLHostConfig().getHostName());
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /**
   * Returns the first available secure connector of the first service, or null when there is none.
   */
  private Connector findSecureConnector() {
    if (getServer() == null) {
      return null;
    }

    Service[] services = getServer().findServices();
    if (services == null || services.length == 0) {
      return null;
    }

    Connector[] connectors = services[0].findConnectors();
    if (connectors == null) {
      return null;
    }

    for (Connector connector : connectors) {
      if (connector.getState().isAvailable() && connector.getSecure()) {
        return connector;
      }
    }
    return null;
  }

  /**
   * Snapshot of the six path and password fields of one certificate; applyTo writes all of them
   * back, including null values.
   */
  public static class SslCertificateState {
    private final SSLHostConfigCertificate certificate;
    private final String certificateFile;
    private final String certificateKeyFile;
    private final String certificateChainFile;
    private final String certificateKeyPassword;
    private final String certificateKeystoreFile;
    private final String certificateKeystorePassword;

    private SslCertificateState(SSLHostConfigCertificate certificate) {
      this.certificate = certificate;
      this.certificateFile = certificate.getCertificateFile();
      this.certificateKeyFile = certificate.getCertificateKeyFile();
      this.certificateChainFile = certificate.getCertificateChainFile();
      this.certificateKeyPassword = certificate.getCertificateKeyPassword();
      this.certificateKeystoreFile = certificate.getCertificateKeystoreFile();
      this.certificateKeystorePassword = certificate.getCertificateKeystorePassword();
    }

    private SSLHostConfigCertificate getCertificate() {
      return certificate;
    }

    private void applyTo() {
      certificate.setCertificateFile(certificateFile);
      certificate.setCertificateKeyFile(certificateKeyFile);
      certificate.setCertificateChainFile(certificateChainFile);
      certificate.setCertificateKeyPassword(certificateKeyPassword);
      certificate.setCertificateKeystoreFile(certificateKeystoreFile);
      certificate.setCertificateKeystorePassword(certificateKeystorePassword);
    }
  }

  /**
   * Returns once the server runs, also in await mode; the caller then waits with await() and stops it.
   */
  @Override
  public void start() {
    boolean await = isAwait();
    // Catalina.start blocks in await when the flag is set. Clearing it makes super.start return,
    // and restoring it keeps await mode visible to addServerStartListener and to the caller.
    setAwait(false);
    super.start();
    setAwait(await);
    Server server = getServer();
    if (server != null) {
      // The metrics logger starts only once a server exists after startup.
      TomcatThreadPoolMetricsLogger.init(server);
    }
  }

  @Override
  public void stop() {
    // The logger is stopped first, while the server is still running.
    TomcatThreadPoolMetricsLogger.stop();
    super.stop();
  }

  @Autowired
  public CustomCatalina setUserdataSettingsService(UserdataSettingsService userdataSettingsService) {
    this.userdataSettingsService = userdataSettingsService;
    return this;
  }

    public CustomCatalina setCertificatePath(final String certificatePath) {
      this.certificatePath = certificatePath;
      return this;
    }

    public CustomCatalina setPrivateKeyPath(final String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
        return this;
    }

    public CustomCatalina setCompanyName(final String companyName) {
      this.companyName = companyName;
      return this;
    }

}

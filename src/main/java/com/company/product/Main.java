/*
 * Boots the server in a fixed order. main first runs the updater against the userdata settings,
 * then builds the Spring context from the class path and hands it to start. start makes that
 * context the parent for the web application and fetches the Tomcat wrapper bean. It then
 * registers a listener that deploys the web folder, sets the upload limit and prints the local URL
 * once the server is up. The thread then blocks in await until shutdown and stops Tomcat.
 */
package com.company.product;

import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.settings.UserdataSettingsServiceImpl;
import com.company.product.updater.ProductUpdater;
import com.company.product.utils.spring.ContextLoaderListener;
import com.company.product.utils.tomcat.CustomCatalina;

import java.io.File;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the server from the installation folder: the startup upgrade, the program's Spring context, then Tomcat
 * with the web application.
 */
public class Main {
    public static final String CONTEXT_LOCATION = "classpath:spring/application-context.xml";
    public static final String WEB_APPLICATION_DIR = "webapp";
    /**
     * 100 MiB: 100 × 1024 × 1024 = 104,857,600 bytes; the L suffix makes the product a long.
     */
    public static final long MAX_UPLOAD_SIZE = 100L * 1024 * 1024;

    public static void main(String[] args) {
        // Runs before the context is constructed, so the upgrade finishes before any bean of the
        // context is created.
        new ProductUpdater(new UserdataSettingsServiceImpl()).checkAndUpdate();
        start(new FileSystemXmlApplicationContext(CONTEXT_LOCATION), WEB_APPLICATION_DIR);
    }

    /**
     * Starts Tomcat on the context's customCatalina bean and waits until it is stopped.
     */
    public static void start(FileSystemXmlApplicationContext context, String webApplicationDir) {
        context.registerShutdownHook();
        // Set before Tomcat loads, because the web application installed by the start listener
        // takes this context as its parent.
        ContextLoaderListener.setParentContextRef(context);
        CustomCatalina catalina = context.getBean(CustomCatalina.BEAN_NAME, CustomCatalina.class);
        // The listener runs after the server has started, so the application is installed on a
        // running server and its URL can be read.
        catalina.addServerStartListener(() -> {
            catalina.installCatalinaApplication(new File(webApplicationDir).getAbsolutePath());
            catalina.applyMaxUploadSize(MAX_UPLOAD_SIZE);
            System.out.println(LangPlatformComponents.get("server.listening", catalina.getListeningUrl().getLocalUrl()));
        });
        // With await set, await() blocks until Tomcat is told to shut down, and stop runs on the
        // way out.
        catalina.setAwait(true);
        catalina.load();
        catalina.start();
        catalina.await();
        catalina.stop();
    }
}

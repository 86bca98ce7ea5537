/*
 * Keeps a single daemon scheduler thread that first runs 60 seconds after init and then every 60
 * seconds. Each run walks every service and connector of the server and logs a localized line with
 * the scheme, port and thread-pool counts. init and stop are synchronized on the class and share
 * the static scheduler field, and init stops any earlier scheduler first, so calling init twice
 * leaves only one task.
 */
package com.company.product.utils.tomcat;

import com.company.product.services.i18n.LangPlatformComponents;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the thread-pool figures of the server's connectors once a minute, from init until stop.
 */
public class TomcatThreadPoolMetricsLogger {
    private static final Logger log = LoggerFactory.getLogger(TomcatThreadPoolMetricsLogger.class);
    private static final long INTERVAL_SECONDS = 60;

    private static ScheduledExecutorService scheduler;

    public static synchronized void init(Server server) {
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "TomcatThreadPoolMetrics");
            // As a daemon, the thread does not keep the JVM running when stop is never called.
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(() -> logMetrics(server), INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (scheduler != null) {
            // shutdownNow interrupts a run that is in progress and cancels the remaining
            // repetitions.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    static void logMetrics(Server server) {
        for (Service service : server.findServices()) {
            for (Connector connector : service.findConnectors()) {
                Executor executor = connector.getProtocolHandler() == null ? null : connector.getProtocolHandler().getExecutor();
                // Only Tomcat's own ThreadPoolExecutor is logged; a connector with no protocol
                // handler or with another executor type is skipped.
                if (executor instanceof ThreadPoolExecutor pool) {
                    log.info(LangPlatformComponents.get("server.thread.pool", connector.getScheme(),
                            String.valueOf(connector.getPort()), pool.getActiveCount(), pool.getPoolSize(),
                            pool.getMaximumPoolSize(), pool.getQueue().size()));
                }
            }
        }
    }
}

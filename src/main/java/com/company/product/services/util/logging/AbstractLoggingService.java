package com.company.product.services.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the logging service: hands out the program's named loggers (log4j2 behind slf4j, configured by log4j2.xml).
 */
public abstract class AbstractLoggingService {

    public static Logger getLoggerByName(String name) {
        // Loggers are looked up by name, so classes passing the same name, such as "Main", share
        // one logger and its configuration.
        return LoggerFactory.getLogger(name);
    }
}

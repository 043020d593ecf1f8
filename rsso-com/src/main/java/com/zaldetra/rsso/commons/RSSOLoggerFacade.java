package com.zaldetra.rsso.commons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSSOLoggerFacade {

    private RSSOLoggerFacade() {
        // empty constructor
    }

    /**
     * Returns an slf4j logger; when logback is absent, tries the custom RSSO logging adapter first.
     */
    public static Logger getLogger(Class<?> clazz) {
        try {
            Class.forName("ch.qos.logback.classic.Logger");
        } catch (ClassNotFoundException e) {
            //if logback logger is not found then return sun.util.logging as fallback
            try {
                return (Logger) Class.forName("sun.util.logging.rsso.RssoLoggingSlf4jAdapter").getConstructor(Class.class).newInstance(clazz);
            } catch (Exception e1) {
                //do nothing, return standard slf4j as fallback
            }
        }
        return LoggerFactory.getLogger(clazz);
    }

}

// Stand-in for the web-tier host's log API: only the members the project calls, over java.util.logging.
package com.remedy.arsys.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    private Log(int category) {
        logger = Logger.getLogger("arsys.log." + category);
    }

    public static Log get(int category) {
        return new Log(category);
    }

    public void fine(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void log(Level level, String message, Throwable thrown) {
        logger.log(level, message, thrown);
    }
}

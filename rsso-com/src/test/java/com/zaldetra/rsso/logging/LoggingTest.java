/*
 * Runs the logging stack end to end. A configuration file in a temp directory sets level, file
 * name pattern, thread info and excluded packages. SDK loggers from RSSOLoggerFacade and the
 * static Log methods write to the file it names, and rewriting the configuration is picked up by a
 * watcher that moves to a new file and level. The second test does the same with a log4j
 * properties file through LoggerUpdater and its modification listener. waitFor and read poll files
 * written from other threads, so a file that is still missing never throws.
 */
package com.zaldetra.rsso.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.rsso.agent.logger.LoggerUpdater;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.sdk.SSOServiceLib;
import com.zaldetra.rsso.sdk.token.CookieTokenManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.logging.ConsoleHandler;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import sun.util.logging.rsso.Log;

class LoggingTest {

    /**
     * Polls up to 100 times with a 100 ms sleep, about ten seconds in all. It then asserts once
     * more, so a condition that is still false fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String read(Path file) {
        try {
            // A file not yet created, or one that can't be read, gives an empty string. The
            // callers' contains checks then fail or poll again instead of throwing.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void fileLogFromConfigurationWithSdkMessages() throws Exception {
        Path dir = Files.createTempDirectory("rsso-log");
        Files.writeString(dir.resolve("rsso-log.cfg"), "");
        // the first configuration file found stays in use for the JVM, so that one is written
        File cfg = LoggerCfg.getCfgFile(dir.toFile());
        // Backslashes become forward slashes because a properties value treats a backslash as an
        // escape, which would spoil a Windows path.
        String logDir = "rsso.log.dir=" + dir.toString().replace('\\', '/') + "\n";
        Files.writeString(cfg.toPath(), logDir + "rsso.log.level=FINEST\nrsso.log.name.format=first.%g.log\n"
                + "rsso.log.thread.info.on=true\nrsso.log.exclude=com.zaldetra.rsso.sdk.token\n");
        Log.setLogCfgDir(cfg.getParentFile());
        Thread.sleep(500); // watchers started earlier in this JVM apply the same write too

        Logger sdk = RSSOLoggerFacade.getLogger(SSOServiceLib.class);
        // The facade hands the SDK classes the rsso adapter, so their debug and error calls land
        // in the same file as Log's calls.
        assertEquals("sun.util.logging.rsso.RssoLoggingSlf4jAdapter", sdk.getClass().getName());
        sdk.debug("sdk {} message", "debug");
        sdk.error("sdk failed: {}", "reason", new IllegalStateException("boom", new IOException("root cause")));
        RSSOLoggerFacade.getLogger(CookieTokenManager.class).warn("excluded message");
        Log.info("agent {} message", "info");

        String log = read(dir.resolve("first.0.log"));
        // Every record shows its level followed by Thread_ and a class.method() name. The SDK
        // adapter gives unknown() as the method, and the test's own method name appears for
        // Log.info. Stack traces follow the message on the next line, with their causes. The
        // excluded package's warning never appears.
        assertTrue(log.startsWith("Markstamp: n["), log);
        assertTrue(log.contains(" DEBUG Thread_"), log);
        assertTrue(log.contains("com.zaldetra.rsso.sdk.SSOServiceLib.unknown(): Thread ID="), log);
        assertTrue(log.contains("sdk debug message"), log);
        assertTrue(log.contains(" SEVERE Thread_"), log);
        assertTrue(log.contains("sdk failed: reason" + System.lineSeparator() + "java.lang.IllegalStateException: boom"), log);
        assertTrue(log.contains("Caused by: java.io.IOException: root cause"), log);
        assertTrue(log.contains(" INFO Thread_"), log);
        assertTrue(log.contains("com.zaldetra.rsso.logging.LoggingTest.fileLogFromConfigurationWithSdkMessages(): "), log);
        assertTrue(log.contains("agent info message"), log);
        assertFalse(log.contains("excluded message"), log);

        // console output stays off when it is not enabled
        Log.consoleOut(false);
        // After consoleOut(false) the root RssoLogger holds no ConsoleHandler.
        assertFalse(Arrays.stream(RssoLogger.getLogger().getHandlers()).anyMatch(h -> h instanceof ConsoleHandler));

        Files.writeString(cfg.toPath(), logDir + "rsso.log.level=INFO\nrsso.log.name.format=second.%g.log\n");
        // The rewrite drops the level to INFO and names a new file. The watcher's reload is seen
        // once second.0.log exists, and the extra pause gives the rest of the reload time to
        // finish before isDebugEnabled is checked.
        waitFor(() -> Files.exists(dir.resolve("second.0.log")));
        Thread.sleep(500);
        assertFalse(sdk.isDebugEnabled());
        sdk.debug("hidden debug");
        sdk.info("shown info");
        log = read(dir.resolve("second.0.log"));
        assertTrue(log.contains("shown info"), log);
        assertFalse(log.contains("hidden debug"), log);
    }

    @Test
    void log4jConfigurationIsAppliedAgainOnChange() throws Exception {
        Path dir = Files.createTempDirectory("rsso-log4j");
        Path properties = dir.resolve("log4j.properties");
        String appender = "log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\nlog4j.appender.file.File=";
        Files.writeString(properties, appender + dir.resolve("one.log").toString().replace('\\', '/') + "\n");
        LoggerUpdater updater = new LoggerUpdater();
        // updateLoggerConfiguration applies the file right away. startModificationListener then
        // watches it, so a later write is applied again without another call.
        updater.setPropertiesFile(properties.toString());
        updater.updateLoggerConfiguration();
        updater.startModificationListener();
        org.apache.log4j.Logger.getLogger("app").info("first message");
        assertTrue(read(dir.resolve("one.log")).contains("first message"));

        Thread.sleep(200); // the watcher starts in its own thread
        Files.writeString(properties, appender + dir.resolve("two.log").toString().replace('\\', '/') + "\n");
        // Logging inside the condition writes a fresh message on every poll, since messages logged
        // before the listener reloads still go to one.log.
        waitFor(() -> {
            org.apache.log4j.Logger.getLogger("app").info("second message");
            return read(dir.resolve("two.log")).contains("second message");
        });
    }
}

/*
 * Runs a subclass callback whenever a given file is modified, by watching the file's parent
 * directory on a separate daemon thread. watch() starts a thread whose runnable registers that
 * directory with a WatchService, blocks for events and calls fileChanged() for modify events
 * naming the file, reporting progress through logMessage(). Every started thread goes into one
 * static set, which stopAllWatchers() interrupts to end them.
 */
package com.zaldetra.rsso.commons;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class calls a method when a file has been changed.
 *
 * It creates a daemon thread with setting thread's context class loader to null, to prevent class loading data leakage.
 * All started watchers can be stopped through {@link #stopAllWatchers()}
 *
 */
public abstract class FileChangeWatcher {
    private File file;
    /**
     * Static, so it holds the threads started by every instance and subclass, and
     * stopAllWatchers() reaches all of them.
     */
    private static final Set<Thread> watchers = new HashSet<>();
    private boolean checkFileExist;

    protected abstract void logMessage(String format, Object... args);

    public FileChangeWatcher(String filePath) {
        this(filePath, true);
    }

    public FileChangeWatcher(File file) {
        this(file.getAbsolutePath());
    }

    public FileChangeWatcher(String filePath, boolean checkFileExist) {
        this.file = new File(filePath);
        this.checkFileExist = checkFileExist;
    }

    /**
     * Each call starts a new thread with its own directory watch, so calling it twice on one
     * instance delivers every change twice.
     */
    public void watch() {
        Thread thread = new Thread(new WatcherThread());
        thread.setName("FileChangeWatcher " + file.getName());
        thread.setDaemon(true);
        thread.setContextClassLoader(null);
        thread.start();
        watchers.add(thread);
    }

    public static void stopAllWatchers() {
        for (Thread thread : watchers) {
            if (!thread.isInterrupted()) {
                thread.interrupt();
            }
        }
    }

    protected abstract void fileChanged();

    // Exceptions are caught here on purpose:
    // As it called inside special thread, if some exception happen it must not kill the thread
    private final class WatcherThread implements Runnable {
        @Override
        public void run() {
            synchronized (this) {
                String filePath = file.getPath();
                logMessage("Watching for file: '{}'", filePath);

                // A path with no directory part, such as new File("app.properties"), has a null
                // parent, so nothing is watched and the thread ends after logging.
                File parentFile = file.getParentFile();
                if (parentFile == null || !parentFile.exists()) {
                    logMessage("File does not exist. Can not watch file change: '{}'", filePath);
                    return;
                }
                // WatchService registers directories, not single files, so the parent is watched
                // and events are filtered by name below.
                Path path = FileSystems.getDefault().getPath(file.getParent());

                try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

                    path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

                    WatchKey key;
                    do {
                        key = watchService.take();
                        for (WatchEvent<?> event : key.pollEvents()) {
                            Path changed = (Path) event.context();
                            // The context is the name relative to the watched directory, and
                            // Path.endsWith compares whole name elements, so for app.properties a
                            // change to myapp.properties does not match.
                            if (changed.endsWith(file.getName())) {
                                logMessage("File is changed: '{}'", filePath);
                                try {
                                    if (!checkFileExist || file.exists()) {
                                        fileChanged();
                                    }
                                } catch (Exception e) {
                                    logMessage("Failed to process file change: '{}', message: '{}'", filePath,
                                            e.getMessage());
                                }
                            }
                        }
                    } while (key.reset());

                    logMessage("Key has been unregistered: '{}'", filePath);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that take() cleared after stopAllWatchers(). The
                    // thread then ends, and try-with-resources has already closed the watch
                    // service.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logMessage("Failed to watch file change: '{}', message: '{}'", filePath, e.getMessage());
                }
            }
        }
    }
}

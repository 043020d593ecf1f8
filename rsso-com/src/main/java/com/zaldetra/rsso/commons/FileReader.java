/*
 * Reads a file or stream line by line and passes each line to the subclass's proceed(). Any
 * failure during reading is wrapped in FileReaderException.
 */
package com.zaldetra.rsso.commons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;

public abstract class FileReader {

    public static class FileReaderException extends Exception {

        private static final long serialVersionUID = 3414808571370205438L;

        FileReaderException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public void read(File file) throws FileReaderException, FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("File cannot be a null");
        }

        if (!file.exists()) {
            throw new FileNotFoundException(Str.concat("File {} doesn't exist", file.getAbsolutePath()));
        }

        read(new Scanner(file), Str.concat("An error occurred while processing file {}", file.getAbsolutePath()));
    }

    /**
     * Closing the Scanner in the finally below also closes this stream, so the caller cannot reuse
     * it afterwards.
     */
    public void read(InputStream stream) throws FileReaderException, FileNotFoundException {
        if (stream == null) {
            throw new FileNotFoundException("Stream must not be a null");
        }

        read(new Scanner(stream), "An error occurred while processing stream of file");
    }

    /**
     * Lines reach proceed() in order, without line terminators. An empty source never calls it,
     * and the first exception stops reading, so the remaining lines are skipped.
     */
    private void read(Scanner scanner, String errorMsg) throws FileReaderException {

        try {
            while (scanner.hasNextLine()) {
                proceed(scanner.nextLine());
            }
        } catch (Exception e) {
            throw new FileReaderException(errorMsg, e);
        } finally {
            scanner.close();
        }
    }

    protected abstract void proceed(String line);

}

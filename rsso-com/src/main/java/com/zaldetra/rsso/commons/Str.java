package com.zaldetra.rsso.commons;

/**
 * This Str utility class concatenates statements together replacing '{}' placeholder with objects accordingly.
 * NOTE: (For string concat purpose only)!
 */
public class Str {
    private static final String DELIM = "{}";

    private Str() {
    }

    public static String concat(String format, Object... args) {
        if (format == null || format.isEmpty() || args == null || args.length == 0) {
            return format;
        }
        if (format.length() == DELIM.length() && DELIM.equals(format)) { /* short-circuit */
            return String.valueOf(args[0]);
        }
        StringBuilder builder = new StringBuilder(format);
        int idx = 0;

        for (Object obj : args) {
            idx = builder.indexOf(DELIM, idx);
            if (idx == -1) {
                break;
            }

            //apply string rep of obj, handling nulls along the way
            String objStr = String.valueOf(obj);
            builder.replace(idx, idx + DELIM.length(), objStr);
            idx += objStr.length();
        }
        return builder.toString();
    }

}

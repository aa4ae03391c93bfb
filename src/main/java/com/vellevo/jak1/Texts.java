package com.vellevo.jak1;

import java.util.Arrays;
import java.util.function.Function;

/**
 * The hook through which launcher messages find their translations. Without a lookup, or
 * when it has no text for a key, the key itself is shown.
 */
final class Texts {
    /** {@code null}, or a function from a message key to a pattern in the language to show. */
    static volatile Function<String, String> lookup;

    private Texts() {}

    static String get(String key, Object... args) {
        // Read into a local once, so a concurrent change cannot land between the null check and
        // apply.
        Function<String, String> fn = lookup;
        String pattern = fn == null ? null : fn.apply(key);
        if (pattern == null) {
            return args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        // Returned unformatted, so a pattern with no arguments never goes through String.format.
        if (args.length == 0) {
            return pattern;
        }
        return String.format(pattern, args);
    }
}

/*
 * Concatenates three strings in order into one key with no checks, so a null part becomes the text
 * "null".
 */
package compat;

/**
 * Joins strings into one key.
 */
public final class Joiner {

    private Joiner() {
    }

    /**
     * @return first, separator and second in order, e.g. ("visit", "_", "12") gives "visit_12"
     */
    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }
}

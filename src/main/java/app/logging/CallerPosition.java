/*
 * Appends to the given builder without clearing it, so anything already in it leads the result.
 * With ':' as both separators, an element gives e.g. "Main.java:onCreate:42".
 */
package app.logging;

/** Caller position for log lines: "file:method:line" of a stack element, written into the builder. */
public final class CallerPosition {
    private CallerPosition() {
    }

    public static String format(StackTraceElement element, StringBuilder builder, char first, char second) {
        return builder.append(element.getFileName()).append(first).append(element.getMethodName())
                .append(second).append(element.getLineNumber()).toString();
    }
}

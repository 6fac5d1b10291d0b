package androidx.appcompat.widget;

/** Caller position for log lines: "file:method:line" of a stack element, written into the builder. */
public final class e1_2 {
    private e1_2() {
    }

    public static String a(StackTraceElement element, StringBuilder builder, char first, char second) {
        return builder.append(element.getFileName()).append(first).append(element.getMethodName())
                .append(second).append(element.getLineNumber()).toString();
    }
}

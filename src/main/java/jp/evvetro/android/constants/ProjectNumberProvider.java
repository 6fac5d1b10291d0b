/*
 * Returns a fixed project-number string from one static accessor; nothing is read or computed at
 * runtime.
 */
package jp.evvetro.android.constants;

public final class ProjectNumberProvider {
    public static final ProjectNumberProvider INSTANCE = new ProjectNumberProvider();

    private ProjectNumberProvider() {
    }

    public static String getProjectNumber() {
        return "YOUR_PROJECT_NUMBER";
    }
}

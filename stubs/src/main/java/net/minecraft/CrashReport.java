// Stand-in for Minecraft's CrashReport: a title, the throwable and the detail categories callers
// add; its text is what getFriendlyReport gives.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> categories = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable cause, String title) {
        return new CrashReport(title, cause);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        categories.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }

    public String getFriendlyReport() {
        // Unlike Minecraft's report, this one writes the exception's toString rather than its
        // stack trace, and adds no system details.
        StringBuilder text = new StringBuilder("Description: ").append(title).append("\n\n").append(exception);
        categories.forEach(category -> text.append("\n\n").append(category));
        return text.toString();
    }
}

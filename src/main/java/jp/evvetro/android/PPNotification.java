package jp.evvetro.android;

import java.io.Serializable;

/**
 * An app-data-only notice handed to the app through PPNotificationListener.
 */
public final class PPNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String title;
    private final String message;
    private final String extraData;

    public PPNotification(String id, String title, String message, String extraData) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.extraData = extraData;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getExtraData() {
        return extraData;
    }
}

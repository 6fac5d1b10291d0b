/*
 * Mutable holder for one notification's content and presentation options, with public fields set
 * directly by callers.
 */
package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.notification.condition.ConditionMap;
import jp.evvetro.android.notification.frequency.ErrorFrequency;
import jp.evvetro.android.notification.target.NoticeTarget;
import kotlin.jvm.internal.Intrinsics;

final public class NotificationData {
    public DisplayMode displayMode;
    public List<ConditionMap> actions;
    public String category;
    public String iconUrl;
    public String imageUrl;

    public String message;
    public String sound;
    public NoticeTarget style;
    public String title;
    public ErrorFrequency type;
    public String url;

    public boolean silent;
    public String tag;

    public enum DisplayMode {
        NOTIFICATION_BAR,
        APPDATA_ONLY
    }

    /**
     * Only tag and displayMode get defaults, "" and NOTIFICATION_BAR; other references start null
     * and silent starts false.
     */
    public NotificationData() {
        tag = "";
        displayMode = DisplayMode.NOTIFICATION_BAR;
    }

    /**
     * Throws on null, keeping the setter from storing null; the public field itself can still be
     * assigned directly.
     */
    public final void setTag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "<set-?>");
        this.tag = tag;
    }
}

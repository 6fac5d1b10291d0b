/*
 * A mutable holder for one settings-list row. The constructors set only rowType and, optionally,
 * id. title, detail and value stay null, and id stays 0, until the caller fills them in.
 */
package entries;

/**
 * One row of the settings list. rowType: 1 group title, 2 button, 3 info, 4 switch. id names the
 * setting (1 share, 2 feedback, 3 app list, 4 licences, 5 privacy, 6 developer, 8 vibration,
 * 9 zoom bar type, 11 widget icon, 12 purchase, 13 geotag, 14 terms of service).
 */
public class SettingRow {
    public String title;
    public String detail;
    public String value;
    public int id;
    public int rowType;

    public SettingRow(int rowType) {
        this.rowType = rowType;
    }

    public SettingRow(int rowType, int id) {
        this.rowType = rowType;
        this.id = id;
    }
}

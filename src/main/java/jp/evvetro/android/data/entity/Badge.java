/*
 * Entity adding a label, an icon URL and a color string, each defaulting to an empty string.
 */
package jp.evvetro.android.data.entity;

public final class Badge extends BaseModel {
        public String label = "";
        public String iconUrl = "";
        public String colorHex = "";
}

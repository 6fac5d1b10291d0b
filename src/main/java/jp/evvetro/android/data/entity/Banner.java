/*
 * Entity adding an image URL, a link URL and a caption, each defaulting to an empty string.
 */
package jp.evvetro.android.data.entity;

public final class Banner extends BaseModel {
        public String imageUrl = "";
        public String linkUrl = "";
        public String caption = "";
}

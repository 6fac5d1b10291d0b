/*
 * Entity adding a URL and a MIME type to the BaseModel fields; both start null.
 */
package jp.evvetro.android.data.entity;

public final class Attachment extends BaseModel {
        public String url;
        public String mimeType;
}

package jp.evvetro.android.data.entity;

import java.util.ArrayList;

/**
 * Not serializable, unlike the BaseModel entities. Fields default to null, false or 0.
 */
public final class ApiResult {
        public boolean success;
        public int code;
        public String message;
        public String userId;
        public String sessionId;
        public String token;
        public ArrayList<String> errors;
}

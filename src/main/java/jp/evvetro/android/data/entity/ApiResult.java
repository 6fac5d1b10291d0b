/*
 * Plain mutable record with public fields only: a flag, a numeric type with its key, session and
 * time strings, and a list of related keys, all null, false or zero until assigned.
 */
package jp.evvetro.android.data.entity;

import java.util.ArrayList;

public final class ApiResult {
        public boolean tagFlag;
        public int type;
        public String typeKey;
        public String startTime;
        public String sessionId;
        public String lastUpdateTime;
        public ArrayList<String> relatTypeKeyList;
}

// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its SQLiteEventStore (function and metadata types).
package persistence;

import charset.Encoding;

public interface EventStore {
    Encoding defaultEncoding = new Encoding("proto");

    interface Operation {
        Object apply(Object input);
    }

    final class MetadataEntry {
        public final String key;
        public final String value;

        public MetadataEntry(String key, String value, Object unused) {
            this.key = key;
            this.value = value;
        }
    }
}

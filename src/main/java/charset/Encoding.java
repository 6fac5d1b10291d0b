package charset;

import java.util.Objects;

/**
 * Reference to a specific character encoding.
 */
public final class Encoding {

    public final String name;

    public Encoding(String str) {
        Objects.requireNonNull(str, "name is null");
        this.name = str;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Encoding)) {
            return false;
        }
        // Equality compares only the name, case-sensitively, so "UTF-8" and "utf-8" are different
        // encodings.
        return this.name.equals(((Encoding) obj).name);
    }

    public int hashCode() {
        // Derived from the name alone, so equal encodings always hash equally.
        return this.name.hashCode() ^ 1000003;
    }

    public String toString() {
        return "Encoding{name=\"" + this.name + "\"}";
    }
}

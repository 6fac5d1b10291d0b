// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its EventStore cleanUp.
package persistence;

public interface StoreCleaner {
    Object cleanUp();
}

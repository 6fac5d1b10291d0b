// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its SynchronizationGuard.
package sync;

/**
 * Lacks the library's runCriticalSection method.
 */
public interface SyncGuard {
    interface GuardedAction {
        Object execute();
    }
}

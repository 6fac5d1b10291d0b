// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its WorkInitializer (store of active contexts and the scheduler).
package work;

import transport.TransportTarget;

/**
 * Only holds both parts, while the library's WorkInitializer also schedules every stored context
 * with attempt 1.
 */
public class ContextScheduler {
    public interface Store {
        Iterable<TransportTarget> loadTargets();
    }

    public interface Scheduler {
        void schedule(TransportTarget target, int attempt);
    }

    public final Store store;
    public final Scheduler scheduler;

    public ContextScheduler(Store store, Scheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}

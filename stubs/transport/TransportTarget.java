// Stand-in for Firebase datatransport (transport-backend-cct / transport-runtime 3.1.0), which no registry serves; its TransportContext.
package transport;

/**
 * Empty, unlike TransportContext, which carries a backend name, extras and a priority.
 */
public class TransportTarget {
}

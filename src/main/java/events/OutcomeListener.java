/*
 * A single-method callback that receives the Outcome of an operation.
 */
package events;

/** Told the outcome of a finished operation. */
public interface OutcomeListener {
    void onResult(Outcome outcome);
}

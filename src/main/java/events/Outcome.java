package events;

/** The outcome handed to an OutcomeListener. */
public class Outcome {
}

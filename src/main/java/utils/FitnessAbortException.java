package utils;

/**
 * Unchecked: thrown when a fitness value could not be calculated.
 */
public class FitnessAbortException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FitnessAbortException(String message) {
		super(message);
	}
}

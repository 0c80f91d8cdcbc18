package utils;

/**
 * Unchecked: thrown when the initial population could not be generated.
 */
public class GenerationAbortException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GenerationAbortException(String message) {
		super(message);
	}
}

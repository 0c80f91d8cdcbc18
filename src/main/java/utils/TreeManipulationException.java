package utils;

/**
 * Unchecked: thrown when a tree or network file could not be read, written or changed.
 */
public class TreeManipulationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TreeManipulationException(String message) {
		super(message);
	}
}

package utils;

/**
 * Hands out the ids of new trees; core.Counter is the one shared by the operators.
 */
public interface ICounter {
	/** Moves on to the next id. */
	void increase();

	/** @return the id the next new tree takes. */
	int getCount();
}

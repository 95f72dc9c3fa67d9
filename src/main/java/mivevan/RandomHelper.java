package mivevan;

import java.util.Random;

public final class RandomHelper {

	private final Random random = new Random();

	/**
	 * Returns a whole number from min to max, both included.
	 */
	public int range(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}
}

/**
 * Checks if there's a 25% match on the input of a given bit.
 */
public class BitMatchChecker {

	public static int arrayLength;
	public static int index;
	public static int matchCount;

	public static boolean hasQuarterMatch(final int[] values, final int bit) {
		arrayLength = values.length;
		final int mask = 1 << bit;
		matchCount = 0;
		for (index = 0; index < arrayLength; ++index) {
			if ((index & mask) != 0 && (values[index] & mask) != 0) {
				++matchCount;
			}
		}
		// Only indexes with the bit set are counted, and the count must equal length/4 rounded
		// down exactly, e.g. 2 for length 10.
		return matchCount == (arrayLength >>> 2);
	}

}

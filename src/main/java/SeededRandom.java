/**
 * Seeded RNG.
 */
public class SeededRandom {

	public long seed;

	public SeededRandom() {
		this(System.currentTimeMillis());
	}

	public SeededRandom(final long seed) {
		setSeed(seed);
	}

	public final void setSeed(final long seed) {
		// Mixes the seed with the multiplier and keeps 48 bits, as java.util.Random does.
		this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFl;
	}

	public final int next(final int bits) {
		seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFl;
		return (int) (seed >>> (48 - bits));
	}

	public final int nextInt() {
		return next(32);
	}

	public final int nextBoundedInt(final int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		// For a power of two, scaling keeps the top bits: n = 8 takes the top 3 of 31.
		if ((n & -n) == n) {
			return (int) ((n * (long) next(31)) >> 31);
		}
		int bits, value;
		// The sum overflows negative only in the final partial range of size n; retrying keeps
		// results uniform.
		do {
			bits = next(31);
			value = bits % n;
		} while (bits - value + (n - 1) < 0);
		return value;
	}

}

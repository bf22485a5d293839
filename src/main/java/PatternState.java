/**
 * Rewrites a packed neighbourhood of bits: a caller sets bits and swapped, then calls encodeBits.
 * With swapped false the result is the input limited to bits 0 to 16. With swapped true, certain
 * bit pairs trade places. initTables fills static tables on Automaton, and encodeBits reads
 * lookupA, so initTables must run before a swapped call.
 */
public class PatternState {

	public int bits;

	public boolean swapped;

	public final void initTables() {
		// Entries either map to each other in pairs or map to themselves, so applying lookupE
		// twice returns the index; for example 1 and 2 map to each other and 5 maps to 5.
		Automaton.lookupE = new int[29];
		
		Automaton.lookupE[0] = 0;
		
		Automaton.lookupE[1] = 2;
		Automaton.lookupE[2] = 1;
		Automaton.lookupE[3] = 4;
		Automaton.lookupE[4] = 3;
		Automaton.lookupE[5] = 5;
		Automaton.lookupE[6] = 6;
		Automaton.lookupE[7] = 8;
		Automaton.lookupE[8] = 7;
		Automaton.lookupE[10] = 9;
		Automaton.lookupE[11] = 12;
		Automaton.lookupE[12] = 11;
		Automaton.lookupE[9] = 10;
		Automaton.lookupE[13] = 15;
		Automaton.lookupE[14] = 16;
		Automaton.lookupE[16] = 14;
		Automaton.lookupE[15] = 13;
		Automaton.lookupE[17] = 18;
		Automaton.lookupE[19] = 20;
		Automaton.lookupE[20] = 19;
		Automaton.lookupE[18] = 17;
		Automaton.lookupE[21] = 23;
		Automaton.lookupE[22] = 24;
		Automaton.lookupE[24] = 22;
		Automaton.lookupE[23] = 21;
		Automaton.lookupE[25] = 26;
		Automaton.lookupE[27] = 27;
		Automaton.lookupE[26] = 25;
		Automaton.lookupE[28] = 28;

		// Also a permutation of 0 to 28, with longer cycles: 1 goes to 2, 2 to 4, 4 to 3 and 3
		// back to 1.
		Automaton.lookupD = new int[29];
		
		Automaton.lookupD[0] = 0;
		
		Automaton.lookupD[1] = 2;
		Automaton.lookupD[2] = 4;
		Automaton.lookupD[3] = 1;
		Automaton.lookupD[4] = 3;
		Automaton.lookupD[5] = 6;
		Automaton.lookupD[6] = 5;
		Automaton.lookupD[7] = 8;
		Automaton.lookupD[8] = 7;
		Automaton.lookupD[9] = 14;
		Automaton.lookupD[11] = 16;
		Automaton.lookupD[12] = 15;
		Automaton.lookupD[10] = 13;
		Automaton.lookupD[13] = 11;
		Automaton.lookupD[14] = 12;
		Automaton.lookupD[16] = 10;
		Automaton.lookupD[15] = 9;
		Automaton.lookupD[17] = 22;
		Automaton.lookupD[19] = 24;
		Automaton.lookupD[20] = 23;
		Automaton.lookupD[18] = 21;
		Automaton.lookupD[21] = 19;
		Automaton.lookupD[22] = 20;
		Automaton.lookupD[24] = 18;
		Automaton.lookupD[23] = 17;
		Automaton.lookupD[25] = 27;
		Automaton.lookupD[27] = 26;
		Automaton.lookupD[26] = 28;
		Automaton.lookupD[28] = 25;

		Automaton.lookupA = new int[] { 0x00000, 0x08000, 0x00080, 0x08080 };

		Automaton.lookupB = new int[16];
		Automaton.lookupC = new int[16];

		// Each table spreads the four bits of an index onto fixed positions in its own order; i =
		// 5 gives 0x8080 in lookupC and 0x80800000 in lookupB.
		for (int i = 0; i < 16; ++i) {
			Automaton.lookupC[i] = ((i & 0x1) != 0 ? 0x00008000 : 0)
					| ((i & 0x2) != 0 ? 0x80000000 : 0)
					| ((i & 0x4) != 0 ? 0x00000080 : 0)
					| ((i & 0x8) != 0 ? 0x00800000 : 0);

			Automaton.lookupB[i] = ((i & 0x1) != 0 ? 0x00800000 : 0)
					| ((i & 0x2) != 0 ? 0x00000080 : 0)
					| ((i & 0x4) != 0 ? 0x80000000 : 0)
					| ((i & 0x8) != 0 ? 0x00008000 : 0);
		}
	}

	public PatternState() {
	}

	public PatternState(final int value) {
		this();
	}

	public final void prepare() {

	}

	/**
	 * Transforms the packed neighbourhood bits into the new block bits.
	 */
	public final int encodeBits() {
		final boolean a = (bits & 0x8080) != 0;

		final boolean b = (bits & ~0x8080) != 0;

		int output;

		// With swapped set, some bit set but neither 0x8080 bit, 0x14c19 clear, and 0x1026 or
		// 0x2340 clear, four pairs trade places: 0x100 with 0x2, 0x200 with 0x4, 0x1000 with
		// 0x2000 and 0x20 with 0x40, so bits = 0x100 gives 0x2.
		if (swapped && !a && b && (bits & 0x14c19) == 0
				&& ((bits & 0x1026) == 0 || (bits & 0x2340) == 0)) {
			output = (bits & 0x14c19) | ((bits & 0x300) >> 7)
					| ((bits & 0x6) << 7) | ((bits & 0x1020) << 1)
					| ((bits & 0x2040) >> 1);
		} else {
			output = bits & 0x17f7f;
		}

		// Only when the sole set bits lie in 0x8080 does lookupA exchange 0x80 and 0x8000, so 0x80
		// becomes 0x8000; otherwise both are copied.
		if (swapped && a && !b) {
			output |= Automaton.lookupA[((bits >>> 7) & 1)
					| ((bits >>> 14) & 2)];
		} else {
			output |= bits & 0x8080;
		}

		return output;
	}

}

/**
 * Runs PatternState.encodeBits over a wrapping grid of byte-sized cells packed four to an int,
 * reading neighbour bits from data with getPixel and writing results into data2 with setState.
 * Each pass first stores data, data2 and the doubled height and width in static fields, which the
 * three helpers rely on, so they only work after a pass has set them. Every loop step handles two
 * blocks: it packs neighbours into p.bits, sets p.swapped from the coordinates and
 * Automaton.phase, calls encodeBits and scatters the output into data2.
 */
public class PixelFilter {

	public static int[][] data;
	public static int[][] data2;

	public static int w;
	public static int h;

	/**
	 * Filter pass over the doubled grid, column by column.
	 */
	public static void filterPassA(final int[][] data, final int[][] data2,
			final PatternState p, final int offset_y, final int offset_x) {
		PixelFilter.data = data;
		PixelFilter.data2 = data2;

		h = PixelFilter.data.length * 2;
		w = PixelFilter.data[0].length * 2;

		p.prepare();

		// The inner y += 2 below adds to the loop step, so y advances by 4 and each iteration
		// covers blocks at (y, x) and (y+2, x+1); with zero offsets that is (0,0) and (2,1), then
		// (4,0).
		for (int x = offset_x; x < w + offset_x; x += 2) {
			for (int y = offset_y; y < h + offset_y; y += 2) {
				// Copy pixel bits into the state cells left of this block and left of the second
				// block at (y+2, x+1), keeping only the bits (mask 3 or 6) that those blocks'
				// outputs overwrite below.
				setState(y, x - 1, (getState(y, x - 1) & 3)
						| (getPixel(y, x - 1) & ~3));
				setState(y + 1, x - 1, (getState(y + 1, x - 1) & 6)
						| (getPixel(y + 1, x - 1) & ~6));
				setState(y + 2, x, (getState(y + 2, x) & 3)
						| (getPixel(y + 2, x) & ~3));
				setState(y + 3, x, (getState(y + 3, x) & 6)
						| (getPixel(y + 3, x) & ~6));

				// (y-1,x-1) bit 0 goes to bit 14, (y,x-1) bits 0-1 to 12-13, (y+1,x-1) bits 1-2 to
				// 5-6, (y+2,x-1) bit 2 to 4, (y-1,x) bit 3 to 16, and bits 0-3 and 7 of (y,x) and
				// (y+1,x) to the high and low byte.
				p.bits = ((getPixel(y - 1, x - 1) & 0x1) << 14)
						| ((getPixel(y, x - 1) & 0x3) << 12)
						| ((getPixel(y + 1, x - 1) & 0x6) << 4)
						| ((getPixel(y + 2, x - 1) & 0x4) << 2)
						| ((getPixel(y - 1, x) & 0x8) << 13)
						| ((getPixel(y, x) & (~0x70)) << 8)
						| (getPixel(y + 1, x) & (~0x70));

				// & binds after +, so this tests bit 8 of the sum: at phase 0, (0,0) gives 0 and
				// no swap, while (1,1) gives 284 and a swap.
				p.swapped = (y * 127 + x * 157 + Automaton.phase * 187 & 256) != 0;
				final int output = p.encodeBits();

				// Output bits 12-13 and 5-6 go back to the left column, while the high and low
				// bytes, masked to 0x8f, replace the two cells of column x whole.
				setState(y, x - 1, (getState(y, x - 1) & ~3)
						| ((output >> 12) & 3));
				setState(y + 1, x - 1, (getState(y + 1, x - 1) & ~6)
						| ((output >> 4) & 6));
				setState(y, x, (output >> 8) & 0x8f);
				setState(y + 1, x, output & 0x8f);
				y += 2;
				x += 1;

				p.bits = ((getPixel(y - 1, x - 1) & 0x1) << 14)
						| ((getPixel(y, x - 1) & 0x3) << 12)
						| ((getPixel(y + 1, x - 1) & 0x6) << 4)
						| ((getPixel(y + 2, x - 1) & 0x4) << 2)
						| ((getPixel(y - 1, x) & 0x8) << 13)
						| ((getPixel(y, x) & (~0x70)) << 8)
						| (getPixel(y + 1, x) & (~0x70));

				p.swapped = (y * 127 + x * 157 + Automaton.phase * 187 & 256) != 0;
				final int output2 = p.encodeBits();

				setState(y, x - 1, (getState(y, x - 1) & ~3)
						| ((output2 >> 12) & 3));
				setState(y + 1, x - 1, (getState(y + 1, x - 1) & ~6)
						| ((output2 >> 4) & 6));
				setState(y, x, (output2 >> 8) & 0x8f);
				setState(y + 1, x, output2 & 0x8f);
				x -= 1;
			}
		}
	}

	/**
	 * Filter pass over the doubled grid, row by row.
	 */
	public static void filterPassB(final int[][] data, final int[][] data2,
			final PatternState p, final int offset_y, final int offset_x) {
		PixelFilter.data = data;
		PixelFilter.data2 = data2;

		h = PixelFilter.data.length * 2;
		w = PixelFilter.data[0].length * 2;

		p.prepare();

		for (int y = offset_y; y < h + offset_y; y += 2) {
			// Together with the x += 2 below, x advances by 4, covering blocks at (y, x) and (y+1,
			// x+2).
			for (int x = offset_x; x < w + offset_x; x += 2) {

				// Refresh from data the cells above this block and above the second block, keeping
				// the bits (0xD or 8) that block outputs own.
				setState(y - 1, x, (getState(y - 1, x) & 0xD)
						| (getPixel(y - 1, x) & ~0xD));
				setState(y - 1, x + 1, (getState(y - 1, x + 1) & 8)
						| (getPixel(y - 1, x + 1) & ~8));
				setState(y, x + 2, (getState(y, x + 2) & 0xD)
						| (getPixel(y, x + 2) & ~0xD));
				setState(y, x + 3, (getState(y, x + 3) & 8)
						| (getPixel(y, x + 3) & ~8));

				final int pNW = getPixel(y - 1, x - 1);
				final int pN = getPixel(y, x - 1);
				final int pNE = getPixel(y + 1, x - 1);
				final int pW = getPixel(y - 1, x);
				final int pC = getPixel(y, x);
				final int pE = getPixel(y + 1, x);
				final int pSW = getPixel(y - 1, x + 1);
				final int pS = getPixel(y, x + 1);

				// pC feeds bits 1, 2, 7, 11 and 12, and pS feeds bits 9, 10, 14, 15 and 16; for
				// example pS bit 1 lands on bit 16.
				p.bits = ((pNW & 0x1) << 4)
						| ((pN & 0x2) << 2)
						| ((pNE & 0x4) >> 2)
						| ((pW & 0x8) << 2)
						| ((pW & 0x1) << 6)
						| ((pC & 0x8) >> 2)
						| ((pC & 0x1) << 2)
						| ((pC & 0x6) << 10)
						| (pC & 0x80)
						| ((pE & 0x4) << 6)
						| ((pSW & 0x8) << 10)
						| ((pS & 0x8) << 6)
						| ((pS & 0x1) << 10)
						| ((pS & 0x2) << 15)
						| ((pS & 0x4) << 12) | ((pS & 0x80) << 8);

				p.swapped = (y * 127 + x * 157 + Automaton.phase * 187 & 256) != 0;
				final int output = p.encodeBits();

				// These two writes invert the gather and replace (y,x) and (y,x+1) whole, so
				// output bit 16 returns to bit 1 of (y,x+1); the cells above and below only have
				// their own bits cleared and reset.
				setState(y, x, (output & 0x80) | ((output << 2) & 0x8)
						| ((output >> 2) & 0x1) | ((output >> 10) & 0x6));
				setState(
						y,
						x + 1,
						((output >> 8) & 0x80) | ((output >> 6) & 0x8)
								| ((output >> 10) & 0x1)
								| ((output >> 15) & 0x2)
								| ((output >> 12) & 0x4));

				setState(
						y - 1,
						x,
						(getState(y - 1, x) & ~(0x8 | 0x1))
								| ((output >> 2) & 0x8) | ((output >> 6) & 0x1));
				setState(y - 1, x + 1, (getState(y - 1, x + 1) & ~0x8)
						| ((output >> 10) & 0x8));

				setState(y + 1, x, (getState(y + 1, x) & ~0x4)
						| ((output >> 6) & 0x4));

				y += 1;
				x += 2;

				final int pNW2 = getPixel(y - 1, x - 1);
				final int pN2 = getPixel(y, x - 1);
				final int pNE2 = getPixel(y + 1, x - 1);
				final int pW2 = getPixel(y - 1, x);
				final int pC2 = getPixel(y, x);
				final int pE2 = getPixel(y + 1, x);
				final int pSW2 = getPixel(y - 1, x + 1);
				final int pS2 = getPixel(y, x + 1);

				p.bits = ((pNW2 & 0x1) << 4)
						| ((pN2 & 0x2) << 2)
						| ((pNE2 & 0x4) >> 2)
						| ((pW2 & 0x8) << 2)
						| ((pW2 & 0x1) << 6)
						| ((pC2 & 0x8) >> 2)
						| ((pC2 & 0x1) << 2)
						| ((pC2 & 0x6) << 10)
						| (pC2 & 0x80)
						| ((pE2 & 0x4) << 6)
						| ((pSW2 & 0x8) << 10)
						| ((pS2 & 0x8) << 6)
						| ((pS2 & 0x1) << 10)
						| ((pS2 & 0x2) << 15)
						| ((pS2 & 0x4) << 12) | ((pS2 & 0x80) << 8);

				p.swapped = (y * 127 + x * 157 + Automaton.phase * 187 & 256) != 0;
				final int output2 = p.encodeBits();

				setState(
						y,
						x,
						(output2 & 0x80) | ((output2 << 2) & 0x8)
								| ((output2 >> 2) & 0x1)
								| ((output2 >> 10) & 0x2)
								| ((output2 >> 10) & 0x4));
				setState(
						y,
						x + 1,
						((output2 & 0x8000) >> 8)
								| ((output2 >> 6) & 0x8)
								| ((output2 >> 10) & 0x1)
								| ((output2 >> 15) & 0x2)
								| ((output2 >> 12) & 0x4));

				setState(
						y - 1,
						x,
						(getState(y - 1, x) & ~(0x8 | 0x1))
								| ((output2 >> 2) & 0x8)
								| ((output2 >> 6) & 0x1));
				setState(y - 1, x + 1, (getState(y - 1, x + 1) & ~0x8)
						| ((output2 >> 10) & 0x8));

				setState(y + 1, x, (getState(y + 1, x) & ~0x4)
						| ((output2 >> 6) & 0x4));

				y -= 1;
			}
		}
	}

	public static int getPixel(int y, int x) {
		// Wrapping adds or subtracts one period only, so y must lie in [-h, 2h) and x in [-w, 2w).
		if (y < 0) {
			y += h;
		}
		if (x < 0) {
			x += w;
		}
		if (y >= h) {
			y -= h;
		}
		if (x >= w) {
			x -= w;
		}

		// Even x adds 16 to the shift and even y adds 8, so (y=2, x=3) reads bits 8-15 of
		// data[1][1].
		int i = PixelFilter.data[y >>> 1][x >>> 1];

		if ((x & 1) == 0) {
			i >>>= 16;
		}

		if ((y & 1) == 0) {
			i >>>= 8;
		}

		return i & 0xFF;
	}

	public static int getState(int y, int x) {
		if (y < 0) {
			y += h;
		}
		if (x < 0) {
			x += w;
		}
		if (y >= h) {
			y -= h;
		}
		if (x >= w) {
			x -= w;
		}

		int j = PixelFilter.data2[y >>> 1][x >>> 1];

		if ((x & 1) == 0) {
			j >>>= 16;
		}

		if ((y & 1) == 0) {
			j >>>= 8;
		}

		return j & 0xFF;
	}

	public static void setState(int y, int x, final int j) {
		if (y < 0) {
			y += h;
		}
		if (x < 0) {
			x += w;
		}
		if (y >= h) {
			y -= h;
		}
		if (x >= w) {
			x -= w;
		}

		final int ry = y >>> 1, rx = x >>> 1;

		int k = PixelFilter.data2[ry][rx];

		int offset = 0;

		if ((x & 1) == 0) {
			offset += 16;
		}

		if ((y & 1) == 0) {
			offset += 8;
		}

		// j is shifted in without masking, so it must lie in 0 to 255 or neighbouring cells in the
		// int change.
		k &= ~(0xFF << offset);

		k |= j << offset;

		PixelFilter.data2[ry][rx] = k;
	}
}

/**
 * Finds the period of a sequence from its cyclic autocorrelation.
 */
public class PeriodFinder {

	// entry k counts the places i where a[i] equals a[(i + k) mod n]
	public static int[] transform (int[] a) {
		// Entry 0 always equals n, since every place matches itself. Example: {1, 0, 0, 1} gives
		// {4, 2, 0, 2}.
		int n = a.length;
		int[] result = new int[n];
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				// The index wraps with mod n, so every shift compares all n places.
				if (a[i] == a[(i + k) % n]) result[k]++;
			}
		}
		return result;
	}
	//end transform

	// the least shift k >= 1 at which all n places agree; n when none does
	public static int score (int[] r) {
		int n = r.length;
		for (int k = 1; k < n; k++) {
			if (r[k] == n) return k;
		}
		// This covers no smaller shift matching, e.g. {1, 0, 0, 0, 0} gives 5, and gives 0 for an
		// empty r.
		return n;
	}
	//end score

	// prints the period of the grid's cells masked with mask, read in index order
	public static void find (int[][] grid, int mask) {
		int rows = grid[0].length;
		// Cells are laid out column after column, each column as long as grid[0]. An empty grid
		// throws here.
		int[] a = new int[grid.length * rows];
		for (int c = 0; c < grid.length; c++) {
			for (int r = 0; r < rows; r++) {
				a[c * rows + r] = grid[c][r] & mask;
			}
		}
		System.out.println ("Period: " + score(transform(a)));
	}
	//end find

}
//end class

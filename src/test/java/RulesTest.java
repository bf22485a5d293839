/*
 * Tests the rule tables, PeriodFinder, and the delay menu's lookup of a value from a label.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

	@Test
	public void everyRuleTableOfTheStartRuleIsAPermutationKeepingItsBitCounts() throws Exception {
		Program.start();
		for (RuleTable table : Automaton.tables) {
			int[] sorted = table.perm.clone();
			Arrays.sort(sorted);
			// A sorted copy that reads 0, 1, 2 and so on shows that perm is a permutation, and
			// each entry must keep the number of set bits of its index.
			for (int i = 0; i < sorted.length; i++) {
				assertEquals(i, sorted[i]);
				assertEquals(Integer.bitCount(i), Integer.bitCount(table.perm[i]));
			}
		}
	}

	// a period that a static setting leaves no room for drops that setting, and the table is made
	@Test(timeout = 20000)
	public void aShuffledTableWithAPeriodTooLargeForItsStaticSettingsIsStillMade() throws Exception {
		Program.start();
		int size = RuleTable.size;
		int[][] settings = { { 0, 1, 0, size }, { 0, 0, 1, size }, { 0, 1, 1, size - 1 }, { 1, 0, 0, size - 1 } };
		for (int[] s : settings) {
			RuleTable table = new RuleTable(s[0], s[1], s[2], s[3], 0, 0, 0, 0, 0, 0);
			// Follows perm from 1 until it comes back to 1; the length of that cycle must reach
			// the period given as the fourth argument.
			int i = 1, cycle = 0;
			do {
				i = table.perm[i];
				cycle++;
			} while (i != 1);
			assertTrue(cycle >= s[3]);
		}
	}

	@Test
	public void periodFinderGivesTheLeastShiftAtWhichAllPlacesAgree() {
		// Shift 1 agrees at places 1 and 3, shift 2 at none, and shift 3 at places 0 and 2.
		assertArrayEquals(new int[] { 4, 2, 0, 2 }, PeriodFinder.transform(new int[] { 1, 0, 0, 1 }));
		assertEquals(2, PeriodFinder.score(PeriodFinder.transform(new int[] { 1, 0, 1, 0, 1, 0 })));
		assertEquals(3, PeriodFinder.score(PeriodFinder.transform(new int[] { 5, 5, 0, 5, 5, 0 })));
		assertEquals(1, PeriodFinder.score(PeriodFinder.transform(new int[] { 7, 7, 7 })));
		// No shift below 5 agrees at every place, so score returns the length, 5.
		assertEquals(5, PeriodFinder.score(PeriodFinder.transform(new int[] { 1, 0, 0, 0, 0 })));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Read column by column and masked with 1, the grid gives {1, 0, 1, 0, 1, 0}, whose
			// period is 2.
			PeriodFinder.find(new int[][] { { 3, 0 }, { 1, 0 }, { 1, 2 } }, 1);
		} finally {
			System.setOut(out);
		}
		assertEquals("Period: 2", printed.toString().trim());
	}

	@Test
	public void optionChoiceAnswersMinus99ForALabelItDoesNotHold() throws Exception {
		Program.start();
		String label = R2D.delayChoice.choice.getItem(7);
		assertEquals(100, R2D.delayChoice.valueFor(label));
		// An equal copy of the label gives -99, so the lookup tells labels apart by identity, not
		// by their text.
		assertEquals(-99, R2D.delayChoice.valueFor(new String(label)));
		assertEquals(-99, R2D.delayChoice.valueFor("100 ms"));
	}

}

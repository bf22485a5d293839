/*
 * Drives each job of the window through Program's helpers, then checks the effect on Automaton's
 * grid and phase, on the window's labels, or on the files written. Program.start calls R2D.main
 * only while its applet is null, so every test shares one running window and its grid, and each
 * test first sets the pause, size, pattern or fill it needs. The grid is read straight from
 * Automaton.currState, indexed by column then row, with four quarters of a grid cell packed as
 * bytes in one int word.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the window, each driven through the program's own handlers.
 */
public class JobsTest {

	/**
	 * Runs before every test and restores settings a previous test may have changed: drawing
	 * without double buffering, no delay, and every frame shown.
	 */
	@Before
	public void running() throws Exception {
		Program.start();
		Program.doubleBuffered(false);
		Program.choose(R2D.delayChoice.choice, "0");
		Program.choose(R2D.showChoice.choice, "every frame");
	}

	// the byte of the packed cell word that holds quarter (x, y) of the grid
	static int quarter(int x, int y) {
		// Even x with even y is the top byte (shift 24), odd x with even y shift 16, even x with
		// odd y shift 8, and odd x with odd y the low byte; quarter(13, 0) reads cell (6, 0) at
		// shift 16.
		int shift = (x & 1) == 0 ? (y & 1) == 0 ? 24 : 8 : (y & 1) == 0 ? 16 : 0;
		return (Automaton.currState[x >> 1][y >> 1] >>> shift) & 0xFF;
	}

	/**
	 * Three sampled quarters joined with commas, so a seeded pattern can be checked against a
	 * short string such as "10,0,2".
	 */
	static String walls() {
		return quarter(0, 0) + "," + quarter(13, 0) + "," + quarter(0, 3);
	}

	@Test
	public void startShowsTheWindowAndCountsGenerations() throws Exception {
		// Walks up the parents from the applet to the Frame that holds it.
		Component c = Program.applet;
		while (!(c instanceof Frame)) c = c.getParent();
		assertEquals("Random2D", ((Frame)c).getTitle());
		assertTrue(c.isShowing());
		// Once unpaused, the generation label must rise by more than ten from its first reading,
		// or waitFor fails after 20 seconds.
		Program.paused(false);
		int shown = Integer.parseInt(R2D.generationLabel.getText());
		Program.waitFor(() -> Integer.parseInt(R2D.generationLabel.getText()) > shown + 10);
	}

	@Test
	public void pencilPutsGasInTheQuarterClickedAndLessGasTakesItOut() throws Exception {
		Program.paused(true);
		Program.choose(R2D.sizeChoice.choice, "16x16");
		Program.choose(R2D.toolChoice.choice, "a pencil");
		// For q from 0 to 3 this clicks quarters (16,16), (17,16), (16,17) and (17,17), the four
		// quarters of cell (8, 8); the expected grid has only gas bit 0x80 set in the clicked
		// quarter.
		for (int q = 0; q < 4; q++) {
			int x = 16 + (q & 1), y = 16 + (q >> 1);
			Program.fill(0);
			R2D.setCell(x, y, 0x80);
			int[][] expected = Program.grid();
			Program.fill(0);
			Program.choose(R2D.clickChoice.choice, "more gas");
			Program.click(x, y);
			assertArrayEquals("quarter " + q, expected, Program.grid());
			Program.choose(R2D.clickChoice.choice, "less gas");
			Program.click(x, y);
			assertArrayEquals(new int[16][16], Program.grid());
		}
	}

	@Test
	public void everyToolChangesTheCellsUnderThePointerAsTheActionSays() throws Exception {
		Program.paused(true);
		Program.choose(R2D.sizeChoice.choice, "16x16");
		String[] actions = { "more gas", "less gas", "destroy" };
		// Start grids for the three actions: empty for more gas, the gas bit in every quarter for
		// less gas, the low four bits of every quarter for destroy, so each action has something
		// to change.
		int[] before = { 0, 0x80808080, 0x0F0F0F0F };
		for (int t = 0; t < R2D.toolChoice.choice.getItemCount(); t++) {
			String tool = R2D.toolChoice.choice.getItem(t);
			Program.choose(R2D.toolChoice.choice, tool);
			for (int a = 0; a < 3; a++) {
				Program.choose(R2D.clickChoice.choice, actions[a]);
				Program.fill(before[a]);
				Program.click(16, 16);
				int changed = 0;
				for (int c = 0; c < 16; c++) {
					for (int r = 0; r < 16; r++) {
						int b = before[a], now = Automaton.currState[c][r];
						if (now == b) continue;
						changed++;
						String where = tool + ", " + actions[a] + " at " + c + "," + r;
						// A changed cell must lie within 11 cells of cell (8, 8), which holds
						// quarter (16, 16).
						assertTrue(where, Math.abs(c - 8) <= 11 && Math.abs(r - 8) <= 11);
						// More gas may leave only gas bits set, less gas may only clear bits of
						// the start word, and destroy must empty the cell.
						if (a == 0) assertEquals(where, 0, now & ~0x80808080);
						if (a == 1) assertEquals(where, 0, now & ~b);
						if (a == 2) assertEquals(where, 0, now);
					}
				}
				assertTrue(tool + ", " + actions[a], changed > 0);
			}
		}
	}

	@Test
	public void sizeMenuResizesTheGridAndReseedsIt() throws Exception {
		Program.paused(true);
		Program.choose(R2D.drawChoice.choice, "cells");
		Program.choose(R2D.sizeChoice.choice, "32x32");
		Program.fill(0);
		// Choosing 16x16 must resize the grid, set phase back to 0 and reseed it with the cells
		// pattern over the zero fill.
		Program.choose(R2D.sizeChoice.choice, "16x16");
		assertEquals(16, Automaton.cols);
		assertEquals(16, Automaton.rows);
		assertEquals(0, Automaton.phase);
		assertEquals("10,0,2", walls());
	}

	@Test
	public void resizeTakesTheFieldsAndAFieldThatIsNoNumberGives32() throws Exception {
		R2D.xField.setText("40");
		R2D.yField.setText("36");
		Program.press(R2D.resizeButton);
		assertEquals(40, Automaton.cols);
		assertEquals(36, Automaton.rows);
		// A field that is no number gives 32 columns, while the other field's 36 rows still hold.
		R2D.xField.setText("forty");
		Program.press(R2D.resizeButton);
		assertEquals(32, Automaton.cols);
		assertEquals(36, Automaton.rows);
	}

	/**
	 * The run loop keeps going while the test thread sleeps, so the phase difference is the number
	 * of generations run in that time.
	 */
	static int generationsIn(long ms) throws Exception {
		int start = Automaton.phase;
		Thread.sleep(ms);
		return Automaton.phase - start;
	}

	@Test
	public void delayMenuSlowsTheRunLoop() throws Exception {
		Program.paused(false);
		Program.choose(R2D.delayChoice.choice, "100");
		// This first wait only lets the new delay take hold; its count is thrown away.
		generationsIn(200);
		// At 100 ms per generation, one second leaves room for about ten.
		assertTrue(generationsIn(1000) <= 12);
		Program.choose(R2D.delayChoice.choice, "0");
		assertTrue(generationsIn(500) > 50);
	}

	@Test
	public void patternMenuAndRestartReseedTheGridWithThatPattern() throws Exception {
		Program.paused(true);
		Program.choose(R2D.sizeChoice.choice, "16x16");
		String[][] patterns = { { "cells", "10,0,2" }, { "rings", "10,8,2" }, { "hashes", "0,0,8" }, { "letters", "2,0,2" } };
		for (String[] p : patterns) {
			// Stepping first moves the grid and the phase away from the seed, so the reseed and
			// the return of phase to 0 can be seen.
			Program.step(3);
			Program.choose(R2D.drawChoice.choice, p[0]);
			assertEquals(p[0], p[1], walls());
			assertEquals(0, Automaton.phase);
			Program.step(3);
			// Zeroing the grid before Restart shows that Restart seeds the chosen pattern again.
			Program.fill(0);
			Program.press(R2D.restartButton);
			assertEquals(p[0], p[1], walls());
			assertEquals(0, Automaton.phase);
		}
	}

	static int[] bufferPixels() throws Exception {
		PixelGrabber grabber = new PixelGrabber(DisplayCanvas.buffer, 0, 0, -1, -1, true);
		grabber.grabPixels();
		return (int[])grabber.getPixels();
	}

	@Test
	public void doubleBufferingDrawsTheGridIntoTheBufferAndOffDrawsToTheScreen() throws Exception {
		Program.paused(false);
		Program.doubleBuffered(true);
		int[] before = bufferPixels();
		int start = Automaton.phase;
		Program.waitFor(() -> Automaton.phase > start + 20);
		// With double buffering on, the buffer must change while 20 generations run.
		assertFalse(java.util.Arrays.equals(before, bufferPixels()));
		Program.doubleBuffered(false);
		int[] off = bufferPixels();
		int then = Automaton.phase;
		Program.waitFor(() -> Automaton.phase > then + 20);
		// With it off, the buffer must stay as it was while the grid runs.
		assertArrayEquals(off, bufferPixels());
		// off, the canvas's repaints run the grid, so it runs on whichever frames are shown
		Program.choose(R2D.showChoice.choice, "every other");
		int shown = Automaton.phase;
		Program.waitFor(() -> Automaton.phase > shown + 20);
	}

	@Test
	public void pausedStandsStillStepRunsExactlyNAndCancelStopsEarly() throws Exception {
		Program.paused(true);
		int start = Automaton.phase;
		Thread.sleep(300);
		// While paused, the phase must not move in 300 ms.
		assertEquals(start, Automaton.phase);
		Program.step(5);
		assertEquals(start + 5, Automaton.phase);
		R2D.stepField.setText("100000000");
		// A huge step count keeps the run going long enough for the button to read Cancel; a
		// second press stops it.
		Program.press(R2D.stepButton);
		Program.waitFor(() -> Automaton.phase > start + 50);
		assertEquals("Cancel", R2D.stepButton.getLabel());
		Program.press(R2D.stepButton);
		Program.waitFor(() -> R2D.stepButton.getLabel().equals("Step"));
		int stopped = Automaton.phase;
		Thread.sleep(300);
		assertEquals(stopped, Automaton.phase);
		assertTrue(stopped < start + 100000000);
	}

	@Test
	public void reverseRunsBackToTheStartingGrid() throws Exception {
		Program.paused(true);
		int[][] start = Program.grid();
		int phase = Automaton.phase;
		Program.step(7);
		assertFalse(java.util.Arrays.deepEquals(start, Program.grid()));
		// With reverse ticked, seven steps must undo the seven forward steps, restoring the grid
		// and the phase; it is unticked again afterwards.
		Program.tick(R2D.reverseBox);
		Program.step(7);
		Program.tick(R2D.reverseBox);
		assertArrayEquals(start, Program.grid());
		assertEquals(phase, Automaton.phase);
	}

	@Test
	public void saveImageWritesTheGridAsShownWithoutDoubleBuffering() throws Exception {
		Program.paused(true);
		Program.choose(R2D.drawChoice.choice, "cells");
		File file = File.createTempFile("grid", ".png");
		// onEventThread also waits for queued commands before the file is read back.
		Program.onEventThread(() -> R2D.savePng(file.getPath()));
		BufferedImage image = ImageIO.read(file);
		assertEquals(Automaton.cols * Automaton.cellSize, image.getWidth());
		assertEquals(Automaton.rows * Automaton.cellSize, image.getHeight());
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) colours.add(image.getRGB(x, y) & 0xFFFFFF);
		}
		// The colours are compared with alpha masked off.
		assertTrue("membrane", colours.contains(0xE0E0E0));
		assertTrue("gas", colours.contains(0xE0E040));
	}

	// the saved bits of the last generation are those of the sampled cells, in turn
	static void assertLastGenerationSaved(byte[] saved) {
		// Bits n from totalCount - pointsPerGen up to totalCount are the last generation's, taken
		// from blob n mod blobs.length and stored high bit first; bit 10 is byte 1 under mask
		// 0x20.
		for (int n = R2D.history.totalCount - R2D.pointsPerGen; n < R2D.history.totalCount; n++) {
			Blob blob = R2D.blobs[n % R2D.blobs.length];
			boolean set = (Automaton.currState[blob.x][blob.y] & blob.bit) != 0;
			assertEquals("bit " + n, set, (saved[n >> 3] & (0x80 >>> (n & 7))) != 0);
		}
	}

	// saves as File > Save data as... does, failing rather than hanging when the save never ends
	static byte[] saveData(File file) throws Exception {
		Thread save = new Thread(() -> R2D.saveHistory(file.getPath()));
		save.start();
		// join waits at most 20 seconds, and a save thread still alive after that fails the assert
		// instead of blocking the test.
		save.join(20000);
		assertFalse("the save did not end", save.isAlive());
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void saveDataWritesTheBitsSampledEachGeneration() throws Exception {
		// double buffered, the run thread keeps drawing and counting while the save runs
		Program.doubleBuffered(true);
		Program.paused(true);
		File file = File.createTempFile("history", ".dat");
		Program.step(1);
		byte[] first = saveData(file);
		assertEquals(R2D.history.byteCount, first.length);
		assertLastGenerationSaved(first);
		Program.step(40);
		byte[] later = saveData(file);
		// Forty more generations add 40 × pointsPerGen bits, so the file grows by that number
		// divided by 8 bytes.
		assertEquals(first.length + 40 * R2D.pointsPerGen / 8, later.length);
		assertEquals(R2D.history.byteCount, later.length);
		assertLastGenerationSaved(later);
	}

}

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the program once, as R2D.main does, and drives it through its own
 * handlers on the event thread, as the window does.
 */
public class Program {

	public static R2D applet;

	/**
	 * Synchronized with the null check, so the program starts once and later calls return the same
	 * applet.
	 */
	public static synchronized R2D start() throws Exception {
		if (applet == null) {
			R2D.main(new String[0]);
			applet = (R2D)R2D.display.getParent();
			// The first generation must have run before any test drives the program.
			waitFor(() -> Automaton.phase > 0);
		}
		return applet;
	}

	public static void waitFor(BooleanSupplier done) throws Exception {
		// This polls every 5 ms for at most 20 s, then fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	// waits until the queued commands have been processed, the canvas has taken the grid's
	// size again, and the event thread is idle
	public static void settle() throws Exception {
		waitFor(() -> R2D.commandCount == 0);
		waitFor(() -> DisplayCanvas.lastScale != -1);
		// Drains anything already queued on the event thread, running only after the waits above.
		EventQueue.invokeAndWait(() -> {});
	}

	public static void onEventThread(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		settle();
	}

	// picks the item of a menu that starts with the text, as a user does
	public static void choose(Choice choice, String text) throws Exception {
		onEventThread(() -> {
			for (int i = 0; i < choice.getItemCount(); i++) {
				String item = choice.getItem(i);
				// The first item starting with the text wins, and no match fails.
				if (item.startsWith(text)) {
					choice.select(i);
					// A programmatic select fires no ItemEvent, so the handler is called by hand,
					// as also in tick.
					applet.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
					return;
				}
			}
			throw new AssertionError("no item " + text);
		});
	}

	public static void tick(Checkbox box) throws Exception {
		onEventThread(() -> {
			box.setState(!box.getState());
			applet.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(),
					box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	public static void press(Button button) throws Exception {
		onEventThread(() -> applet.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
	}

	public static void paused(boolean on) throws Exception {
		// It ticks only on a change, so repeated calls are harmless.
		if ((R2D.paused != 0) != on) tick(R2D.pausedBox);
	}

	public static void doubleBuffered(boolean on) throws Exception {
		if (Automaton.doubleBuffering != on) tick(R2D.doubleBufferBox);
	}

	// runs exactly n generations with the Step button, then waits until it reads Step again
	public static void step(int n) throws Exception {
		R2D.stepField.setText("" + n);
		press(R2D.stepButton);
		// Both conditions mean the steps ran and the button was restored.
		waitFor(() -> R2D.paused != 0 && R2D.stepButton.getLabel().equals("Step"));
	}

	// a press and release of the mouse on quarter (x, y) of the grid
	public static void click(int x, int y) throws Exception {
		DisplayCanvas d = R2D.display;
		// The layout is computed on the event thread so the origin matches the current grid.
		EventQueue.invokeAndWait(DisplayCanvas::computeLayout);
		// Centre of the quarter, e.g. halfCell 8 and x 16 give originX + 132.
		int px = DisplayCanvas.originX + x * Automaton.halfCell + Automaton.halfCell / 2;
		int py = DisplayCanvas.originY + y * Automaton.halfCell + Automaton.halfCell / 2;
		EventQueue.invokeAndWait(() -> d.mousePressed(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false)));
		Thread.sleep(50);
		onEventThread(() -> d.mouseReleased(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, 0, px, py, 1, false)));
	}

	public static int[][] grid() {
		int[][] copy = new int[Automaton.cols][];
		// Columns are cloned so later generations leave the copy unchanged.
		for (int c = 0; c < copy.length; c++) copy[c] = Automaton.currState[c].clone();
		return copy;
	}

	public static void fill(int value) {
		// This writes the grid directly, off the event thread.
		for (int[] column : Automaton.currState) java.util.Arrays.fill(column, value);
	}

}

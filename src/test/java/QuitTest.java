/*
 * Checks that File > Quit and the window's close box each end the program with exit status 0, by
 * running QuitTest.main in a child JVM. The parent builds a class path from the code locations of
 * R2D and QuitTest, starts java with "quit" or "close" and waits up to 30 seconds. The child
 * starts the program, waits for the first generation, then quits on the event thread the way its
 * argument says. It then sleeps for a minute, so only the program's own exit ends it within the
 * wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * File > Quit and the window's close box end the program, started in a child JVM, with status 0.
 */
public class QuitTest {

	// the child: starts the program as R2D.main does, then quits it the way args[0] says
	public static void main(String[] args) throws Exception {
		R2D.main(args);
		while (Automaton.phase == 0) Thread.sleep(10);
		EventQueue.invokeAndWait(() -> {
			MainFrame frame = (MainFrame)Frame.getFrames()[0];
			// The first frame is taken as the MainFrame, and item 2 of its first menu as the Quit
			// item.
			MenuItem quit = frame.getMenuBar().getMenu(0).getItem(2);
			if (args[0].equals("quit")) frame.actionPerformed(new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, quit.getActionCommand()));
			else frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		Thread.sleep(60000);
	}

	static int exitOf(String how) throws Exception {
		String classes = new File(R2D.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
				+ File.pathSeparator + new File(QuitTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", classes, "QuitTest", how).inheritIO().start();
		boolean ended = child.waitFor(30, TimeUnit.SECONDS);
		// A child still running after 30 seconds is killed and the test fails.
		if (!ended) child.destroyForcibly();
		assertTrue(how + " ended the program", ended);
		return child.exitValue();
	}

	@Test
	public void quitAndTheCloseBoxExitWithStatus0() throws Exception {
		assertEquals(0, exitOf("quit"));
		assertEquals(0, exitOf("close"));
	}

}

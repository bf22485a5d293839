import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloser extends WindowAdapter {
	// constructor
	public WindowCloser (MainFrame f) {
	}
	//end constructor
	public final void windowClosing (WindowEvent e) {
		// Ends the process directly, so unlike Quit it never calls the applet's stop.
		System.exit(0);
	}
	//end windowClosing
	public final void windowIconified (WindowEvent e) { } //end windowIconified
	public final void windowDeiconified (WindowEvent e) { } //end windowDeiconified
}
// end class

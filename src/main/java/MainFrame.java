/*
 * Lets an applet run on its own in a top-level window with a File menu. The constructor builds the
 * menu, places and sizes the applet, shows the window, and only then calls the applet's init and
 * start. Menu picks arrive in actionPerformed. Quit stops the applet and exits. Each save item
 * opens a save dialog and passes the chosen path to R2D's image or data save.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class MainFrame extends Frame implements ActionListener {

	public Applet applet;

	public final void actionPerformed (ActionEvent e) {
		String name = e.getActionCommand();
		if (name == "Quit") { applet.stop(); applet = null; System.exit(0); }
		if (name == "Save image as...") {
			FileDialog f = new FileDialog (this, "Save Image as", FileDialog.SAVE);
			f.show();
			String g = f.getFile();
			// A cancelled dialog gives a null file name, so nothing is saved.
			if (g != null && !g.equals("")) { R2D.savePng (new File (f.getDirectory(), g).getPath()); }
		}
		//end if
		if (name == "Save data as...") {
			FileDialog f = new FileDialog (this, "Save Data as", FileDialog.SAVE);
			f.show();
			String g = f.getFile();
			if (g != null && !g.equals("")) { R2D.saveHistory (new File (f.getDirectory(), g).getPath()); }
		}
		//end if
	}
	//end actionPerformed

	// constructor
	public MainFrame (String heading, Applet a, int width, int height) {
		super (heading);
		applet = a;

		MenuBar mb = new MenuBar();
		Menu menu = new Menu ("File", true);
		mb.add (menu);
		menu.add ("Save image as...");
		menu.add ("Save data as...");
		menu.add ("Quit");

		setMenuBar (mb);
		menu.addActionListener (this);

		add ("Center", applet);
		setSize (new Dimension (width, height));
		show();

		applet.init();
		applet.start();

		addWindowListener (new WindowCloser(this));
	}
	//end constructor

}
//end class

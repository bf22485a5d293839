import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

public class OptionChoice {

	public Choice choice = new Choice();
	public Vector entries;

	/**
	 * Choice items and entries are added in the same order and cleared together.
	 */
	public final void add (String name, int value) {
		choice.addItem (name);
		entries.addElement (new ChoiceItem(value,name));
	}
	//end add
	public final void clear () {
		choice.removeAll();
		entries.removeAllElements();
	}
	//end clear
	// returns -99 when no entry carries this exact label instance
	public final int valueFor (String name) {
		// The initial 0 is always overwritten: either a match sets it or -99 does.
		int result = 0;
		Enumeration e = entries.elements();
		for (;;) {
			if (!e.hasMoreElements()) {
				result = -99;
				break;
			} else {
				ChoiceItem i = (ChoiceItem)e.nextElement();
				if (i.label == name) { result = i.value; break; }
			}
		}
		// end for
		return result;
	}
	//end valueFor
	public final String nameOf (int i) {
		// Returns "" when no entry has value i. With duplicate values, the first one added wins.
		String result = "";
		Enumeration e = entries.elements();
		for (;;) {
			if (!e.hasMoreElements()) { result = ""; break; }
			else {
				ChoiceItem a = (ChoiceItem)e.nextElement();
				if (a.value == i) { result = a.label; break; }
			}
		}
		// end for
		return result;
	}
	//end nameOf

	// constructor
	public OptionChoice (ItemListener i) {
		choice.addItemListener (i);
		entries = new Vector();
	}
	//end constructor

}
// end class

/**
 * Plain holder for a command type and two coordinates, set in constructor order.
 */
public class Command {

	public int type;
	public int x;
	public int y;

	public Command (int t, int i, int j) {
		type = t;
		x = i;
		y = j;
	}
	//end constructor

}
//end class

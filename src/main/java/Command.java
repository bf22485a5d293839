public class Command {

	public int type;
	public int x;
	public int y;

	public Command (int s, int r, int c) {
		type = s;
		x = r;
		y = c;
	}
	//end constructor

}
//end class

public class Command {

	public int size;
	public int rows;
	public int cols;

	public Command (int s, int r, int c) {
		size = s;
		rows = r;
		cols = c;
	}
	//end constructor

}
//end class

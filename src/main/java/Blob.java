/**
 * Plain holder; constructor arguments i, j, k set x, y and bit in that order.
 */
public class Blob
{

	public int x;	// column of the sampled cell
	public int y;	// row of the sampled cell
	public int bit;	// bit of the packed cell word that is sampled

	public Blob (int i, int j, int k)
	{
		x = i;
		y = j;
		bit = k;
	}

}

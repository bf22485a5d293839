public class Blob
{

	public Blob (int i, int j, int k)
	{
	}

}

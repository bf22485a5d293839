public class History
{

    public int capacity;	// capacity of history buffer
    public int readPos;	// location of last read
    public int writePos;	// location of history write pointer
    public int count;	// number of entries in history buffer

    public byte[] buffer;

    public History ()
    {
	reset();
    }

    public final void reset ()
    {
	capacity = 256;

	buffer = new byte[capacity];

	readPos = 0;
	writePos = 0;
	count = 0;
    }

}

import java.util.Arrays;

public class History
{

    public int capacity;	// capacity of history buffer
    public int readPos;	// location of last read
    public int writePos;	// location of history write pointer
    public int byteCount;	// number of entries in history buffer
    public int setCount;	// number of recorded bits that were set
    public int totalCount;	// number of bits recorded

    public byte[] data;

    public History ()
    {
	reset();
    }

    public final void reset ()
    {
	capacity = 256;

	data = new byte[capacity];

	readPos = 0;
	writePos = 0;
	byteCount = 0;
	setCount = 0;
	totalCount = 0;
    }

    // appends one sampled bit, eight to a byte; a full buffer doubles its capacity
    public final void addBit (boolean set)
    {
	if (set)
	{
	    // Bits fill each byte from the top: writePos 0 sets 0x80 and writePos 2 sets 0x20. Clear
	    // bits write nothing, so they rely on new bytes being zero.
	    data[byteCount] |= 0x80 >>> writePos;
	    setCount++;
	}
	totalCount++;

	if (++writePos == 8)
	{
	    writePos = 0;
	    // byteCount counts whole bytes only, and a partial byte sits at data[byteCount]. Growing
	    // the buffer at capacity keeps that index in range.
	    if (++byteCount == capacity)
	    {
		capacity *= 2;
		data = Arrays.copyOf (data, capacity);
	    }
	}
    }

}

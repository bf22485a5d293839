/*
 * Builds tables over 2^logSize values, stored in perm, that map each index to a new value.
 * initTables must run first, because it fixes size, mask and the shared lookup arrays that
 * allocate and every check read. One constructor fills perm from fixed patterns chosen by rule and
 * Automaton.mode. The other starts from the identity, applies random swaps limited by the static
 * settings, and reshuffles until the enabled checks leave failed at 0. Loop counters, the failed
 * flag and the scratch buffer are static, so every instance shares them.
 */
import java.util.Random;

public class RuleTable
{

    /**
     * These stay -1 until initTables runs, and allocate sizes its arrays from size, so initTables
     * must run before either constructor. Because size is a power of two, value & mask keeps the
     * low logSize bits; for size 16, 37 & 15 is 5.
     */
    public static int size = -1;	// number of entries in permutation table
    public static int mask = -1;	// size - 1
    public static int logSize = -1;	// log2 of size

    /**
     * popcounts[v] holds the number of set bits in v for every table index, and counts[b] holds
     * the tally that countMasked makes for bit b.
     */
    public static int[] popcounts;
    public static int[] counts;

    /**
     * powers[b] is 2^b, the single-bit mask for bit b, for each b below logSize.
     */
    public static int[] powers;

    /**
     * These are filled only for sizes 8, 16 and 64, with every two-bit mask over the low three
     * bits (sizes 8 and 64) or the low four bits (size 16). Any other size keeps the previous
     * values.
     */
    public static int auxLength;
    public static int[] auxMasks;

    public static int[] nonLinearTable;
    public static int[] linearTable;
    public static int[] hortensiusTable;

    public static Random rng = new Random();

    /**
     * Static scratch shared by every instance and call. shuffle, checkPairs and countMasked all
     * reuse i, so the constructor's outer check loops count with t and j instead.
     */
    public static int i, j, t, tmp;
    public static int bitCount;	// number of nonzero bits in integer
    public static int randA, randB;
    public static int cell;
    /**
     * Set to 1 by any failing check and cleared only at the start of each draw in shuffle. A
     * constructor pass therefore starts clean after its shuffle, and any later check can mark it
     * failed.
     */
    public static int failed;
    /**
     * Nonzero values restrict shuffle. staticBitcount allows swaps only between indices with equal
     * popcount, staticLowExtreme keeps index 0 out of swaps, and staticHighExtreme keeps index
     * mask out. The shuffling constructor sets them, and they stay in force for later shuffles.
     */
    public static int staticBitcount;
    public static int staticLowExtreme;
    public static int staticHighExtreme;

    public static int start, end;
    public static int flag;

    /**
     * Buffer for the per-entry bit that checkBit and checkWeight extract; allocate replaces it for
     * every instance.
     */
    public static int[] bitsBuf;

////////////////////////////////////////////////////

    public int[] perm;

    /**
     * Sets size to 2^logSize and updates mask and logSize, then rebuilds the lookup tables. For
     * example, logSize 4 gives size 16, mask 15, 16 popcounts, and counts and powers of 4 entries
     * each. The tables are rebuilt on every call, even when size is unchanged.
     */
    public static void initTables (int logSize)
    {
	RuleTable.i = (int) Math.pow (2.0, logSize);
	if (RuleTable.size != RuleTable.i)
	{
	    RuleTable.size = RuleTable.i;
	    RuleTable.mask = RuleTable.size - 1;
	    RuleTable.logSize = logSize;
	}

	RuleTable.popcounts = new int[RuleTable.size];
	RuleTable.counts = new int[RuleTable.logSize];
	RuleTable.powers = new int[RuleTable.logSize];

	for (i=0; i<RuleTable.size; i++)
	{

// count the set bits of i ...
	    int bits = i;
	    // Shifts right until no bits remain, counting the low ones; 13 (binary 1101) gives 3.
	    for (RuleTable.bitCount = 0; bits > 0; bits >>>= 1)
	    {
		if ((bits & 1) == 1) RuleTable.bitCount++;
	    }
	    RuleTable.popcounts[i] = RuleTable.bitCount;

	}

	for (i=0; i<RuleTable.logSize; i++)
	{
	    RuleTable.powers[i] = (int) Math.pow (2.0, i);
	}

// set up auxMasks ...
	switch (RuleTable.size)
	{
	case 8:
	    RuleTable.auxLength = 3;
	    RuleTable.auxMasks = new int[RuleTable.auxLength];
	    RuleTable.auxMasks[0] = 0x03;
	    RuleTable.auxMasks[1] = 0x05;
	    RuleTable.auxMasks[2] = 0x06;
	    break;

	case 16:
	    RuleTable.auxLength = 6;
	    RuleTable.auxMasks = new int[RuleTable.auxLength];
	    RuleTable.auxMasks[0] = 0x03;
	    RuleTable.auxMasks[1] = 0x05;
	    RuleTable.auxMasks[2] = 0x06;
	    RuleTable.auxMasks[3] = 0x09;
	    RuleTable.auxMasks[4] = 0x0A;
	    RuleTable.auxMasks[5] = 0x0C;
	    break;

	case 64:
	    RuleTable.auxLength = 3;
	    RuleTable.auxMasks = new int[RuleTable.auxLength];
	    RuleTable.auxMasks[0] = 0x03;
	    RuleTable.auxMasks[1] = 0x05;
	    RuleTable.auxMasks[2] = 0x06;
	    break;

	default:
	    break;
	}
	// end switch

	RuleTable.nonLinearTable = new int[8];
	RuleTable.linearTable = new int[8];
	RuleTable.hortensiusTable = new int[2];

	RuleTable.nonLinearTable[0] = 30;
	RuleTable.nonLinearTable[1] = 45;
	RuleTable.nonLinearTable[2] = 75;
	RuleTable.nonLinearTable[3] = 120;
	RuleTable.nonLinearTable[4] = 135;
	RuleTable.nonLinearTable[5] = 180;
	RuleTable.nonLinearTable[6] = 210;
	RuleTable.nonLinearTable[7] = 225;

	RuleTable.linearTable[0] = 105;
	RuleTable.linearTable[1] = 60;
	RuleTable.linearTable[2] = 150;
	RuleTable.linearTable[3] = 195;
	RuleTable.linearTable[4] = 60;
	RuleTable.linearTable[5] = 195;
	RuleTable.linearTable[6] = 165;
	RuleTable.linearTable[7] =  90;

	RuleTable.hortensiusTable[0] =  90;
	RuleTable.hortensiusTable[1] = 150;

    }

//////////////////////////


    public final void allocate ()
    {
	// perm starts all zero. bitsBuf is static, so allocating any instance replaces the buffer
	// shared with all the others.
	perm = new int[RuleTable.size];
	RuleTable.bitsBuf = new int[RuleTable.size];
    }


// ** Rule functions begin here ****************************************************

    public final void setPatternA ()
    {
	// Writes only entries 0 to 7, as a permutation of 0 to 7; with a larger size the other entries
	// keep the zeros from allocate.
	perm[0] = 0;
	perm[1] = 2;
	perm[2] = 4;
	perm[3] = 5;
	perm[4] = 1;
	perm[5] = 6;
	perm[6] = 3;
	perm[7] = 7;
    }
    public final void setPatternB ()
    {
	// Swaps 0 and 7, and sends 1 through 2, 3, 4, 5 and 6 back to 1.
	perm[0] = 7;
	perm[1] = 2;
	perm[2] = 3;
	perm[3] = 4;
	perm[4] = 5;
	perm[5] = 6;
	perm[6] = 1;
	perm[7] = 0;
    }

    public final void setIdentity ()
    {
	for (i=0; i< RuleTable.size; i++)
	{
	   perm[i] = i;
	}
    }

    // moves bit 5 to 0, 0 to 5, 4 to 1, 1 to 4, 3 to 2 and 2 to 3 in every entry
    public final void rotateBits ()
    {
	for (i=0; i< RuleTable.size; i++)
	{
	    // Reverses the low six bits: 0x06 (000110) becomes 0x18 (011000), and 0x01 becomes 0x20.
	    perm[i] = ((perm[i] >>> 5) |
			((perm[i] & 0x01) << 5) |
			((perm[i] & 0x10) >>> 3) |
			((perm[i] & 0x02) << 3) |
			((perm[i] & 0x08) >>> 1) |
			((perm[i] & 0x04) << 1));
	}
    }

    // swaps random pairs of entries, skipping pairs that break the static settings
    public final void shuffle (int uses)
    {
	for (i=0; i<uses; i++)
	{
	    do
	    {
		failed = 0;
		// Masking a random int with mask gives a uniform index because size is a power of two. A
		// draw where randA equals randB passes and swaps nothing.
		randA = RuleTable.rng.nextInt() & RuleTable.mask;
		randB = RuleTable.rng.nextInt() & RuleTable.mask;

		// Starting from the identity, swapping only positions of equal popcount keeps
		// popcount(perm[i]) equal to popcount(i). Indices 0 and mask are alone in their popcount
		// classes, so they also stay fixed, which is why the extreme checks are skipped here.
		if (RuleTable.staticBitcount != 0)
		{
		  if (RuleTable.popcounts[randA] - RuleTable.popcounts[randB] != 0)
		  {
		    failed = 1;
		  }
		}
		else {
		  if (RuleTable.staticLowExtreme != 0)
		  {
		    if ((randA == 0) || (randB == 0)) failed = 1;
		  }
		  if (RuleTable.staticHighExtreme != 0)
		  {
		    if ((randA == RuleTable.mask) || (randB == RuleTable.mask))
			failed = 1;
		  }
		}
	    } while (failed != 0);

	    RuleTable.tmp = perm[randA];
	    perm[randA] = perm[randB];
	    perm[randB] = RuleTable.tmp;
	}
    }

    public final void checkBit (int[] permOld, int which)
    {
	for (i=0; i< RuleTable.size; i++)
	{
	    RuleTable.bitsBuf[i] = (permOld[i] >>> which) & 0x01;
	}

	// This only ever sets failed, so a passing result leaves any earlier failure in place.
	if (BitMatchChecker.hasQuarterMatch (RuleTable.bitsBuf, which) == false)
	    failed = 1;
    }


    public final void checkWeight (int which, int threshold)
    {
	for (i=0; i< RuleTable.size; i++)
	{
	    RuleTable.bitsBuf[i] = (perm[i] >>> which) & 0x01;
	}

	// bitsBuf now refers to the array that transform returns, and later extractions write into
	// that array.
	RuleTable.bitsBuf = PeriodFinder.transform (RuleTable.bitsBuf);
	// Fails when the score for bit 'which' is below threshold, which is the constructor's weight
	// argument.
	if (PeriodFinder.score (RuleTable.bitsBuf) < threshold) failed = 1;
    }

    public final void clearCounts ()
    {
	// Zeroes every bit's tally, so countMasked for one bit also discards the tallies of the
	// others.
	for (i=0; i<RuleTable.logSize; i++)
	{
	    RuleTable.counts[i] = 0;
	}
    }

    // fails unless entries with the 'inBit' index bit clear differ in their 'outBit' bits
    public final void checkPairs (int inBit, int outBit)
    {
	// tmp holds -1 until the first entry with the inBit index bit clear, then that entry's masked
	// output; flag becomes 1 at the first later entry that differs. With inBit 1 and outBit 2, if
	// every even index maps to a value with bit 1 clear, flag stays 0 and the check fails.
	flag = 0;
	tmp = -1;

	for (i=0; i< RuleTable.size; i++)
	{
	    RuleTable.cell = perm[i];
	    if ((i & inBit) == 0)
	    {
		if ((RuleTable.cell & outBit) != tmp)
		{
		    if (tmp != -1)
		    {
			flag = 1;
		    }
		    else tmp = RuleTable.cell & outBit;
		}
	    }
	}

	if (flag == 0) failed = 1;
    }

    public final void countMasked (int x)
    {
	clearCounts ();
	// Counts the indices with bit x clear whose value has bit x set.
	RuleTable.t = RuleTable.powers[x];

	for (i=0; i<RuleTable.size; i++)
	{
	    if (((i & RuleTable.t) == 0) && ((perm[i] & RuleTable.t) != 0))
		RuleTable.counts[x]++;
	}
    }

    public final void checkCount (int x)
    {
	// A permutation has size/2 values with bit x set, so a target of size/4 asks that exactly half
	// of them come from indices with bit x clear; for size 16 that is 4 of the 8.
	if (RuleTable.counts[x] != RuleTable.size >> 2)
	{
	    failed = 1;
	}
    }

    public final void finish ()
    {
    }


    // constructor for a fixed table, chosen by rule and Automaton.mode
    public RuleTable (int rule)
    {
	// Each rule is tested in turn, with its own branch on Automaton.mode, and a rule or mode with
	// no matching branch leaves perm all zeros. The mode 0 patterns cover 8 entries, the explicit
	// 16-entry lists need size 16 or more, and rule 2's mode 2 branch writes indices up to 50.
	allocate ();

	if (rule == 0)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x8;
	    perm[2] = 0x4;
	    perm[3] = 0xC;
	    perm[4] = 0x2;
	    perm[5] = 0xA;
	    perm[6] = 0x9;
	    perm[7] = 0xE;
	    perm[8] = 0x1;
	    perm[9] = 0x6;
	    perm[10] = 0x5;
	    perm[11] = 0xD;
	    perm[12] = 0x3;
	    perm[13] = 0xB;
	    perm[14] = 0x7;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 1)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x1;
	    perm[2] = 0x2;
	    perm[3] = 0xC;
	    perm[4] = 0x4;
	    perm[5] = 0xA;
	    perm[6] = 0x9;
	    perm[7] = 0x7;
	    perm[8] = 0x8;
	    perm[9] = 0x6;
	    perm[10] = 0x5;
	    perm[11] = 0xB;
	    perm[12] = 0x3;
	    perm[13] = 0xD;
	    perm[14] = 0xE;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 7)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x1;
	    perm[2] = 0x2;
	    perm[3] = 0xC;
	    perm[4] = 0x4;
	    perm[5] = 0xA;
	    perm[6] = 0x6;
	    perm[7] = 0x7;
	    perm[8] = 0x8;
	    perm[9] = 0x9;
	    perm[10] = 0x5;
	    perm[11] = 0xB;
	    perm[12] = 0x3;
	    perm[13] = 0xD;
	    perm[14] = 0xE;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 17)
	{
	    perm[0] = 0x0;
	    perm[1] = 0x1;
	    perm[2] = 0x2;
	    perm[3] = 0x6;
	    perm[4] = 0x4;
	    perm[5] = 0x3;
	    perm[6] = 0x5;
	    perm[7] = 0x7;
	}

	if (rule == 2)
	{
	  switch (Automaton.mode)
	  {
	  case 0:
	  case 4:
	  case 5:
	    perm[0] = 0x0;
	    perm[1] = 0x2;
	    perm[2] = 0x4;
	    perm[3] = 0x3;
	    perm[4] = 0x1;
	    perm[5] = 0x5;
	    perm[6] = 0x6;
	    perm[7] = 0x7;
	    break;

	  case 1:
	    perm[0] = 0x0;
	    perm[1] = 0x8;
	    perm[2] = 0x4;
	    perm[3] = 0x3;
	    perm[4] = 0x2;
	    perm[5] = 0x5;
	    perm[6] = 0x9;
	    perm[7] = 0x7;
	    perm[8] = 0x1;
	    perm[9] = 0x6;
	    perm[10] = 0xA;
	    perm[11] = 0xB;
	    perm[12] = 0xC;
	    perm[13] = 0xD;
	    perm[14] = 0xE;
	    perm[15] = 0xF;
	    break;


	  case 2:
	    setIdentity();
	    // Starts from the identity and swaps values in pairs (1 and 32, 2 and 16, 4 and 8, and
	    // others), plus the three-cycle 12 to 33 to 18 to 12, so the table stays a permutation.
	    // Literals such as 01 and 04 are octal, but each equals its decimal value since every
	    // digit is below 8.
	    perm[01] = 32;
	    perm[32] = 1;

	    perm[02] = 16;
	    perm[16] = 2;

	    perm[04] = 8;
	    perm[8] = 4;

	    perm[33] = 18;
	    perm[18] = 12;
	    perm[12] = 33;
	    perm[38] = 25;
	    perm[25] = 38;

	    perm[49] = 50;
	    perm[50] = 49;

	    perm[19] = 35;
	    perm[35] = 19;

	    perm[26] = 14;
	    perm[14] = 26;

	    perm[13] = 37;
	    perm[37] = 13;
	    perm[28] = 22;
	    perm[22] = 28;
	    perm[41] = 44;
	    perm[44] = 41;
	    break;

	  case 6:
	    perm[0] = 0x0;
	    perm[1] = 0x4;
	    perm[2] = 0x1;
	    perm[3] = 0x3;
	    perm[4] = 0x2;
	    perm[5] = 0x5;
	    perm[6] = 0x6;
	    perm[7] = 0x7;
	    perm[8] = 0x8;
	    perm[9] = 0xA;
	    perm[10] = 0xC;
	    perm[11] = 0xE;
	    perm[12] = 0x9;
	    perm[13] = 0xB;
	    perm[14] = 0xD;
	    perm[15] = 0xF;
	    break;

	  default:
	    break;
	  }
	  //end switch
	}

	if (rule == 3)
	{
	  switch (Automaton.mode)
	  {
	  case 0:
	  case 4:
	  case 5:
	    setPatternA();
	    break;

	  case 1:
	  case 6:
	    perm[0] = 0x0;
	    perm[1] = 0x8;
	    perm[2] = 0x4;
	    perm[3] = 0x3;
	    perm[4] = 0x2;
	    perm[5] = 0x5;
	    perm[6] = 0x9;
	    perm[7] = 0xE;
	    perm[8] = 0x1;
	    perm[9] = 0x6;
	    perm[10] = 0xA;
	    perm[11] = 0xD;
	    perm[12] = 0xC;
	    perm[13] = 0xB;
	    perm[14] = 0x7;
	    perm[15] = 0xF;
	    break;

	  case 2:
	    setIdentity();
	    rotateBits();
	    // After rotateBits, each entry holds its six-bit reversal. 25 (011001) and 38 (100110) are
	    // each other's reversal, so those two writes restate the reversed values. 12, 18 and 33
	    // are their own reversals, and the next writes make them the three-cycle 12 to 33 to 18 to
	    // 12.
	    perm[25] = 38;
	    perm[38] = 25;
	    perm[33] = 18;
	    perm[18] = 12;
	    perm[12] = 33;
	    break;

	  default:
	    break;
	  }
	  //end switch
	}

	if (rule == 4)
	{
	  switch (Automaton.mode)
	  {
	  case 0:
	  case 4:
	  case 5:
	    setPatternA();
	    break;

	  default:
	    perm[0] = 0x0;
	    perm[1] = 0x8;
	    perm[2] = 0x4;
	    perm[3] = 0xC;
	    perm[4] = 0x2;
	    perm[5] = 0xA;
	    perm[6] = 0x9;
	    perm[7] = 0x7;
	    perm[8] = 0x1;
	    perm[9] = 0x6;
	    perm[10] = 0x5;
	    perm[11] = 0xB;
	    perm[12] = 0x3;
	    perm[13] = 0xD;
	    perm[14] = 0xE;
	    perm[15] = 0xF;
	    break;
	  }
	}

	if (rule == 5)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0xF;
	    perm[1] = 0xE;
	    perm[2] = 0xD;
	    perm[3] = 0x3;
	    perm[4] = 0xB;
	    perm[5] = 0x5;
	    perm[6] = 0x6;
	    perm[7] = 0x1;
	    perm[8] = 0x7;
	    perm[9] = 0x9;
	    perm[10] = 0xA;
	    perm[11] = 0x2;
	    perm[12] = 0xC;
	    perm[13] = 0x4;
	    perm[14] = 0x8;
	    perm[15] = 0x0;
	  }
	}

	if (rule == 6)
	{
	  if (Automaton.mode == 0)
	    setPatternB();
	  else
	  {
	    // Identity except that 0 and 15 trade places.
	    perm[0] = 0xF;
	    perm[1] = 0x1;
	    perm[2] = 0x2;
	    perm[3] = 0x3;
	    perm[4] = 0x4;
	    perm[5] = 0x5;
	    perm[6] = 0x6;
	    perm[7] = 0x7;
	    perm[8] = 0x8;
	    perm[9] = 0x9;
	    perm[10] = 0xA;
	    perm[11] = 0xB;
	    perm[12] = 0xC;
	    perm[13] = 0xD;
	    perm[14] = 0xE;
	    perm[15] = 0x0;
	  }
	}

	if (rule == 8)
	{
	  switch (Automaton.mode)
	  {
	  case 0:
	  case 5:
	    setPatternA();
	    break;

	  case 1:
	    perm[0] = 0x0;
	    perm[1] = 0x8;
	    perm[2] = 0x4;
	    perm[3] = 0xC;
	    perm[4] = 0x2;
	    perm[5] = 0xA;
	    perm[6] = 0x6;
	    perm[7] = 0xE;
	    perm[8] = 0x1;
	    perm[9] = 0x9;
	    perm[10] = 0x5;
	    perm[11] = 0xD;
	    perm[12] = 0x3;
	    perm[13] = 0xB;
	    perm[14] = 0x7;
	    perm[15] = 0xF;
	    break;

	  case 2:
	    setIdentity();
	    rotateBits();
	    setIdentity();
	    break;

	  case 4:
	    setIdentity();
	    break;

	  default:
	    break;
	  }
	}

	if (rule == 9)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x2;
	    perm[2] = 0x8;
	    perm[3] = 0xC;
	    perm[4] = 0x1;
	    perm[5] = 0xA;
	    perm[6] = 0x9;
	    perm[7] = 0xB;
	    perm[8] = 0x4;
	    perm[9] = 0x6;
	    perm[10] = 0x5;
	    perm[11] = 0xE;
	    perm[12] = 0x3;
	    perm[13] = 0x7;
	    perm[14] = 0xD;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 10)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x2;
	    perm[2] = 0x8;
	    perm[3] = 0xC;
	    perm[4] = 0x1;
	    perm[5] = 0xA;
	    perm[6] = 0x9;
	    perm[7] = 0xD;
	    perm[8] = 0x4;
	    perm[9] = 0x6;
	    perm[10] = 0x5;
	    perm[11] = 0x7;
	    perm[12] = 0x3;
	    perm[13] = 0xE;
	    perm[14] = 0xB;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 11)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x4;
	    perm[2] = 0x1;
	    perm[3] = 0xA;
	    perm[4] = 0x8;
	    perm[5] = 0x3;
	    perm[6] = 0x9;
	    perm[7] = 0xB;
	    perm[8] = 0x2;
	    perm[9] = 0x6;
	    perm[10] = 0xC;
	    perm[11] = 0xE;
	    perm[12] = 0x5;
	    perm[13] = 0x7;
	    perm[14] = 0xD;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 12)
	{
	  if (Automaton.mode == 0)
	    setPatternA();
	  else
	  {
	    perm[0] = 0x0;
	    perm[1] = 0x4;
	    perm[2] = 0x1;
	    perm[3] = 0xC;
	    perm[4] = 0x8;
	    perm[5] = 0xA;
	    perm[6] = 0x6;
	    perm[7] = 0xE;
	    perm[8] = 0x2;
	    perm[9] = 0x9;
	    perm[10] = 0x5;
	    perm[11] = 0xD;
	    perm[12] = 0x3;
	    perm[13] = 0xB;
	    perm[14] = 0x7;
	    perm[15] = 0xF;
	  }
	}

	if (rule == 13)
	  setIdentity();
    }


// constructor for a randomly shuffled table that passes the requested checks
    public RuleTable (int statB, int statA, int statH, int period, int cnts, int pair,
		int shft, int check, int weight, int bts)
    {
	// Nonzero arguments turn on checks: check rejects fixed points, period sets a minimum length
	// for the cycle through entry 1, cnts balances each output bit, pair runs checkPairs on bit
	// pairs, weight is the score threshold and bts runs checkBit. Each pass reshuffles the current
	// table rather than restarting, until a pass leaves failed at 0.
	allocate ();

	RuleTable.staticBitcount = statB;
	RuleTable.staticLowExtreme = statA;
	RuleTable.staticHighExtreme = statH;

	// Holding entries fixed shortens the longest cycle that can pass through entry 1. With both
	// extremes, or with staticBitcount (which also pins 0 and mask), only size-2 entries can move.
	// For size 16 and period 15, holding both extremes drops staticHighExtreme, which leaves 15
	// movable entries.
	if (period > (RuleTable.size-2))
	{
	  if (RuleTable.staticLowExtreme != 0 && RuleTable.staticHighExtreme != 0)
	  {
	    System.out.println ("Severe problem: 'period' is too large to apply both 'static_extreme' settings");
	    RuleTable.staticHighExtreme = 0;
	  }
	  if (RuleTable.staticBitcount != 0)
	  {
	    System.out.println ("Severe problem: 'period' is too large to apply 'static_bitcount'");
	    RuleTable.staticBitcount = 0;
	  }
	}
	// With either end held, at most size-1 entries can move, so a period of size or more drops
	// both extreme settings; for size 16 that is a period of 16.
	if (period > (RuleTable.size-1))
	{
	  if (RuleTable.staticLowExtreme != 0)
	  {
	    System.out.println ("Severe problem: 'period' is too large to apply 'static_lowextreme'");
	    RuleTable.staticLowExtreme = 0;
	  }
	  if (RuleTable.staticHighExtreme != 0)
	  {
	    System.out.println ("Severe problem: 'period' is too large to apply 'static_highextreme'");
	    RuleTable.staticHighExtreme = 0;
	  }
	}

	// Starts from the identity plus one full round of swaps before any check runs.
	setIdentity ();
	shuffle (RuleTable.size);

	do
	{
	    // Adds from size to size+3 swaps each pass, and since shuffle draws at least once, failed
	    // is 0 again when the checks begin.
	    shuffle (RuleTable.size + (RuleTable.rng.nextInt() & 0x0003));

	    // reject tables with fixed points outside the static entries
	    if (failed == 0 && check != 0)
	    {
		// Entries held by the static settings are fixed points by construction, so the scan skips
		// index 0, index mask, or both when they are held.
		start = 0;
		end = RuleTable.size;
		if (RuleTable.staticHighExtreme != 0 || RuleTable.staticBitcount != 0)
		  end--;
		if (RuleTable.staticLowExtreme != 0 || RuleTable.staticBitcount != 0)
		  start++;

		for (i=start; i<end; i++)
		{
		  if (perm[i] == i)
		  {
		    failed = 1;
		    break;
		  }
		}
	    }

	    // reject tables whose cycle through entry 1 is shorter than 'period'
	    if (failed == 0 && period != 0)
	    {
		// Follows perm from 1 until it comes back to 1, counting steps; perm[1]=5, perm[5]=9 and
		// perm[9]=1 gives t=3. The walk ends because perm is a permutation.
		cell = 1;
		i = cell;
		t = 0;
		do {
		   i = perm[i];
		   t++;
		} while (i != 1);
		if (t < period)
		  failed = 1;
	    }

	    if (failed == 0 && cnts != 0)
	    {
		// Checks bits 0, 1 and 2, and bit 3 only when logSize exceeds 3, stopping at the first
		// failure.
		countMasked (0);
		checkCount (0);
		if (failed == 0)
		{
		    countMasked (1);
		    checkCount (1);
		    if (failed == 0)
		    {
			countMasked (2);
			checkCount (2);
			if (failed == 0 && RuleTable.logSize > 3)
			{
			    countMasked (3);
			    checkCount (3);
			}
		    }
		}
	    }

	    if (failed == 0 && pair != 0)
	    {
		// Runs checkPairs for every ordered pair of single-bit masks, including each bit with
		// itself, and the labelled break leaves both loops at the first failure.
		pairs:
		for (t=0; t<RuleTable.logSize; t++)
		{
		    for (j=0; j<RuleTable.logSize; j++)
		    {
			checkPairs (RuleTable.powers[t], RuleTable.powers[j]);
			if (failed != 0) break pairs;
		    }
		}
	    }

	    if (failed == 0 && weight != 0)
	    {
		// Every bit is scored even after one fails, because failed can only move to 1 here.
		for (t=0; t<RuleTable.logSize; t++)
		{
		    checkWeight (t, weight);
		}
	    }

	    if (failed == 0 && bts != 0)
	    {
		// Checks bit t of every entry; checkBit reads perm through its permOld parameter.
		for (t=0; t<RuleTable.logSize; t++)
		{
		  checkBit (perm, t);
		}
	    }

	} while (failed != 0);

	finish ();
    }

} // end class

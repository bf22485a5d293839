/*
 * Runs a grid automaton held entirely in static state. resize and setCellSize size the two int
 * grids and the pixel geometry, buildTables fills sixteen rule tables, step runs one PixelFilter
 * pass from currState into nextState, and paintGrid draws each cell as four sub-squares. Each int
 * cell packs four bytes, one per sub-cell. paintGrid either repaints every cell or only the
 * sub-cells whose summary bits differ between the grids. The drawing loops and buildTables all
 * move the same static col and row cursors.
 */
import java.awt.Color;
import java.awt.Graphics;

/**
 * Cellular automaton engine: holds the grid state, builds the rule tables,
 * steps the grid and draws it.
 */
public class Automaton
{
/**
 * Set to 4 by buildTables in mode 1 and passed to the rule tables for selectors -3 and -4.
 */
public static int colorDepth;
/**
 * Extra full repaints paintGrid makes before clearing needsRedraw.
 */
public static int frameCountdown;
public static int offsetX;
public static int offsetY;
public static boolean doubleBuffering = false;
/**
 * Indexed [col][row]; step reads currState and writes nextState through the filter passes.
 */
public static int[][] currState;
public static int[][] nextState;
public static int[][] history;
public static RuleTable[] tables;
public static int tableSize;
public static int tableMax;
public static int tableMin;
public static int shiftMask;
public static int shiftBits;
public static boolean reversed = false;
public static int stepSize = 1;
/**
 * Generation counter; its low three bits choose which of eight filter passes step runs.
 */
public static int phase;
/**
 * When true, paintGrid clears the view and draws every cell instead of only changed sub-cells.
 */
public static boolean needsRedraw = true;
public static Graphics graphics;
public static int oldCell;
public static int newCell;
public static int colorIndex;
public static int lastColor;
public static int cols;
public static int rows;
public static int cellSize = 4;  //size of cells, and pitch of cell centers.
public static int cellSizeMinus1;
public static int gridPitch;
public static int gridPitchMinus1;
public static int blockSize;
public static int halfCell;
public static int quarterCell;
public static int quarterCellMinus1;
public static int cellSizeX;
public static int halfPitch;
public static int halfPitchMinus1;
public static int mode = 1;
/**
 * Static cursors shared by the drawing loops, drawChanges and buildTables.
 */
public static int col;
public static int row;
/**
 * resize divides this by the column count to get the cell size in pixels.
 */
public static int maxSize = 512;
public static Color[] palette;
public static int renderMode = 0;
public static int ruleSelector = 30;
public static int[] rowTable;
public static int[] columnTable;
public static int[] stateTable;
public static int[] countTable;
public static int[] indexTable;
public static int[] lookupA;
public static int[] lookupB;
public static int[] lookupC;
public static int[] lookupD;
public static int[] lookupE;
public static PatternState engine = new PatternState(0);
static
{
	// Filled once at class load, before any step passes engine to the filters.
	engine.initTables();
}


/**
 * Creates automaton grid and cell size parameters of specific size.
 * @param w Number of columns in grid.
 * @param h Number of rows in grid.
 */
public static void setupDisplay(int w, int h)
{
	resize(w, h);
	palette = new Color[512];
	palette[0] = new Color(64,64,64);
	for (int i = 1; i < 512; ++i)
	{
		// Each channel takes three bits of i scaled by 32, giving 0 to 224 in steps of 32; i =
		// 0x1FF gives (224,224,224), while index 0 is the gray set above.
		palette[i] = new Color((i & 7) * 32, (i & 070) * 4, (i & 0700) / 2);
	}
}


public static void resize(int w, int h)
{
	cols = w;
	rows = h;
	// w must be nonzero; for example 512/64 gives 8-pixel cells, and w above 512 gives 0, which
	// setCellSize raises to 1.
	setCellSize(maxSize / cols);
	currState = new int[cols][rows];
	nextState = new int[cols][rows];

	for (int c = 0; c < cols; ++c)
	{
		for (int r = 0; r < rows; ++r)
		{
			currState[c][r] = 0;
			nextState[c][r] = 0;
		}
	}

	clearGrid();
}


public static void setCellSize(int n)
{
	cellSize = n;
	halfCell = cellSize >> 1;
	quarterCell = cellSize >> 2;
	// For n = 8: halfCell 4, quarterCell 2, gridPitch 6, blockSize 3, so sub-squares are 3 pixels
	// with a one-pixel gap.
	gridPitch = halfCell + quarterCell;
	cellSizeMinus1 = cellSize - 1;
	blockSize = halfCell - 1;
	quarterCellMinus1 = quarterCell - 1;
	gridPitchMinus1 = gridPitch - 1;

	// disabled alternate layout
	if (false)
	{
		cellSizeX = gridPitch;
		halfPitch = gridPitch >>> 1;
		halfPitchMinus1 = (gridPitch >>> 1) - 1;
	}
	else
	{
		cellSizeX = cellSize;
		halfPitch = halfCell;
		halfPitchMinus1 = blockSize;
	}

	if (cellSize < 3)
	{
		cellSizeMinus1 = cellSize;
	}

	// Small cells drop the gap: n = 4 gives halfCell 2, so blockSize goes from 1 to 2 and the
	// sub-squares touch.
	if (halfCell < 3)
	{
		blockSize += 1;
	}

	if (halfPitch < 3)
	{
		halfPitchMinus1 += 1;
	}

	// These clamps run after the derived values, so n = 1 still gives blockSize 0 while halfCell
	// becomes 1.
	if (halfCell < 1)
	{
		halfCell = 1;
	}

	if (cellSize < 1)
	{
		cellSize = 1;
	}
}


public static void clearGrid()
{
	col = cols;

	while (col-- > 0)
	{
		row = rows;

		while (row-- > 0)
		{
			// ANDing with zero clears the cell; nextState is untouched, and needsRedraw forces a
			// full repaint.
			currState[col][row] &= 0;
		}
	}

	needsRedraw = true;
}


/**
 * Advances grid by 1 generation.
 */
public static final void step()
{
	// A reversed run advances phase before choosing the pass, a forward run after; with phase 3
	// and stepSize 1, forward runs case 3 and reversed runs case 4.
	if (reversed)
	{
		phase += stepSize;
	}

	// Grids one cell thick skip the filter and only copy currState into nextState.
	if ((cols == 1) || (rows == 1))
	{
		copyEdges();
	}
	else
	{
		// Passes alternate B and A while the offset pairs walk
		// (1,0),(1,1),(1,1),(0,1),(0,1),(0,0),(0,0),(1,0), so each pass uses each pair once every
		// eight generations.
		switch (phase & 7)
		{
		case 0:
			PixelFilter.filterPassB(currState, nextState, engine, 1, 0);

			break;

		case 1:
			PixelFilter.filterPassA(currState, nextState, engine, 1, 1);

			break;

		case 2:
			PixelFilter.filterPassB(currState, nextState, engine, 1, 1);

			break;

		case 3:
			PixelFilter.filterPassA(currState, nextState, engine, 0, 1);

			break;

		case 4:
			PixelFilter.filterPassB(currState, nextState, engine, 0, 1);

			break;

		case 5:
			PixelFilter.filterPassA(currState, nextState, engine, 0, 0);

			break;

		case 6:
			PixelFilter.filterPassB(currState, nextState, engine, 0, 0);

			break;

		case 7:
			PixelFilter.filterPassA(currState, nextState, engine, 1, 0);

			break;
		}
	}

	if (!reversed)
	{
		phase += stepSize;
	}
}


public static final void copyEdges()
{
	boolean sameCol;
	sameCol = (cols == 1);
	boolean sameRow;
	sameRow = (rows == 1);

	// A 1 by 1 grid copies its single cell; otherwise the one row or column is copied across.
	if (sameCol & sameRow)
	{
		nextState[0][0] = currState[0][0];
	}
	else
	{
		if (sameRow)
		{
			for (col = 0; col < cols; ++col)
			{
				nextState[col][0] = currState[col][0];
			}
		}
		else if (sameCol)
		{
			for (row = 0; row < rows; ++row)
			{
				nextState[0][row] = currState[0][row];
			}
		}
	}

	return;
}


public static final void buildTables()
{
	R2D.repaintWithLabel("Calculating tables");
	tables = new RuleTable[16];
	// computeShift must run before RuleTable.initTables, which takes the bit width it sets.
	computeShift();
	RuleTable.initTables(shiftBits);

	switch (mode)
	{
	case 1:
		colorDepth = 4;

		break;

	default:
		break;
	}

	// Read from RuleTable after initTables; tableMax and tableMin, one and two below it, are
	// arguments for selectors -3 and -1.
	tableSize = RuleTable.size;
	tableMax = tableSize - 1;
	tableMin = tableSize - 2;

	for (col = 0; col < 16; ++col)
	{
		// Progress goes 0, 6, 12 up to 93 percent, then 100 after the loop.
		R2D.repaintDisplay((col * 100) / 16);

		// A selector of zero or more builds the same rule in all sixteen slots; a negative
		// selector other than -1 to -4 leaves the slots null.
		if (ruleSelector >= 0)
		{
			tables[col] = new RuleTable(ruleSelector);
		}
		else
		{
			if (ruleSelector == -1)
			{
				tables[col] = new RuleTable(0, 1, 1, tableMin, 0, 0, 0, 0, 0, 0);
			}

			if (ruleSelector == -2)
			{
				if ((mode == 0) || (mode == 4))
				{
					tables[col] = new RuleTable(1, 1, 1, 0, 0, 0, 0, 1, 0, 0);
				}
				else
				{
					tables[col] = new RuleTable(1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
				}
			}

			if (ruleSelector == -3)
			{
				tables[col] = new RuleTable(0, 1, 0, tableMax, 0, 0, 0, 0, colorDepth, 0);
			}

			if (ruleSelector == -4)
			{
				tables[col] = new RuleTable(0, 0, 0, tableSize, 1, 1, 0, 0, colorDepth, 0);
			}
		}
	}

	R2D.repaintDisplay(100);

	R2D.requestRedraw();
	DisplayCanvas.requestRedraw();

	return;
}


/**
 * Redraws each of the four sub-cells of the current cell whose state differs
 * between the current and next state arrays.
 */
private static void drawChanges()
{
	oldCell = currState[col][row];
	newCell = nextState[col][row];
	final int o = oldCell;
	final int n = newCell;
	// Folds each byte to two flags: bit 0 is set if any of the byte's low four bits is set, and
	// bit 7 is kept. For example n = 0x02000000 gives nn = 0x01000000.
	int nn = (n | (n >>> 1) | (n >>> 2) | (n >>> 3)) & 0x01010101;
	nn |= n & 0x80808080;
	int oo = (o | (o >>> 1) | (o >>> 2) | (o >>> 3)) & 0x01010101;
	oo |= o & 0x80808080;

	// The top byte maps to the upper left sub-cell and the lowest to the lower right; nothing is
	// drawn if no flag changed.
	if ((nn & 0x81818181) != (oo & 0x81818181))
	{
		//if upper left subcell changed
		if ((nn & 0x81000000) != (oo & 0x81000000))
		{
			// The colour comes from the old value's flags: the low-nibble flag gives palette
			// 0x1FF, else bit 7 gives 0xBF, else 0.
			colorIndex = (oo & 0x01000000) == 0 ? ((oo & 0x80000000) == 0 ? 0 : 0xBF) : 0x1FF;
			graphics.setColor(palette[colorIndex]);
			lastColor = colorIndex;
			//the variable blockSize is simply (halfCell-1) (usually).
			graphics.fillRect(	offsetX + col * cellSize,
								offsetY + row * cellSize,
								blockSize, blockSize);
		}

		//if upper right subcell changed
		if ((nn & 0x00810000) != (oo & 0x00810000))
		{
			colorIndex = (oo & 0x00010000) == 0 ? ((oo & 0x00800000) == 0 ? 0 : 0xBF) : 0x1FF;

			// setColor is skipped when the colour matches the previous sub-cell, which is why
			// paintGrid resets lastColor to -1.
			if (colorIndex != lastColor)
			{
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}

			graphics.fillRect(	offsetX + col * cellSize + halfCell,
								offsetY + row * cellSize,
								blockSize, blockSize);
		}

		//if lower left subcell changed
		if ((nn & 0x00008100) != (oo & 0x00008100))
		{
			colorIndex = (oo & 0x00000100) == 0 ? ((oo & 0x00008000) == 0 ? 0 : 0xBF) : 0x1FF;

			if (colorIndex != lastColor)
			{
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}

			graphics.fillRect(	offsetX + col * cellSize,
								offsetY + row * cellSize + halfCell,
								blockSize, blockSize);
		}

		//if lower right subcell changed
		if ((nn & 0x00000081) != (oo & 0x00000081))
		{
			colorIndex = (oo & 0x00000001) == 0 ? ((oo & 0x00000080) == 0 ? 0 : 0xBF) : 0x1FF;

			if (colorIndex != lastColor)
			{
				graphics.setColor(palette[colorIndex]);
				lastColor = colorIndex;
			}

			graphics.fillRect(	offsetX + col * cellSize + halfCell,
								offsetY + row * cellSize + halfCell,
								blockSize, blockSize);
		}
	}

	return;
}


private static void invertAndDraw()
{
	// Inverting flips bit 7 of every byte, so drawChanges sees all four sub-cells as changed and
	// repaints each.
	nextState[col][row] = ~currState[col][row];
	drawChanges();
}


/**
 * Draws the grid to the given graphics context.
 */
public static final void paintGrid(Graphics g)
{
	graphics = g;
	lastColor = -1;

	//for live update, no need for background clear
	if (needsRedraw)
	{
		graphics.setColor(Color.black);
		graphics.fillRect(0, 0, 9999, 9999);

		switch (renderMode)
		{
		case 0:

			switch (mode)
			{
			case 1:
				col = cols;

				while (col-- > 0)
				{
					row = rows;

					while (row-- > 0)
					{
						invertAndDraw();
					}
				}

				break;

			default:
				break;
			}

			break;

		case 1:

			switch (mode)
			{
			case 1:
			case 3:
				col = cols;

				while (col-- > 0)
				{
					row = rows;

					while (row-- > 0)
					{
					}
				}

				break;

			default:
				break;
			}

			break;

		default:
			break;
		}

		// needsRedraw stays set until the countdown drops below zero; starting from 1 this gives
		// two full repaints.
		if (--frameCountdown < 0)
		{
			needsRedraw = false;
		}

		return;
	}

	switch (renderMode)
	{
	case 0:

		switch (mode)
		{
		case 1:

			// With showEvery nonzero each cell is fully redrawn; otherwise only sub-cells that
			// differ between the grids are painted.
			if (R2D.showEvery != 0)
			{
				col = cols;

				while (col-- > 0)
				{
					row = rows;

					while (row-- > 0)
					{
						invertAndDraw();
					}
				}
			}
			else
			{
				col = cols;

				while (col-- > 0)
				{
					row = rows;

					while (row-- > 0)
					{
						drawChanges();
					}
				}
			}

			break;

		default:
			break;
		}

		break;

	case 1:

		switch (mode)
		{
		case 1:
		case 3:
			col = cols;

			while (col-- > 0)
			{
				row = rows;

				while (row-- > 0)
				{
				}
			}

			break;

		default:
			break;
		}

		break;

	default:
		break;
	}

	return;
}


public static int computeShift()
{
	switch (mode)
	{
	case 0:
	case 5:
	case 4:
		shiftBits = 3;

		break;

	case 1:
	case 6:
		shiftBits = 4;

		break;

	case 2:
		shiftBits = 6;

		break;

	case 3:
		shiftBits = 1;

		break;

	default:
		break;
	}

	// Modes not listed keep the previous shiftBits; mode 1 gives 4 bits and a mask of 15.
	shiftMask = (1 << shiftBits) - 1;

	return shiftMask;
}

}

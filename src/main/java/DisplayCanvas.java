import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class DisplayCanvas extends Canvas implements MouseListener, MouseMotionListener
{
public static Image buffer;
public static Graphics bufferGraphics;
public static int originX = 4;
public static int originY = 4;
public static int bufferWidth;
public static int bufferHeight;
public static Dimension size = new Dimension();
public static int canvasWidth;
public static int canvasHeight;
public static int cellWidth;
public static int cellHeight;
public static int lastScale = -99;
public static int scale;
public static boolean skipFrame;


/**
 * 
 * Creates an image of proper pixel dimensions to hold the
 * full automaton grid, and sets up drawing context for it.
 */
public final void createBuffer()
{
	bufferWidth = Automaton.cols * Automaton.cellSize;
	bufferHeight = Automaton.rows * Automaton.cellSize;

	// disabled alternate layout
	if (false)
	{
		bufferHeight -= bufferHeight >>> 2;
		bufferHeight += Automaton.cellSize >>> 2;
		bufferWidth += Automaton.cellSize >>> 1;
	}

	buffer = createImage(bufferWidth, bufferHeight);
	initBufferGraphics();
	Automaton.needsRedraw = true;
}


/**
 * Ensures that offset global variables are set to position default-origin drawing in buffer.
 */
public static final void initBufferGraphics()
{
	// Drawing into the buffer starts at its own origin, so the screen offsets do not apply here.
	bufferGraphics = buffer.getGraphics();
	Automaton.offsetX = 0;
	Automaton.offsetY = 0;

	return;
}


public static final void requestRedraw()
{
	// Scale is never negative, so -1 makes the next update rebuild the cell size and buffer.
	lastScale = -1;
	computeLayout();
	// The next update then skips paintGrid once, drawing only the black background.
	skipFrame = true;
	Automaton.needsRedraw = true;
}


/**
 * Sets size parameters of viewport from current canvas dimensions.
 */
public static void computeLayout()
{
	canvasWidth = size.width;
	canvasHeight = size.height;

	// (x >>> 1) << 1    =  (x&~1)  that is, rounds down to an even number.
	cellWidth = ((canvasWidth / Automaton.cols) >>> 1) << 1;

	cellHeight = ((canvasHeight / Automaton.rows) >>> 1) << 1;

	// disabled alternate layout
	if (false)
	{
		if (Automaton.mode == 4)
		{
			cellWidth = ((canvasWidth / Automaton.cols) >>> 3) << 3;
			cellHeight = ((canvasHeight / 6) / Automaton.rows) << 3;
		}
		else
		{
			cellWidth = ((canvasWidth / Automaton.cols) >>> 2) << 2;
			cellHeight = ((canvasHeight / 3) / Automaton.rows) << 2;
		}
	}

	// The smaller of the two dimensions is used so that cells stay square.
	scale = (cellWidth > cellHeight) ? cellHeight : cellWidth;

	// This centres the grid: for a 600-pixel width, cellSize 8 and 64 columns, 300 - (516 >>> 1) =
	// 42.
	originX = (canvasWidth >> 1) -
			  ((Automaton.cellSize * Automaton.cols +
			   (Automaton.cellSize >>> 1)) >>> 1);

	originY = (canvasHeight >> 1) -
			  ((Automaton.cellSize * Automaton.rows +
			   (Automaton.cellSize >>> 2)) >>> 1);

	// disabled alternate layout
	if (false)
	{
		originY += (Automaton.cellSize * Automaton.rows) >>> 3;
	}
}


/**
 * Updates the canvas (called in response to repaint()), drawing
 * current state of automaton grid to current rendering context.
 */
public final void update(Graphics g)
{
	// Without double buffering, drawing goes straight to the screen, and only this path advances
	// the automaton and runs queued commands.
	if (!Automaton.doubleBuffering)
	{
		bufferGraphics = g;
	}

	size = getSize();	//bounding rectangle of this component's paint area.
	computeLayout();

	if (scale != lastScale)
	{
		lastScale = scale;
		Automaton.setCellSize(scale);
		createBuffer();
		g.setColor(Color.black);
		g.fillRect(0, 0, 9999, 9999);
		Automaton.needsRedraw = true;
		Automaton.frameCountdown = 1;
	}

	if (!Automaton.doubleBuffering)
	{
		Automaton.offsetX = originX;
		Automaton.offsetY = originY;

		if (R2D.paused == 0)
		{
			R2D.advance();
		}

		if (R2D.commandCount != 0)
		{
			R2D.processCommands();
		}

		if (!skipFrame)
		{
			Automaton.paintGrid(g);
		}
		else
		{
			skipFrame = false;
		}

		R2D.refreshStats();
	}

	if (Automaton.doubleBuffering || (Automaton.renderMode == 2))
	{
		Automaton.offsetX = 0;
		Automaton.offsetY = 0;

		// The buffer is copied only when the phase bits under showEvery are zero, so a showEvery
		// of 3 shows every fourth phase.
		if ((Automaton.phase & R2D.showEvery) == 0)
		{
			g.drawImage(buffer, originX, originY, this);
		}
	}

	return;
}


/**
 * A system paint means the window was damaged, so everything is redrawn.
 */
public final void paint(Graphics g)
{
	Automaton.needsRedraw = true;
	update(g);
}


//################################################################################
//################################################################################
/* This section handles all of the mouse stuff */
public final int toRow(int y)
{
	// disabled alternate layout
	if (false)
	{
		return (((y - originY) * 4 / 3) / Automaton.halfCell);
	}

	// The divisor is halfCell, not cellSize, so positions are in sub-cell units.
	return ((y - originY) / Automaton.halfCell);
}


public final void mouseReleased(MouseEvent e)
{
	R2D.dragging = 0;
	R2D.queueCommand(1, (e.getX() - originX) / Automaton.halfCell, toRow(e.getY()));
}


public final void mousePressed(MouseEvent e)
{
	R2D.dragging = 1;
	R2D.queueCommand(1, (e.getX() - originX) / Automaton.halfCell, toRow(e.getY()));
}


public final void mouseDragged(MouseEvent e)
{
	R2D.queueCommand(2, (e.getX() - originX) / Automaton.halfCell, toRow(e.getY()));
}


public final void mouseClicked(MouseEvent e)
{
}


public final void mouseEntered(MouseEvent e)
{
	R2D.queueCommand(3, (e.getX() - originX) / Automaton.halfCell, toRow(e.getY()));
}


public final void mouseExited(MouseEvent e)
{
}


public final void mouseMoved(MouseEvent e)
{
}


public DisplayCanvas(R2D runner)
{
	addMouseMotionListener(this);
	addMouseListener(this);
}

}

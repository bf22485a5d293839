import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the image of a producer to a stream as a PNG, through javax.imageio.
 */
public class PngEncoder {

	public ImageProducer producer;
	public OutputStream out;
	public int alpha;	// nonzero keeps the alpha channel

	// constructor
	public PngEncoder (ImageProducer p, OutputStream o, int a) {
		producer = p;
		out = o;
		alpha = a;
	}
	//end constructor

	public final void encode () throws Exception {
		// Width and height -1 grab the whole image. True forces the default RGB model, which the
		// int[] cast below relies on.
		PixelGrabber grabber = new PixelGrabber (Toolkit.getDefaultToolkit().createImage(producer), 0, 0, -1, -1, true);
		// This blocks until the producer has delivered, so width and height are known only
		// afterwards.
		grabber.grabPixels();
		int w = grabber.getWidth();
		int h = grabber.getHeight();
		// Without alpha, TYPE_INT_RGB drops each pixel's alpha byte.
		BufferedImage image = new BufferedImage (w, h, alpha != 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		image.setRGB (0, 0, w, h, (int[])grabber.getPixels(), 0, w);
		ImageIO.write (image, "png", out);
	}
	//end encode

}
//end class

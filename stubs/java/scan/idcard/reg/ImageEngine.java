// STAND-IN for the recognition engine's native image library (see the class comment and README.md).
package scan.idcard.reg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the recognition engine's native image library. It does the real work in Java:
 * JPEG, PNG and BMP are decoded with javax.imageio into gray (1) or RGB (3) pixels, which live in
 * the stand-in's own handle table, where NativeOcr finds them.
 */
public class ImageEngine
{
	/** The stand-in's handles: pixel buffers here, engines, images and fields of NativeOcr. */
	static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT = new AtomicLong(1);
	
	private int mComponent = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private long mData = 0;
	
	static long keep(Object obj)
	{
		long handle = NEXT.getAndIncrement();
		HANDLES.put(handle, obj);
		return handle;
	}
	
	public boolean init(int componentType, int quality)
	{
		mComponent = componentType;
		return componentType == ImageAdapter.IMG_COMPONENT_GRAY || componentType == ImageAdapter.IMG_COMPONENT_RGB;
	}
	
	public boolean load(byte[] buffer, String name)
	{
		BufferedImage img = null;
		try {
			if (buffer != null) {
				img = ImageIO.read(new ByteArrayInputStream(buffer));
			}
		} catch (IOException e) {
			System.out.println(" ImageEngine: can't decode " + name);
		}
		if (img == null) {
			return false;
		}
		finalize();
		mWidth = img.getWidth();
		mHeight = img.getHeight();
		int[] rgb = img.getRGB(0, 0, mWidth, mHeight, null, 0, mWidth);
		byte[] pixels = new byte[rgb.length * mComponent];
		for (int i = 0; i < rgb.length; i++) {
			int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
			if (mComponent == ImageAdapter.IMG_COMPONENT_GRAY) {
				pixels[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
			} else {
				pixels[i * 3] = (byte) r;
				pixels[i * 3 + 1] = (byte) g;
				pixels[i * 3 + 2] = (byte) b;
			}
		}
		mData = keep(pixels);
		return true;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	public int getComponent()
	{
		return mComponent;
	}
	
	public long getDataEx()
	{
		return mData;
	}
	
	@Override
	public void finalize()
	{
		HANDLES.remove(mData);
		mData = 0;
	}
	
	/** Writes input scaled to width by height, in the format of the output's name (JPEG if unknown). */
	public boolean scale(String input, String output, int width, int height)
	{
		try {
			BufferedImage in = ImageIO.read(new File(input));
			if (in == null || width <= 0 || height <= 0) {
				return false;
			}
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(in, 0, 0, width, height, null);
			g.dispose();
			String format = output.toLowerCase().matches(".*\\.(png|bmp)$") ? output.substring(output.length() - 3) : "jpg";
			return ImageIO.write(out, format, new File(output));
		} catch (IOException e) {
			return false;
		}
	}
	
	/** Reads the size and the number of colour components of an image file. */
	public boolean getProperty(String name)
	{
		try {
			BufferedImage img = ImageIO.read(new File(name));
			if (img == null) {
				return false;
			}
			mWidth = img.getWidth();
			mHeight = img.getHeight();
			mComponent = img.getColorModel().getNumColorComponents();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

/*
 * Wraps one ImageEngine and forwards each call to it. The expected order, as recognize uses it, is
 * init, then load, then reading width, height, component count and the data handle of the loaded
 * image. getProperty uses its own short-lived engine, so reading a file's size leaves the loaded
 * image untouched.
 */
package scan.idcard.reg;

public class ImageAdapter 
{
	public static final int IMG_FMT_UNK = 0;
	public static final int IMG_FMT_BMP = 1;
	public static final int IMG_FMT_JPG = 2;
	
	public static final int IMG_COMPONENT_GRAY = 1;
	public static final int IMG_COMPONENT_RGB = 3;
	
	public class ImageProperty
	{
		public int mWidth = 0;
		public int mHeight = 0;
		public int mComponent = 0;
	}
	/**
	 * Created by the constructor and released by finalize, which also nulls it, so a second
	 * finalize call does nothing.
	 */
	private ImageEngine mEngine = null;
	
	public ImageAdapter()
	{
		mEngine = new ImageEngine();
	}
		
	@Override
	public void finalize()
	{
		if (mEngine != null)
		{
			mEngine.finalize();
			mEngine = null;
		}
	}
	
	public boolean init(int componentType, int quality)
	{
		return mEngine.init(componentType, quality);
	}
	
	public boolean load(byte[] imgbuffer, String name)
	{
		return mEngine.load(imgbuffer, name);
	}
	
	public int getWidth()
	{
		return mEngine.getWidth();
	}
	
	public int getHeight()
	{
		return mEngine.getHeight();
	}
	
	public int getComponent()
	{
		return mEngine.getComponent();
	}
	
	/**
	 * Returns the long from getDataEx, which recognize hands to OcrEngine.loadImageMem as the
	 * image data pointer, where 0 is rejected.
	 */
	public long getData()
	{
		return mEngine.getDataEx();
	}
	
	public boolean scale(String input, String output, int width, int height)
	{
		return mEngine.scale(input, output, width, height);
	}
	
	/**
	 * Returns null when the engine cannot read the file's properties, so callers must check for
	 * null before reading fields.
	 */
	public ImageProperty getProperty(String name)
	{
		ImageEngine engine = new ImageEngine();
		if (engine.getProperty(name))
		{
			ImageProperty imagePro = new ImageProperty();
			imagePro.mWidth = engine.getWidth();
			imagePro.mHeight = engine.getHeight();
			imagePro.mComponent = engine.getComponent();
			return imagePro;
		}
		return null;
	}
}

/*
 * Turns a captured image buffer into filled Bizcard fields through the native OCR engine. Only
 * Chinese, English and European pass the language check; any other code returns RECOG_LANGUAGE.
 * The static recognize checks the data folder, starts its own engine, loads the image as
 * grayscale, optionally runs the blur check, recognizes, copies fields into the Bizcard and then
 * frees everything. During the blur check it waits on the static pause and stop flags, which other
 * threads set through set_pause and set_stop after a message sent to Common.m_handler.
 */
package scan.idcard.reg;

import android.os.Message;

import java.io.File;

public class OcrAdapter
{
	/* OCR languages */
	public static final int OCR_LAN_NIL  = 0x00;
	public static final int OCR_LAN_ENGLISH = 0x01;
	public static final int OCR_LAN_CHINESE = 0x02;
	public static final int OCR_LAN_EUROPEAN = 0x03;
	public static final int OCR_LAN_RUSSIAN  = 0x04;
	public static final int OCR_LAN_JAPAN = 0x06;
	public static final int OCR_LAN_CENTEURO = 0x07;
		
	public static final int OCR_CODE_NIL  = 0x00;
	public static final int OCR_CODE_GB   = 0x01;
	public static final int OCR_CODE_B5   = 0x02;
	public static final int OCR_CODE_GB2B5= 0x03;
	
	public static final int RECOG_FAIL	= -2;
	public static final int RECOG_CANCEL = -1;
	public static final int RECOG_NONE	= 0;
	public static final int RECOG_OK		= 1;
	public static final int RECOG_SMALL	= 2;
	public static final int RECOG_BLUR	= 3;
	public static final int RECOG_LANGUAGE = 4;
		
	public static final int MIN_WIDTH_LIMIT  = 0;
	public static final int MIN_HEIGHT_LIMIT = 0;
	
	
	/**
	 * Instance pair set up by initOcrEngine and released by finalize; the static recognize builds
	 * its own pair and does not touch these.
	 */
	private OcrEngine mOcr = new OcrEngine();
	private ImageAdapter mImg = new ImageAdapter();
	
	@Override
	public void finalize()
	{
		if (mImg != null)
		{
			mImg.finalize();
			mImg = null;
		}
		
		if (mOcr != null)
		{
			// closeBCR must run before OcrEngine.finalize, because finalize nulls the handle
			// arrays and closeBCR then does nothing.
			mOcr.closeBCR();
			mOcr.finalize();
			mOcr = null;
		}
	}
	
	// Set from other threads while recognize() waits on a blurred image
	private static volatile boolean pause = true;
	private static volatile boolean stop  = true;
	/**
	 * Reset to false at the start of each recognize call and set by cancel; while true, a blurred
	 * image does not trigger the pause.
	 */
	private static boolean cancelled = false;
	
	public static void set_pause(boolean p)
	{
		pause = p;
	}
	public static void set_stop(boolean s)
	{
		stop = s;
	}
	
	/**
	 * Also raises the native cancel flag; if doImageBCR then returns 3, recognize reports
	 * RECOG_CANCEL.
	 */
	public static void cancel()
	{
		cancelled = true;
		OcrEngine.cancel();
	}
	
	/**
	 * Returns true only when the language is allowed and both startBCR and grayscale init at
	 * quality 90 succeed; if init fails, the engine is left started.
	 */
	public boolean initOcrEngine(int recogLanguage)
	{
		if (recogLanguage == OcrAdapter.OCR_LAN_CHINESE ||
			recogLanguage == OcrAdapter.OCR_LAN_ENGLISH ||
			recogLanguage == OcrAdapter.OCR_LAN_EUROPEAN)
		{
			if (mOcr.startBCR((Global.getLibDir()+"/ScanBcr_mob.cfg"), Global.getLibDir(), recogLanguage)) {	
				
				if (mImg.init(ImageAdapter.IMG_COMPONENT_GRAY, 90)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/* Param Definition:
	 * recogLanguage: OCR_LAN_* OCR language.
	 * RETURN VALUE: RECOG_FAIL when fail
	 *               RECOG_CANCEL when cancelled
	 *               RECOG_OK ok
	 *               RECOG_BLUR blurred image rejected
	 *               RECOG_LANGUAGE unsupported language
	 */
	public static int recognize(byte[] imgbuffer, int recogLanguage,int keyLanguage, Bizcard bizcard, String FileName)
	{
		// Starts as RECOG_FAIL, so any step that fails without its own code returns this.
		int res = RECOG_FAIL;
		
		if (recogLanguage == OcrAdapter.OCR_LAN_CHINESE ||
			recogLanguage == OcrAdapter.OCR_LAN_ENGLISH ||
			recogLanguage == OcrAdapter.OCR_LAN_EUROPEAN)
		{
			OcrEngine mOcr = new OcrEngine();
			OcrAdapter.cancelled = false;	
			
	        File dataFolder   = new File(Global.getLibDir());           
	        // A missing data folder returns RECOG_FAIL before any native engine is started.
	        if(!dataFolder.exists())
	        {
	        	System.out.println("\r\n OcrAdapter: data files not exist...\r\n");  
	        	return res;
	        }
	        
			if (mOcr.startBCR((Global.getLibDir()+"/ScanBcr_mob.cfg"), Global.getLibDir(), recogLanguage)) {
						
				ImageAdapter mImg = new ImageAdapter();
					
				if (mImg.init(ImageAdapter.IMG_COMPONENT_GRAY, 90))
				{
					
		            if ( mImg.load(imgbuffer, FileName) )
			        {
			        		int width   = mImg.getWidth();
			        		int height  = mImg.getHeight();
			        		int channel = mImg.getComponent();
			        		
			        		long pY = mImg.getData();
			        		if (mOcr.loadImageMem(pY, width, height, channel))
			        		{
								if (Global.mBlurDetection)
								{
									if (mOcr.isBlurImage() && (!cancelled))
									{
										// Both flags are set true before the message goes out, so
										// if the other thread only clears pause, the scan stops
										// with RECOG_BLUR; to continue it must also clear stop.
										pause = true;
										stop  = true;
										Message m = new Message();
										m.what = 2;
										Common.m_handler.sendMessage(m);
							
										// wait until the user decides whether to continue
										while(pause)
										{
										}
							
										if (stop)
										{
											// On this path the image, the image adapter and the
											// engine are released here, and the method returns
											// without reaching the shared cleanup below.
											mOcr.freeImage();
											mImg.finalize();
											mOcr.closeBCR();
											res = RECOG_BLUR;
											return res;
										}
									}
								}
								Common.getInstance().logout("\r\n OcrAdapter: doImageBCR...\r\n");
								if (mOcr.doImageBCR())
								{
									Common.getInstance().logout("\r\n OcrAdapter: doImageBCR ok...\r\n");
									// Runs only after a successful doImageBCR; the field list is
									// freed afterwards whether the copy succeeded or not.
									if (mOcr.fields2Bizcard(bizcard, keyLanguage))
									{
										Common.getInstance().logout("\r\n OcrAdapter: fields2Bizcard ok...\r\n");
										res = RECOG_OK;
									}
									else
									{
										Common.getInstance().logout("\r\n OcrAdapter: fields2Bizcard fail...\r\n");
									}
									
									mOcr.freeBFields();
								}
								else
								{
									// A native result of 3 counts as a cancel and gives
									// RECOG_CANCEL; any other failure leaves res as RECOG_FAIL.
									if (mOcr.isCancel()) {
										res = RECOG_CANCEL;  // OCR is cancelled
										mOcr.freeBFields();
										Common.getInstance().logout("\r\n OcrAdapter: doImageBCR canceled...\r\n");
									}
									else {
										Common.getInstance().logout("\r\n OcrAdapter: doImageBCR failed...\r\n");
									}
								}								
								mOcr.freeImage();					
					    	}
		        	}
				}
				// Reached on every path after startBCR succeeds, except a blur stop; the adapter
				// is released before the engine is closed.
				mImg.finalize();
				mImg = null;
				mOcr.closeBCR();
			}
			else
			{
				System.out.println("\r\n OcrAdapter: start BCR failed...\r\n");			
			}
			mOcr.finalize();
			mOcr = null;
		}
		else
		{
			// For example, OCR_LAN_JAPAN (0x06) lands here and returns RECOG_LANGUAGE without
			// starting anything.
			res = RECOG_LANGUAGE;
		}
		return res;
	}
}

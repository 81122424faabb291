/*
 * Static settings shared across the package: storage paths built from the external storage root,
 * capture prompt and button text and styling, capture size and quality numbers, camera flash and
 * focus modes, and OCR checking switches. The shown OCR code reads only the data folder (through
 * getLibDir), the blur-detection switch, the image-checking level and SPACE.
 */
package scan.idcard.reg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera.Parameters;
import android.os.Environment;

public class Global
{
	public static final String TAB = "    ";
	public static final String FSPACE = "  ";   //Full Space.
	/**
	 * Appended after each pinyin string that fields2Bizcard collects, so several readings stay
	 * separated.
	 */
	public static final String SPACE = " ";    //Half Space.
	
	/**
	 * Read once when the class loads, and every folder path below is built from it at that moment.
	 */
	protected final static String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() ;
	protected final static String DATA_FOLDER = SDCARD_ROOT_PATH+"/mini/font";
	protected final static String IMAGE_FOLDER = SDCARD_ROOT_PATH+"/sunnada/camera";
	protected static String myImageDir = SDCARD_ROOT_PATH+"/hotcard/images/";
	protected static String myImageName = "test.jpg";
	/**
	 * Built once at class initialization, so later changes to myImageDir or myImageName do not
	 * change this value.
	 */
	protected static String myImageFile = myImageDir + myImageName;
	protected static String myTipInfo = "请将身份证放入红框内后拍照！";
	protected static int myTipInfoSize = 20;
	protected static int myTipInfoColor = Color.BLUE;
	
	protected static int mMyButtonSize = 100;
	protected static String mDefaultBmp = "/default_background_66.png";
	protected static String mPressedBmp = "/pressed_background_66.png";
	protected static String mCameraBmp = "/camera_66.png";
	protected static String myExitInfo = "Exit";
	protected static int myExitInfoSize = 20;
	protected static int myExitInfoColor = Color.BLACK;
	
	protected static String mTakeInfo = "重新拍照";
	protected static int mTakeInfoSize = 15;
	protected static int mTakeInfoColor = Color.BLACK;
	protected static String mTakeOkInfo = "拍照完成";
	protected static int mTakeOkInfoSize = 15;
	protected static int mTakeOkInfoColor = Color.BLACK;
	
	protected static int gRatioX = 1600;
	protected static int gRatioY = 1200; 
	protected static int gCompress = 80;
	
	protected static String mFlashMode = Parameters.FLASH_MODE_OFF;
	protected static String mFocusMode = Parameters.FOCUS_MODE_AUTO;
	
	/**
	 * When true, OcrAdapter.recognize runs the native blur check and may pause before recognition.
	 */
	protected static boolean mBlurDetection = true;
	/**
	 * Passed unchanged to the native imageChecking call in OcrEngine.isBlurImage.
	 */
	protected static int mImageCheckingLevel = 0;
	
	protected static boolean mIsTakingPhoto = false;
	protected static Bitmap mProcBmp;
	
	/**
	 * OcrAdapter checks that this folder exists, then passes it and the ScanBcr_mob.cfg file
	 * inside it to startBCR.
	 */
	public static String getLibDir()
	{
		return DATA_FOLDER;
	}
}

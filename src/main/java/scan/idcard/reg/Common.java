/*
 * Static facade that callers drive. Setters write display, camera and blur options into Global.
 * Mini_camera_play starts the BIDC activity and blocks on m_photoReady, returning 1 only if
 * m_takeok is 1 when it wakes. Mini_pic_ana starts ARecognise, blocks on m_ocrPermit, runs
 * OcrAdapter.recognize on the image file and formats the card fields. The semaphores, m_takeok,
 * m_filePath and m_handler are protected static, so the other classes in the package signal
 * through them. init() must come first because both entry points use the stored context.
 */
package scan.idcard.reg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Common { 
	
	/**
	 * 0 until init(). Only the first init() stores a context, and deinit() resets it so a new
	 * context can be taken.
	 */
	private static byte m_initok = 0;
	private static Context m_context;
	protected static String m_filePath;
	protected static byte m_takeok = 0;
	/**
	 * Both semaphores start with zero permits, so acquire() blocks until another component
	 * releases one.
	 */
	protected static Semaphore m_photoReady = new Semaphore(0);
	protected static Semaphore m_ocrPermit = new Semaphore(0);
	protected static Handler m_handler;
	/**
	 * Created eagerly. All state is static, so every instance shares it.
	 */
	private static Common m_common=new Common();
	public static Common getInstance() {
		return m_common;
	}

	public void init(Context context) {
		//初始化库文件
		init(context,80);
	}

	public void init(Context context,int compress) {
		//初始化库文件
		Global.gCompress = compress;
		if (m_initok == 0) {
			m_context = context;
			m_initok = 1;
		}
	}
	
	public void deinit() {
		//释放模块资源
		m_context = null;
		m_initok = 0;
	}
	
	public void setTipInfo(String tip, int textsize, int color) {
		//设置提示语言
		Global.myTipInfo = tip;
		Global.myTipInfoSize = textsize;
		Global.myTipInfoColor = color;
	}
	
	public void setTipInfo(String tip) {
		setTipInfo(tip, 20, Color.BLUE);
	}
	
	/**
	 * Type 2 selects the _71 assets and a button size of 40; any other value selects _66 and 100.
	 * isAllFileOk() checks these names.
	 */
	public void setTerminalType(int terminalType) {
		//设置终端类型
		
		if (terminalType == 2) {
			Global.mMyButtonSize = 40;
			Global.mDefaultBmp = "/default_background_71.png";
			Global.mPressedBmp = "/pressed_background_71.png";
			Global.mCameraBmp = "/camera_71.png";
		}
		else
		{
			Global.mMyButtonSize = 100;
			Global.mDefaultBmp = "/default_background_66.png";
			Global.mPressedBmp = "/pressed_background_66.png";
			Global.mCameraBmp = "/camera_66.png";
		}
		
	}
	
	public void setExitInfo(String info, int textsize, int color) {
		//设置选图界面提示语
		Global.myExitInfo = info;
		Global.myExitInfoSize = textsize;
		Global.myExitInfoColor = color;
	}
	
	public void setExitInfo(String info) {
		setExitInfo(info, 20, Color.BLACK);
	}
	
	public void setTakeAgainInfo(String strTakeAgain, int textsize, int color) {
		//设置图片模糊提示语言
		Global.mTakeInfo = strTakeAgain;
		Global.mTakeInfoSize = textsize;
		Global.mTakeInfoColor = color;
	}
	
	public void setTakeOkInfo(String strTakeOk, int textsize, int color) {
		//设置图片清晰时提示语言
		Global.mTakeOkInfo = strTakeOk;
		Global.mTakeOkInfoSize = textsize;
		Global.mTakeOkInfoColor = color;
	}
	
	/**
	 * 0 is off, 1 is on and anything else is auto. CameraManager applies the value when it opens
	 * the camera.
	 */
	public void setFlashMode(int flashmode) {
		//设置闪光灯选项
		if (flashmode == 0) // 关闭灯光
		{
			Global.mFlashMode = Parameters.FLASH_MODE_OFF;
			return;
		}
		
		if (flashmode == 1) // 开启灯光
		{
			Global.mFlashMode = Parameters.FLASH_MODE_ON;
			return;
		}
		
		Global.mFlashMode = Parameters.FLASH_MODE_AUTO;		
	}
	
	/**
	 * 0 is macro, 1 is fixed, 2 is infinity, and any other value is auto.
	 */
	public void setFocusMode(int focusmode) {
		// 0-微距 1-固定 2-无穷远 其他-自动
		//设置对焦模式
		if (focusmode == 0) // 小距离(适合近距离拍摄,如条码等)
		{
			Global.mFocusMode = Parameters.FOCUS_MODE_MACRO;
			return;
		}

		if (focusmode == 1) // 固定(无对焦)
		{
			Global.mFocusMode = Parameters.FOCUS_MODE_FIXED;
			return;
		}
		if (focusmode == 2) // 无穷远
		{
			Global.mFocusMode = Parameters.FOCUS_MODE_INFINITY;
			return;
		}
		
		Global.mFocusMode = Parameters.FOCUS_MODE_AUTO;
		
	}  ///< setFocusMode() end
	
	/**
	 * Accepts widths from 640 to 1600 inclusive and returns -1, leaving Global unchanged,
	 * otherwise. ratio_y is not checked. CameraManager takes the smallest picture width not below
	 * this and crops to ratio_x by ratio_y.
	 */
	public int Mini_camera_ratio(int ratio_x, int ratio_y) {
		//设置拍摄照片的分辨率
		if(ratio_x < 640 || ratio_x > 1600)
		{
			return -1;
		}
		Global.gRatioX = ratio_x;
		Global.gRatioY = ratio_y;
		return 1; 
	}
	
	/**
	 * Clamped to 0..3. Level 0 turns detection off; otherwise the stored level is one less.
	 * Example: 5 clamps to 3 and stores 2.
	 */
	public void setBlurDetectLevel(int level) {
		// 设置分析三级别 0-表示关闭 1-弱 2-中 3-强
		//图片模糊度分析等级
		if (level < 0) {
			level = 0;
		}
		
		if (level > 3) {
			level = 3;
		}
		
		if (level == 0) {
			Global.mBlurDetection = false;
		}
		else {
			Global.mBlurDetection = true;
			Global.mImageCheckingLevel = level - 1;
		}	
		
	}  ///< setBlurDetectLevel() end
	
	/**
	 * All three asset files chosen by setTerminalType must exist under DATA_FOLDER.
	 */
	private boolean isAllFileOk() {
		File file;
		
		file = new File(Global.DATA_FOLDER + Global.mCameraBmp);
		if (!file.exists()) {
			file = null;
			return false;
		}
		
		file = new File(Global.DATA_FOLDER + Global.mDefaultBmp);  //正常状态的图片
		if (!file.exists()) {
			file = null;
			return false;
		}
		
		file = new File(Global.DATA_FOLDER +Global.mPressedBmp);
		if (!file.exists()) {
			file = null;
			return false;
		}	
		
		file = null;
		
		return true;
	}  ///< isAllFileOk() end

	/**
	 * Returns -1 before init(), when an asset is missing, or when the path decode or the wait
	 * fails. Otherwise it blocks until m_photoReady is released. pic_buf and pic_buf_len are not
	 * read.
	 */
	public int Mini_camera_play( byte[] pic_path, byte[] pic_buf, int[] pic_buf_len) {
		//打开预览，进入拍照界面
		//参数1表示图片存储路径的字符串指针
		//参数2表示缓存图片的指针（此处输入空值）
		//参数3表示缓存图片的长度（此处输入0）
		//参数1格式如：/mnt/sdcard/IDCard/IDCard0000
		
		if( m_initok == 0 )
		{
			return -1;
		}
		Global.mIsTakingPhoto = false;
		
		if( !isAllFileOk() )
		{
			System.out.println(" Common: lost pic file... \r\n");
			return -1;
		}  ///< if( !isAllFileOk() ) end
		
		try{
			// With a null path, the earlier Global.myImageFile is kept.
			if(pic_path!=null){
				int edindex=-1;
				//查找最后一个'/'的位置
				for(int i=pic_path.length-1;i>=0;i--)
				{
					if(pic_path[i]=='/'){
						edindex = i;
						break;
					}
				}
				
				if(edindex!=-1){ //提取包含完整路径的文件名
					Global.myImageFile = new String(pic_path, "GBK");
					// Split at the character index: a GBK character takes two bytes.
					edindex = Global.myImageFile.lastIndexOf('/');
					Global.myImageDir = Global.myImageFile.substring(0, edindex);
					Global.myImageName = Global.myImageFile.substring(edindex + 1,
														Global.myImageFile.length());
					File file=new File(Global.myImageDir);
					if(!file.exists()){//目录不存在,则创建
						// mkdir() creates only the last directory level.
						file.mkdir();
					}			
				}
			}
			
			Intent intent = new Intent( m_context, BIDC.class );
	        m_context.startActivity( intent );    
	        // m_takeok is reset and leftover permits are drained, so only a signal from this run
	        // can wake the wait and report success.
	        m_takeok = 0;
	        resetPhotoReady();
	        m_photoReady.acquire();
	        
	    	if( m_takeok == 1 )
	    	{
	    		return 1;
	    	}
	    	else
	    	{
	    		return -1;
	    	}
		} catch(UnsupportedEncodingException e) {
			System.out.println("\r\n Common: get file path fail \r\n");
			return -1;
		} catch (InterruptedException e) {
			System.out.println("\r\n Common: Mini_camera_play failed... \r\n");
			return -1;
		}
		
	}  ///< Mini_camera_play() end
		
	
	private void resetPhotoReady()
	{
		try {
			// A zero timeout drains every available permit without blocking.
			while (m_photoReady.tryAcquire(0, TimeUnit.MILLISECONDS))
				;
		} catch (InterruptedException e) {
		}
	}  ///< resetPhotoReady() end
	
	private void resetOcrPermit()
	{
		try {
			while (m_ocrPermit.tryAcquire(0, TimeUnit.MILLISECONDS))
				;
		} catch (InterruptedException e) {
			
		}
	}  ///< resetOcrPermit() end
	
	/**
	 * Blocks until a permit is released elsewhere. It sends what=1 to m_handler after recognition
	 * whatever the result, and returns null on failure. If the wait is interrupted it returns null
	 * with no message.
	 */
	private Bizcard startOcr()
	{
		try
		{
			m_ocrPermit.acquire();
		}
		catch(InterruptedException e)
		{
			System.out.println(" Common: acquire ocr permit failed...");
			return null;
		}
		Bizcard bizcard = new Bizcard();
		// Null when reading fails, and passed on unchanged to recognize().
		byte[] imgBuffer = getBytesFromFile( new File( m_filePath) );
		
		int ret = OcrAdapter.recognize(imgBuffer, OcrAdapter.OCR_LAN_CHINESE, 1, bizcard, m_filePath);
		
		Message message = new Message();
        message.what = 1;
        m_handler.sendMessage(message);
        System.out.println(" Common: recognize res=" + ret);
        if( ret != OcrAdapter.RECOG_OK )
        {
        	return null;
        }
		return bizcard;
	}  ///< startOcr() end
	
	/**
	 * Reads the whole file into one array. Any exception, including files larger than
	 * Integer.MAX_VALUE or a short read, yields null.
	 */
	private byte[] getBytesFromFile( File file )
	{
		byte[] bytes = null;
	    try
	    {
	        InputStream is = new FileInputStream( file );
	        long length = file.length();
	        if( length > Integer.MAX_VALUE )
	        {    //文件大于2G
	             throw new IOException( "File is to large "+file.getName() );
	        }
	        bytes = new byte[ (int)length ]; //创建一个byte缓冲器读取文件。
	
	        int offset = 0;
	        int numRead = 0;
	        // Stops when the buffer is full or read() reports end of stream with -1.
	        while ( offset < bytes.length
	               && ( numRead = is.read( bytes, offset, bytes.length-offset ) ) >= 0 )
	        {
	            offset += numRead;
	        }
		
	        if( offset < bytes.length )
	        {
		        throw new IOException( "Could not completely read file "+file.getName() );
	        }   ///< if end
		
	        is.close();
	    }
	    catch( Exception e )
	    {	
	    	return null;
	    }  ///< catch() end
	    
	    return bytes;
	}  ///< getBytesFromFile() end

	/**
	 * The path defaults to Global.myImageFile, and pic_path overrides it. Returns -1 only when the
	 * file is missing; otherwise it returns 1 even when recognition fails, then setting the length
	 * to 0 and char_str[0] to 0. char_str must hold the full GBK result.
	 */
	public int Mini_pic_ana( byte[] pic_path, byte[] pic_buf, int pic_buf_len, byte[] char_str, int[] char_str_len ) {
		//图片分析，此处需要将结果转化为字符串类型返回
		//参数1表示图片存储路径的字符串指针
		//参数2表示缓存图片的指针（此处可输入空值）
		//参数3表示缓存图片的长度（此处输入0）
		//参数4用于存储分析结果（GBK编码）
		//参数5的第0项返回结果字符串的长度

		m_filePath = Global.myImageFile;
		if(pic_path!=null){
			try {
				m_filePath = new String(pic_path, "GBK");
			} catch (UnsupportedEncodingException e) {
				System.out.println( "\r\n Common: get file path fail \r\n" );
			}  ///< catch() end
		}
		
		System.out.println( m_filePath );
		File file = new File( m_filePath );
        if( !file.exists() )
        {
            System.out.println( "Common: file not exist..." );
            return -1;
        }   ///< if( !file.exists() ) end
		
		try
		{
			String result = "";
		
			Intent intent = new Intent( m_context, ARecognise.class );
	        m_context.startActivity( intent );
	        
	        resetOcrPermit();
	        Bizcard bizcard = startOcr();
	        
	        if( bizcard != null )
	        {
	        	result = "姓名:" + bizcard.getBIDC_NAME() + "\n"
	        		   + "身份证号:" + bizcard.getBIDC_CARDNO() + "\n"
				       + "性别:" + bizcard.getBIDC_SEX() + "\n"
				       + "民族:" + bizcard.getBIDC_FOLK() + "\n"
				       + "出生:" + bizcard.getBIDC_BIRTHDAY() + "\n"
				       + "住址:" + bizcard.getBIDC_ADDRESS() + "\n"	
				       + "签发机关:" + bizcard.getBIDC_ISSUE_AUTHORITY() + "\n"
				       + "有效期:" + bizcard.getBIDC_VALID_PERIOD() + "\n";
	        	System.out.println( result );
	        	// In GBK each Chinese label character takes two bytes, so the byte length exceeds
	        	// the string length.
	        	byte[] resbuf = result.getBytes( "GBK" );
				char_str_len[0] = resbuf.length;
				for( int i=0; i<resbuf.length; ++i )
				{
					char_str[i] = resbuf[i];
				}  ///< for end
				
				resbuf = null;
				
				return 1;
	        }  ///< if( bizcard != null) end
	        
	        char_str_len[0] = 0;
	        char_str[0] = 0;
	        
		}
		catch( UnsupportedEncodingException e )
		{
			System.out.println( "\r\n Common: convert string fail... \r\n" );
		}  ///< catch() end 
		
		return 1;
	}  ///< Mini_pic_ana() end	
	
	/**
	 * Returns eight labelled fields, with the card number sixth rather than second as in the other
	 * overload. Returns null when the file is missing or recognition fails.
	 */
	public String[] Mini_pic_ana(byte[] pic_path, byte[] pic_buf, int pic_buf_len) {
		//图片分析，此处需要将结果转化为字符串类型返回
		//参数1表示图片存储路径的字符串指针
		//参数2表示缓存图片的指针（此处可输入空值）
		//参数3表示缓存图片的长度（此处输入0）
		//返回字符串数组，长度固定为8；
		m_filePath = Global.myImageFile;
		if(pic_path!=null){
			try {
				m_filePath = new String(pic_path, "GBK");
			} catch (UnsupportedEncodingException e) {
				System.out.println( "\r\n Common: get file path fail \r\n" );
			}  ///< catch() end
		}
		
		System.out.println( m_filePath );
		File file = new File( m_filePath );
		
        if( !file.exists() )
        {
            System.out.println( "Common: file not exist..." );
            return null;
        }   ///< if( !file.exists() ) end
		
        Intent intent = new Intent( m_context, ARecognise.class );
        m_context.startActivity( intent );
        
        resetOcrPermit();
        Bizcard bizcard = startOcr();
        
        if( bizcard != null )
        {
        	//顺序为：姓名、性别、民族、出生、住址、身份证号、签发机关、有效期
        	String result[]=new String[8];
        	result[0] = "姓名:" + bizcard.getBIDC_NAME();
        	result[1] = "性别:" + bizcard.getBIDC_SEX();
        	result[2] = "民族:" + bizcard.getBIDC_FOLK();
        	result[3] = "出生:" + bizcard.getBIDC_BIRTHDAY();
        	result[4] = "住址:" + bizcard.getBIDC_ADDRESS();
        	result[5] = "身份证号:" + bizcard.getBIDC_CARDNO();
        	result[6] = "签发机关:" + bizcard.getBIDC_ISSUE_AUTHORITY();
        	result[7] = "有效期:" + bizcard.getBIDC_VALID_PERIOD();
        	
        	for(int i=0;i<result.length;i++)
        	{
        		System.out.println(result[i]);
        	}
			return result;
        }
		
        return null;
	}  ///< Mini_pic_ana() end

	/**
	 * Ignores its argument and always returns true.
	 */
	public boolean logout(String strlog) {
		return true;	
	}
	
	public boolean logoutbyte(byte[] strbytes, int bytes_len) {
		return true;	
	}
	
}  ///< Common class end

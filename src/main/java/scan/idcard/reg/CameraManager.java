/*
 * Owns one shared Android camera. It opens the camera onto a preview surface, picks preview and
 * picture sizes, and on request takes a JPEG that is cropped, written to the configured image file
 * and, when narrow, also saved as an upscaled copy. Callers use init() once, then get(),
 * openDriver(), startPreview() and requestBcrFocused(). The autofocus callback calls capture(),
 * which takes the picture, and the JPEG callback releases the camera and reports to the stored
 * handler. Sizes, modes and paths are read from and written to Global. Sensor events are compared
 * reading to reading only while takingPicture is true.
 */
package scan.idcard.reg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single shared camera controller; it also receives sensor events and flags a shake while
 * takingPicture is true.
 */
final class CameraManager implements SensorEventListener
{
	/**
	 * Null until init() runs, so get() returns null before that.
	 */
	private static CameraManager mCameraManager;  ///< 单例模式
	private final Context mContext;               ///< 上下文
	private Camera mCamera;				          ///< 打开的相机
	private boolean mPreviewing;   	              ///< 是否正在预览
	/**
	 * Filled lazily on the first openDriver() and never reset, so later rotations keep the first
	 * value.
	 */
	private Point mScreenPixels; 
	private Camera.Parameters mParameters;
	/**
	 * Set by requestBcrFocused() and cleared by stopPreview(). The JPEG callback does nothing
	 * while it is null, so stopping preview before the picture arrives drops the result.
	 */
	private Handler mBcrFocusHandler;
	public boolean mCameraFinish;
	
	/**
	 * Previous sensor reading per axis. All three at zero means there is no earlier reading yet.
	 */
	private float x=0,y=0,z=0;
	/**
	 * Per-axis change above which a reading counts as shake.
	 */
	private static float DIF=0.5F;
	private boolean takingPicture = false;
	private boolean isShake = false;
	
	/**
	 * Only the first call creates the instance and keeps its context; later calls are ignored.
	 */
	public static void init( Context context )
	{
		if( mCameraManager == null )
		{
			mCameraManager = new CameraManager( context );
		}
	}  ///< init() end

	public static CameraManager get()
	{
		return mCameraManager;
	}  ///< get() end 
	
	private Point getScreenPixels()
	{
		if( mScreenPixels == null )
		{
			// 获取屏幕的分辨率
			WindowManager win = ( WindowManager )mContext.getSystemService( Context.WINDOW_SERVICE );
			Display display = win.getDefaultDisplay(); 
			mScreenPixels = new Point( display.getWidth(), display.getHeight() );
		}

		return mScreenPixels;
	}  ///< getScreenPixels() end
	
	/**
	 * Private so that instances come only from init().
	 */
	private CameraManager( Context context )
	{
		mContext = context;
		mCamera = null;
		mPreviewing = false;
	}  ///< CameraManager() end

	/**
	 * Does nothing if a camera is already open; if Camera.open() gives null it returns with no
	 * camera and no parameters set. A failure to attach the preview surface is thrown on.
	 */
	public void openDriver( SurfaceHolder holder )
	{
		// Repeated calls while a camera is open are no-ops.
		if( mCamera == null )
		{
			mCamera = Camera.open();			
			if( mCamera == null )
			{
				return;
			}
			
			try 
			{
				mCamera.setPreviewDisplay( holder );
			} 
			catch( IOException ioe) {
				throw new RuntimeException( ioe );
			}
			
			// Must run before setCameraParameters(), which reads mScreenPixels.
			getScreenPixels();
			setCameraParameters();
		} ///< if end
	} ///< openDriver() end
	
	public void closeDriver()
	{
		if( mCamera != null )
		{
			mCamera.release();
			mCamera = null;
			mPreviewing = false;
		}
	}  ///< closeDriver() end
	
	private void setCameraParameters()
	{
		mParameters = mCamera.getParameters();
		System.out.println(" CM: setting params...");
		
		// 设置预览分辨率
		List<Camera.Size> previewsize = mParameters.getSupportedPreviewSizes();
		if( previewsize != null )
		{
			List<Integer> width = new ArrayList<Integer>();				
			int screen_width,size,preview_width,index;
			
			// The longer screen side is compared against preview widths, whatever the orientation.
			screen_width = Math.max(mScreenPixels.x, mScreenPixels.y);			
			size = previewsize.size();
			
			System.out.printf("\r\n CM: preview count=%d, size= ", size);
			for( int i=0; i<size; i++ )
			{				
				width.add( previewsize.get( i ).width );
				System.out.printf("%d ", previewsize.get( i ).width);
			}  // for end
			System.out.println();
				
			// The list must be sorted because binarySearch needs sorted input.
			Collections.sort( width );			
			
			// 取不大于屏幕宽度的最大预览宽度
			index = Collections.binarySearch( width, screen_width );		
			// A miss returns -(insertion point)-1, so -index-2 is the largest width below the
			// screen. Example: widths 640,800,1280 and screen 1024 give -3, then 1, so 800. If
			// every width is larger the index becomes -1 and the driver's default preview size is
			// kept.
			if( index < 0 )
			{
				index = -index - 2;
			}
			
			if( index > -1 )
			{					
				preview_width = width.get( index );
				// The first size with the chosen width, in driver order, supplies the height.
				for( int i=0; i<size; i++ )
				{
					if( previewsize.get( i ).width == preview_width )
					{
						mParameters.setPreviewSize( previewsize.get( i ).width, previewsize.get( i ).height );
						break;
					}  // if end
				}  // for end
			}  // if end
		}  // if end	
		
		// 设置拍照尺寸
		List<Camera.Size> picturesize = mParameters.getSupportedPictureSizes();
		if( picturesize != null )
		{
			List<Integer> pic_width = new ArrayList<Integer>();				
			int pic_size,picture_width;
			
			pic_size = picturesize.size();
			
			System.out.printf("\r\n CM: picture count=%d, size= ", pic_size);
			for( int i=0; i<pic_size; i++ )
			{				
				pic_width.add( picturesize.get( i ).width );	
			}  // for end
			System.out.println();
				
			Collections.sort( pic_width );			
			
			// 取不小于设定宽度的最小拍照宽度
			int pic_index = Collections.binarySearch( pic_width, Global.gRatioX );
			// -pic_index-1 is the insertion point, the smallest width not below gRatioX. Example:
			// widths 1024,1600,2048 and gRatioX 1280 give -2, then 1, so 1600.
			// If all widths are smaller, the point equals size() and is clamped to the largest.
			if( pic_index < 0 )
			{
				pic_index = -pic_index - 1;
			}
			
			if( pic_index > -1 )
			{
				if( pic_index >= pic_width.size() )
				{
					pic_index = pic_width.size() - 1;
				}
				
				picture_width = pic_width.get( pic_index );
				// As for preview, the first matching width in driver order supplies the height.
				for( int i=0; i<pic_size; i++ )
				{
					if( picturesize.get( i ).width == picture_width )
					{
						
						mParameters.setPictureSize( picturesize.get( i ).width, picturesize.get(i).height );
						
						break;
					}  // if end
				}  // for end
			}  // if end
		}  // if end	
		
		// 设置闪光、对焦模式		
		mParameters.setFlashMode(Global.mFlashMode);
		mParameters.setFocusMode(Global.mFocusMode);
		
		mCamera.setParameters( mParameters );
		
		System.out.println(" CM: set params ok...");
	}  ///< setCameraParameters() end 
	
	public void startPreview()
	{
		if( mCamera != null && !mPreviewing )
		{
			mCamera.startPreview();
			mPreviewing = true;
		}
	}  ///< startPreview() end
	
	public void stopPreview()
	{
		if( mCamera != null && mPreviewing )
		{
        	// The preview callback is cleared before stopping so no frame is delivered after this.
        	mCamera.setPreviewCallback(null);
        	mCamera.stopPreview();
			mBcrFocusHandler = null;
			mPreviewing = false;
		}
	}  ///< stopPreview() end
	
	/**
	 * The message argument is not read. The result arrives later as a Message with what=2 from the
	 * JPEG callback.
	 */
	public void requestBcrFocused( Handler handler, int message )
	{
		if( mCamera != null && mPreviewing )
		{
			mBcrFocusHandler = handler;
			mCamera.autoFocus( mBcrFocusCallback );
		}
	}  ///< requestBcrFocused() end
		
	/**
	 * Captures whether or not focus succeeded.
	 */
	private final Camera.AutoFocusCallback mBcrFocusCallback=new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			capture(true);
		}			
	};
	
	// ///////////////////////////////////////////////////////////////////////////
	public boolean mRecordLocation; // 是否记录地理位置
	/**
	 * mPreviewing is cleared because takePicture stops the preview. captureOnly is not read.
	 */
	private void capture(boolean captureOnly) {
		mPreviewing=false;
		Location loc=mRecordLocation?getCurrentLocation():null;
		// Parameters are read back from the camera, so sizes and modes set earlier are kept and
		// only JPEG quality and GPS keys change.
		mParameters=mCamera.getParameters();
		{
			// Set JPEG quality
			mParameters.setJpegQuality(95);
		}
		setParameters(loc,mParameters);
		mCamera.setParameters(mParameters);
		// The shutter and raw callbacks are empty, and all work happens in the JPEG callback.
		mCamera.takePicture(new ShutterCallback(), new RawPictureCallback(),
				new JpegBcrPictureCallback(loc));
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// //GPS相关
	private Location getCurrentLocation() {
		// go in best to worst order
		for (int i = 0; i < mLocationListeners.length; i++) {
			Location l = mLocationListeners[i].current();
			if (l != null)
				return l;
		}
		return null;
	}
	
	LocationListener[] mLocationListeners = new LocationListener[] {
			new LocationListener(LocationManager.GPS_PROVIDER),
			new LocationListener(LocationManager.NETWORK_PROVIDER) };
	private final class ShutterCallback implements
	android.hardware.Camera.ShutterCallback {
		public void onShutter() {
		}
	}  ///< ShutterCallback() end
	
	private final class RawPictureCallback implements Camera.PictureCallback 
	{
		public void onPictureTaken(byte[] rawData, Camera camera) 
		{
		}  ///< onPictureTaken() end
	}  ///< RawPictureCallback() end

	/**
	 * The location argument is ignored.
	 */
	private final class JpegBcrPictureCallback implements Camera.PictureCallback 
	{
		public JpegBcrPictureCallback(Location loc) 
		{
		}  ///< JpegBcrPictureCallback() end
		
		public void onPictureTaken( final byte[] jpegData, final Camera camera ) 
		{
			if( mBcrFocusHandler != null && jpegData != null  ) 
			{
				
				// The camera is released before the image is processed, so another shot needs
				// openDriver() again.
				closeDriver();
			    final File myPics = new File(Global.myImageFile);
				if (myPics.exists()) 
				{
					myPics.delete();
				}
				Global.mIsTakingPhoto = false; 

				try
				{
					
					if( Global.mProcBmp != null )
					{
						Global.mProcBmp.recycle();
						Global.mProcBmp = null;
					}
					
					// Crops the top-left gRatioX by gRatioY region. decodeByteArray returns null
					// for undecodable data, which ends in the NullPointerException handler.
					Global.mProcBmp = Bitmap.createBitmap(BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length),
							0, 0, Global.gRatioX, Global.gRatioY);										
					
					// Opened once the picture is decoded, so a failed decode leaves no stream open.
					FileOutputStream outStream=new FileOutputStream( Global.myImageFile );
					{
						Global.mProcBmp.compress(Bitmap.CompressFormat.JPEG,
								Global.gCompress, outStream);
					} 
					outStream.flush();
					outStream.close();
					System.out.println(" CM: write jpeg file ok...");					
					// Runs in the background. When gRatioX is under 1600 it writes a copy scaled
					// to 1600 wide to IMAGE_FOLDER/myImageName. Example: gRatioX 1280 gives factor
					// 1.25.
					new Thread() {
						public void run() {
	            	    	if(Global.gRatioX < 1600)
	            	    	{
	            	    		zoom(Global.mProcBmp, Global.IMAGE_FOLDER+"/"+Global.myImageName, 1600/(float)Global.gRatioX);
	            	        }
	            	    	Global.mIsTakingPhoto = false;
						}
					}.start();					
				}  ///< try 
				catch( FileNotFoundException fe ) 
				{
					Global.mIsTakingPhoto = false;
					System.out.println(" CM: file not found...");
				} 
				catch( IOException ie )
				{
					Global.mIsTakingPhoto = false;
					System.out.println(" CM: write jpeg file fail...");
				}
				
				catch( NullPointerException npe )
				{
					Global.mIsTakingPhoto = false;
					System.out.println(" CM: decode byte array fail...");
				}  ///< catch end
				// Sent on success and on every caught failure, so the message alone does not tell
				// whether the file was written.
				Message message = new Message();
                message.what = 2;
                mBcrFocusHandler.sendMessage(message);

				System.out.println(" CM: done...");
			}  ///< if end
		} ///< onPictureTaken() end		
	}  ///< JpegBcrPictureCallback() end
	
	/**
	 * Scales bmp by f in both directions and saves it as JPEG at quality 50. Returns 1 on success
	 * and -1 on file errors. The source bitmap is not recycled here.
	 */
	private int zoom(Bitmap bmp,String pathName, float f)
	{
		 int bitmapWidth = bmp.getWidth();
	     int bitmapHeight = bmp.getHeight();
	     Matrix matrix = new Matrix();
	     matrix.postScale(f,f);
	     try
	     {	    //保存图片
	    	 Bitmap resizeBmp = Bitmap.createBitmap(bmp,0,0,bitmapWidth,bitmapHeight,matrix,true);

	    	 FileOutputStream outStream=new FileOutputStream(pathName); 
	    	 resizeBmp.compress(Bitmap.CompressFormat.JPEG,50, outStream);
	    	 outStream.flush();
	    	 outStream.close();
	    	 resizeBmp.recycle();
	    	 resizeBmp = null;
	    	 System.out.println(" CM: resize jpeg file ok...");
	    	 return 1;
		}
	    catch( FileNotFoundException fe ) 
	    {
			System.out.println(" CM: FileNotFoundException...");
		} 
		catch( IOException ie )
		{
		    System.out.println(" CM: IOException...");
		}

	    return -1;
	}

/**
 * Keeps the last fix for one provider. current() returns it only while mValid is true.
 */
private class LocationListener implements android.location.LocationListener {
		Location mLastLocation;
		boolean mValid = false;
		String mProvider;
		public LocationListener(String provider) {
			mProvider = provider;
			mLastLocation = new Location(mProvider);
		}
		public void onLocationChanged(Location newLocation) {
			// A fix at exactly (0,0) is dropped and leaves validity unchanged.
			if (newLocation.getLatitude() == 0.0
					&& newLocation.getLongitude() == 0.0) {
				// Hack to filter out 0.0,0.0 locations
				return;
			}
			if (mRecordLocation) {
				if (LocationManager.GPS_PROVIDER.equals(mProvider)) {
					mGpsIndicator.setVisibility(View.VISIBLE);
				}
			}
			// Copies into the existing Location object, so earlier references returned by
			// current() see the update.
			mLastLocation.set(newLocation);
			mValid = true;
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
			mValid = false;
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE change state. AVAILABLE makes the
			// listener valid again only once a new fix arrives.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mValid = false;
				if (mRecordLocation) {
					if (LocationManager.GPS_PROVIDER.equals(provider)) {
						mGpsIndicator.setVisibility(View.INVISIBLE);
					}
				}
				break;
			}
		}
		public Location current() {
			return mValid ? mLastLocation : null;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private ImageView mGpsIndicator;

	/**
	 * Resets rotation and removes any earlier GPS keys first, so a previous shot's position never
	 * carries over to one taken without a location.
	 */
	private void setParameters(Location loc, Camera.Parameters parameters) {
		parameters.set("rotation", 0);
		parameters.remove("gps-latitude");
		parameters.remove("gps-longitude");
		parameters.remove("gps-altitude");
		parameters.remove("gps-timestamp");
		if (loc != null) {
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			// A position of exactly (0,0) is treated as no position, and no GPS keys are set.
			boolean hasLatLon = (lat != 0.0d) || (lon != 0.0d);
			if (hasLatLon) {
				String latString = String.valueOf(lat);
				String lonString = String.valueOf(lon);
				parameters.set("gps-latitude", latString);
				parameters.set("gps-longitude", lonString);
				if (loc.hasAltitude()) {
					parameters.set("gps-altitude",
							String.valueOf(loc.getAltitude()));
				} else {
					// for NETWORK_PROVIDER location provider, we may have
					// no altitude information, but the driver needs it, so
					// we fake one.
					parameters.set("gps-altitude", "0");
				}
				if (loc.getTime() != 0) {
					// Location.getTime() is UTC in milliseconds.
					// gps-timestamp is UTC in seconds.
					long utcTimeSeconds = loc.getTime() / 1000L;
					parameters.set("gps-timestamp",
							String.valueOf(utcTimeSeconds));
				}
			} else {
				loc = null;
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(takingPicture){
			//------------------振动逻辑判断---------------------------------
			if(x != 0 || y != 0 || z!=0){
				// Each axis now holds previous minus current. Example: previous x 0.2 and new 0.9
				// give -0.7; 0.7 > 0.5, so shake is flagged.
				x -= event.values[0];
				y -= event.values[1];
				z -= event.values[2];
				//任一轴的差值大于阈值时,判定为抖动
				if((x>0?x:-x)>DIF||(y>0?y:-y)>DIF||(z>0?z:-z)>DIF){
					isShake = true;
				}
			}
			// The raw reading is stored for the next comparison.
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
		}
	}  ///< onSensorChanged() end
	
}  ///< CameraManager class end

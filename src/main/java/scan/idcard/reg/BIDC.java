/*
 * Runs the camera capture screen: a full-screen preview with an overlay, a shutter button and an
 * exit button on the right, and a tip line at the bottom. The camera opens once a landscape
 * surface exists, either directly from onResume or from surfaceChanged, and onPause closes the
 * driver. A shutter tap or the Enter, focus, camera or center key asks CameraManager to focus with
 * myHandler and code 2, and code 2 opens AResult. Back, the exit button or a camera failure stops
 * the camera and reports 0 through Common.m_takeok and a release on Common.m_photoReady.
 */
package scan.idcard.reg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BIDC extends Activity implements SurfaceHolder.Callback, ShutterButton.OnShutterButtonListener{
    		
	/**
	 * True between a landscape surfaceChanged and surfaceDestroyed. onResume reads it to choose
	 * between opening the camera at once and waiting for the callback.
	 */
	private boolean mHasSurface = false;
	
	private SurfaceView mSurfaceView;  			// 相机接收绘图surface
	private SurfaceHolder mSurfaceHolder = null;
	private ScreenSetting mScreenSetting;
	private DisplayMetrics mDisplayMetrics;
	
	private ShutterButton mShutterButton; 		// 快门Button
	private TextView mExitButton;
	
	protected TextView mCapTipTV = null;
	
	// final define common value
	protected final int DIALOG_PROGRESS_SINGLE = 1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Window window = getWindow();  
	    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    				WindowManager.LayoutParams.FLAG_FULLSCREEN );
	    
	    mDisplayMetrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay()  
                .getMetrics(mDisplayMetrics);  
	    
	    // The image folders are made before the camera is set up. mkdirs is tried only when a
	    // folder is absent, and its result is not checked.
	    makeImageDir();

	    //initialize camera manager, before access camera
		CameraManager.init(this);
		     
	    //set content view
	    RelativeLayout camera =new RelativeLayout(this);
	    
	    //set surfaceview
	    mSurfaceView = new SurfaceView(this);
	    RelativeLayout.LayoutParams mSurfaceViewLayoutParams = 
	       	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mSurfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    mSurfaceView.setLayoutParams(mSurfaceViewLayoutParams);
	    camera.addView(mSurfaceView);
	    Common.getInstance().logout("\r\n BIDC: add surfaceview ok...\r\n");
	    
	    //set screen settings
	    mScreenSetting = new ScreenSetting(this);
	    RelativeLayout.LayoutParams mScreenSettingLayoutParams = 
	       	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mScreenSetting.setLayoutParams(mScreenSettingLayoutParams);
	    // The ScreenSetting overlay is added after the SurfaceView, so it is drawn above the
	    // preview.
	    camera.addView(mScreenSetting);
	    Common.getInstance().logout("\r\n BIDC: add screen settings ok...\r\n");
	    
	    //set button layout
	    LinearLayout mShutterButtonLL = new LinearLayout(this);
	    LinearLayout.LayoutParams mShutterButtonLLLayoutParams = 
	    	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mShutterButtonLL.setLayoutParams(mShutterButtonLLLayoutParams);
	    mShutterButtonLL.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	    mShutterButtonLL.setOrientation(LinearLayout.VERTICAL);
	    Common.getInstance().logout("\r\n BIDC: set button layout ok...\r\n");
	    
	    //set my button to take photo
	    mShutterButton = new ShutterButton(this);
	    RelativeLayout.LayoutParams params1 = 
	       	new RelativeLayout.LayoutParams(Global.mMyButtonSize, Global.mMyButtonSize);
	    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		//set my button background image
		try {
			// The default background is set first. The camera icon is then set as the button's
			// image only when the Global.mCameraBmp file exists; otherwise the button keeps just
			// the background.
			setButtonState(mShutterButton, false);
			File file = new File(Global.DATA_FOLDER + Global.mCameraBmp);
			if(file.exists()){
				InputStream mDrawableIS = new FileInputStream(file);
			    mShutterButton.setImageDrawable(new BitmapDrawable(mDrawableIS));
			    mDrawableIS.close();
				mDrawableIS = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mShutterButton.setFocusable(true);
		mShutterButton.setClickable(true);
	    mShutterButton.setLayoutParams(params1);
	    mShutterButton.setOnShutterButtonListener(this);
	    mShutterButtonLL.addView(mShutterButton);
	    
	    //set exit button
	    setExitButton();
	    // The exit button goes below the shutter in the vertical column, which is centred on the
	    // right edge.
	    mShutterButtonLL.addView(mExitButton);
	    
	    camera.addView(mShutterButtonLL);
	    
	    // add the information string 
	    setTipInfo();
	    // The tip text is added last, so it is drawn above every other child.
	    camera.addView(mCapTipTV);
	    
		setContentView(camera);
	}
	
	/**
	 * This button shows text rather than an image and leaves the screen without taking a photo. It
	 * is disabled on its first tap, so exit runs only once from this button.
	 */
	private void setExitButton(){
		mExitButton = new TextView(BIDC.this);
	    RelativeLayout.LayoutParams params = 
	       	new RelativeLayout.LayoutParams(Global.mMyButtonSize, Global.mMyButtonSize);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	    mExitButton.setLayoutParams(params);
	    setButtonState(mExitButton, false);
	    mExitButton.setTextSize(Global.myExitInfoSize);
	    mExitButton.setTextColor(Global.myExitInfoColor);
	    mExitButton.setText(Global.myExitInfo);
	    mExitButton.setGravity(Gravity.CENTER);
	    mExitButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				setButtonState(mExitButton, true);
				mExitButton.setEnabled(false);
				exit();
			}});
	}
	
	/**
	 * Loads the image the same way as in AResult, but guarded by exists. A missing file leaves the
	 * view's background unchanged without an exception, while a read error is printed.
	 */
	private void setButtonState(View view, boolean pressed){
		try{
			//set button background image, using memory stream
			String imagePath = Global.DATA_FOLDER + (pressed ? Global.mPressedBmp : Global.mDefaultBmp);
			File file = new File(imagePath);
			if(file.exists()){
				InputStream mDrawableIS = new FileInputStream(file);
				BitmapDrawable imgDrawable = new BitmapDrawable(mDrawableIS);
				view.setBackgroundDrawable(imgDrawable);
				mDrawableIS.close();
				mDrawableIS = null;
				imgDrawable = null;
			}
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setTipInfo(){
		//set tip information
	    mCapTipTV = new TextView(this);
	    RelativeLayout.LayoutParams params = 
		   	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		// The margin is in pixels, keeping the tip 28 px above the bottom edge.
		params.bottomMargin = 28;
	    mCapTipTV.setLayoutParams(params); 
	    mCapTipTV.setTextSize(Global.myTipInfoSize);
	    mCapTipTV.setTextColor(Global.myTipInfoColor);
	    mCapTipTV.setText(Global.myTipInfo);
	}
	
	/**
	 * The camera is stopped and closed before finish. m_takeok is set to 0 before the release, so
	 * the value is in place when the release happens.
	 */
	private void exit(){
		PrepareDestroy();
	    finish();
		Common.m_takeok = 0;
		Common.m_photoReady.release();
	}
	
	@Override
	 protected void onResume(){
		super.onResume();
		
		if(mSurfaceView == null)
		{
			mSurfaceView = new SurfaceView(this);
		    RelativeLayout.LayoutParams mSurfaceViewLayoutParams = 
		       	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		    mSurfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    mSurfaceView.setLayoutParams(mSurfaceViewLayoutParams);
		}
		mSurfaceHolder = mSurfaceView.getHolder();
		
		// When the surface is already known, the camera is reopened here, since onPause closed it.
		// Otherwise the callback is registered, and surfaceChanged opens the camera once the
		// surface is landscape.
		if(mHasSurface){
			//load it
			initCamera(mSurfaceHolder);
		} else {
			// need to create a view before you can preview the screen
			mSurfaceHolder.addCallback(this);
			// Push buffers are the surface type that camera preview required on older Android
			// releases; newer releases set it automatically.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closing the driver here releases the camera whenever the screen leaves the foreground,
		// and onResume opens it again.
		CameraManager.get().closeDriver();
	}
	
	private void makeImageDir() {
	    File f = new File(Global.myImageDir);
	    if (!f.exists()) {
	            f.mkdirs();
	    }
	    
	    f = new File(Global.IMAGE_FOLDER);
	    if (!f.exists()) {
	            f.mkdirs();
	    }
	    f = null;
	}
	
	/**
	 * Any exception from opening the driver or starting the preview shows a short toast and leaves
	 * through exit. A camera failure therefore reports 0, the same as Back.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
		  CameraManager.get().openDriver(surfaceHolder);
		  CameraManager.get().startPreview();
		} catch (Exception ex) {
			Toast.makeText(this, "相机未正常开启，请重启手机后重试！", Toast.LENGTH_SHORT).show();
			exit();
		}
	}
	
	// begin SurfaceHolder.Callback //////////////////////////////////////////////
	
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	} 

	/**
	 * Only landscape sizes open the camera. For example, 1280x720 opens it, while 720x1280 is
	 * skipped until a later change arrives with width greater than height.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (width > height) { // landscape
			mHasSurface = true;
			initCamera(holder);
		}
	}
	// end SurfaceHolder.Callback //////////////////////////////////////////////

	private void PrepareDestroy() {
	    // Called only from exit. The preview is stopped before the driver is closed, the reverse
	    // of initCamera, which opens the driver before starting the preview.
	    causeGc();
	    CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}
	
	// requests a garbage collection and waits briefly
	private void causeGc() {
	   try {
	      System.gc();
	      // Blocks the calling thread for 100 ms after the collection request. An interrupt is
	      // logged and ends the wait early.
	      Thread.sleep(100);
	   } catch (InterruptedException e){
	      Log.e("InterruptedException", e.getMessage());
	   }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){	
			// Back leaves through exit, so it reports 0 instead of using the default finish.
			case KeyEvent.KEYCODE_BACK:
				exit();
				return true;
            case KeyEvent.KEYCODE_FOCUS:  
                // Only the first event of a held focus key sends a request, and the shutter is
                // drawn pressed. This path neither checks nor sets mIsTakingPhoto.
                if (event.getRepeatCount() == 0) {  
                	setButtonState(mShutterButton, true);
                	CameraManager.get().requestBcrFocused(myHandler, 2);
                }  
                return true; 
            case KeyEvent.KEYCODE_DPAD_CENTER:  
                // Unlike the focus and camera keys, every center event, repeats included, sends a
                // request.
                CameraManager.get().requestBcrFocused(myHandler, 2);
                return true; 
            case KeyEvent.KEYCODE_CAMERA:  
                if (event.getRepeatCount() == 0) { 
                	CameraManager.get().requestBcrFocused(myHandler, 2);
                }  
                return true; 
			case KeyEvent.KEYCODE_ENTER:
                // Enter uses the same guard as the shutter. The first press sets mIsTakingPhoto
                // and disables the button, so later presses do nothing while that flag stays set.
                if(!Global.mIsTakingPhoto){
                	mShutterButton.setEnabled(false);
                	Global.mIsTakingPhoto = true;
                    CameraManager.get().requestBcrFocused(myHandler, 2);
                }  
				return true;
			default:
				return super.onKeyDown(keyCode, event); 
		}
	}

	@Override
	public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
		
	}

	@Override
	public void onShutterButtonClick(ShutterButton button) {
		// The flag lives in Global rather than in this screen, so a true value left there by an
		// earlier capture also blocks taps here.
		if(!Global.mIsTakingPhoto){
			setButtonState(mShutterButton, true);
			mShutterButton.setEnabled(false);
        	Global.mIsTakingPhoto = true;
        	CameraManager.get().requestBcrFocused(myHandler, 2);
        }
	}
	
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 2 matches the value passed to every requestBcrFocused call above. The result
			// screen is started before this one finishes.
			case 2:
				Intent intent = new Intent(BIDC.this, AResult.class);
				BIDC.this.startActivity(intent);
				BIDC.this.finish();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println(" BIDC: onDestroy()");
	}
}

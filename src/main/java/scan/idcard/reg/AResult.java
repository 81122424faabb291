/*
 * Shows the processed image held in Global.mProcBmp full screen, with two text buttons stacked on
 * the right, and reports the user's choice back through Common. Take-again starts BIDC and
 * finishes without reporting anything. The OK button reports 1 and Back reports 0, each through
 * exit, which stores the value in Common.m_takeok and then calls release on Common.m_photoReady.
 * Button backgrounds are read from files under Global.DATA_FOLDER and swapped to the pressed image
 * when a button is tapped.
 */
package scan.idcard.reg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AResult extends Activity {
	private TextView mTakeAgain;
	private TextView mTakeOk;
	private ImageView mPic;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//set content view
	    RelativeLayout result =new RelativeLayout(this);
	       
	    // This empty view fills the screen under the image. The ImageView added next is drawn
	    // above it, because later children of a RelativeLayout are drawn on top.
	    SurfaceView mSurfaceView = new SurfaceView(this);
	    RelativeLayout.LayoutParams mSurfaceViewLayoutParams = 
	       	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mSurfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    mSurfaceView.setLayoutParams(mSurfaceViewLayoutParams);
	    result.addView(mSurfaceView);
	    
	    mPic = new ImageView(this);
	    RelativeLayout.LayoutParams mPicLayoutParams = 
	       	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mPic.setLayoutParams(mPicLayoutParams);
	    mPic.setImageBitmap(Global.mProcBmp);
	    result.addView(mPic);
	    
	    LinearLayout mLinearLayout = new LinearLayout(this);
	    LinearLayout.LayoutParams params = 
	    	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	    mLinearLayout.setLayoutParams(params);
	    mLinearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	    mLinearLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    mTakeAgain = new TextView(this);
	    RelativeLayout.LayoutParams params1 = 
	       	new RelativeLayout.LayoutParams(Global.mMyButtonSize, Global.mMyButtonSize);
	    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	    mTakeAgain.setLayoutParams(params1);
	    setButtonState(mTakeAgain, false);
	    mTakeAgain.setTextSize(Global.mTakeInfoSize);
	    mTakeAgain.setTextColor(Global.mTakeInfoColor);
	    mTakeAgain.setText(Global.mTakeInfo);
	    mTakeAgain.setGravity(Gravity.CENTER);
	    mTakeAgain.setFocusable(true);
	    mTakeAgain.setClickable(true);
	    mTakeAgain.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Disabling the button on the first tap means a quick second tap cannot start a
				// second BIDC.
				mTakeAgain.setEnabled(false);
				setButtonState(mTakeAgain, true);
				// No result is reported here and m_photoReady is not released. Any wait on it
				// continues until the new BIDC or a later AResult reports a result.
				Intent intent = new Intent(AResult.this, BIDC.class);
				AResult.this.startActivity(intent);
				AResult.this.finish();
			}});
	    mLinearLayout.addView(mTakeAgain);
	    mTakeOk = new TextView(this);
	    RelativeLayout.LayoutParams params2 = 
	       	new RelativeLayout.LayoutParams(Global.mMyButtonSize, Global.mMyButtonSize);
	    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	    mTakeOk.setLayoutParams(params2);
	    setButtonState(mTakeOk, false);
	    mTakeOk.setTextSize(Global.mTakeOkInfoSize);
	    mTakeOk.setTextColor(Global.mTakeOkInfoColor);
	    mTakeOk.setText(Global.mTakeOkInfo);
	    mTakeOk.setGravity(Gravity.CENTER);
	    mTakeOk.setFocusable(true);
	    mTakeOk.setClickable(true);
	    mTakeOk.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mTakeOk.setEnabled(false);
				setButtonState(mTakeOk, true);
				exit((byte)1);
			}});
	    mLinearLayout.addView(mTakeOk);
	    
	    result.addView(mLinearLayout);
	    
	    setContentView(result);
	}
	
	/**
	 * Picks the pressed or default image name and loads that file from Global.DATA_FOLDER as the
	 * view's background. There is no existence check, so a missing file raises
	 * FileNotFoundException, which is an IOException. It is printed, and the old background stays
	 * in place.
	 */
	private void setButtonState(View view, boolean pressed){
		try{
			//set button background image, using memory stream
			String path = Global.DATA_FOLDER + (pressed ? Global.mPressedBmp : Global.mDefaultBmp);
			File file = new File(path);
			InputStream mDrawableIS = new FileInputStream(file);
			BitmapDrawable imgDrawable = new BitmapDrawable(mDrawableIS);
			view.setBackgroundDrawable(imgDrawable);
			mDrawableIS.close();
			mDrawableIS = null;
			imgDrawable = null;
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for every key code, so all keys, not only Back, are consumed here and never
	 * reach the default Activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
				exit((byte)0);
				break;
		}
		return true; 
	}
	
	/**
	 * result is 1 from the OK button and 0 from Back. It is written to Common.m_takeok before the
	 * release, so the value is already set when the release happens.
	 */
	private void exit(byte result){
		// Once the screen is finishing its result is given; a later Back reports nothing.
		if (isFinishing())
			return;
		// finish comes before the release, so any later call already sees isFinishing as true. For
		// example, OK followed by a fast Back gives one release with m_takeok 1, and Back after
		// Take-again gives no release at all.
		finish();
		Common.m_takeok = result;
		Common.m_photoReady.release();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		System.out.println(" AResult: onDestroy()");
	}

}

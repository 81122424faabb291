/*
 * Shows a progress dialog that cannot be dismissed by Back or an outside tap, and reacts to codes
 * posted to its handler. Code 1 closes the dialog and the screen, and code 2 shows a prebuilt
 * blurry-image prompt whose buttons write the stop and pause flags in OcrAdapter. onCreate builds
 * the prompt and the progress dialog first. It then publishes the handler in Common.m_handler, and
 * only after that calls release on Common.m_ocrPermit.
 */
package scan.idcard.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class ARecognise extends Activity {

	private ProgressDialog mProgressDialog = null;
	private AlertDialog alert = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initBlurDialog();

		attachProgressDialog();
		
		// The handler is assigned before the release below. Swapping the two lines would let the
		// release happen while Common.m_handler still holds an earlier value or null.
		Common.m_handler = mHandler;
		Common.m_ocrPermit.release();

	}

	private void attachProgressDialog() {
		mProgressDialog = new ProgressDialog(ARecognise.this);
		mProgressDialog.setMax(100);
		mProgressDialog.incrementProgressBy(1);
		mProgressDialog.setTitle("身份证识别");
		mProgressDialog.setMessage("正在识别中，请稍候...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						OcrAdapter.cancel();
						detachProgressDialog();
						// Clearing alert means a code 2 that arrives after cancel finds it null
						// and shows nothing.
						alert = null;
						finish();
					}

				});
		mProgressDialog.show();
	}

	private void detachProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes other than 1 and 2 match no case and are ignored.
			case 1:
				detachProgressDialog();
				alert = null;
				finish();
				break;
			case 2:
			// Message 2 only shows the dialog. Its buttons set stop to false (continue) or true
			// (return) and then clear the pause flag that recognize() waits on.
			if (alert != null) {
					alert.show();
				}
				break;
			}
		}
	};

	public void initBlurDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示")
				.setMessage("图像模糊，是否继续？")
				.setCancelable(false)
				.setPositiveButton("继续识别",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								OcrAdapter.set_stop(false);
								OcrAdapter.set_pause(false);
								dialog.cancel();
							}
						})
				.setNegativeButton("返回",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								OcrAdapter.set_pause(false);
								OcrAdapter.set_stop(true);
								dialog.cancel();
							}
						});
		alert = builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		detachProgressDialog();
		alert = null;
	}
}

/*
 * Runs one pass of the terminal library from an activity. onCreate initialises the library and the
 * camera on the UI thread. A worker thread then photographs to a fixed external-storage path and
 * analyses the photo only when the camera call returned 1. It prints each returned field between
 * printer start and stop, and always finishes with camera deinit and release, the reverse order of
 * setup.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.UnsupportedEncodingException;

import slam.ajni.AJniMethod;

/**
 * An app's use of the library: start the terminal, take an ID-card photo, recognise it and print
 * the fields on the terminal's printer. The blocking calls run on a thread of their own.
 */
public class IdCardActivity extends Activity {
	private final AJniMethod mJni = new AJniMethod();
	/**
	 * Package-private so the example runner can poll whether the worker is still alive.
	 */
	Thread mWorker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("Mini_Init: " + mJni.Mini_Init());
		mJni.Mini_camera_init(this);
		mWorker = new Thread() {
			public void run() {
				byte[] path = (Environment.getExternalStorageDirectory() + "/IDCard/card.jpg").getBytes();
				int res = mJni.Mini_camera_play(path, null, null);
				System.out.println("Mini_camera_play: " + res);
				String[] fields = res == 1 ? mJni.Mini_pic_ana(path, null, 0) : null;
				System.out.println("Mini_pic_ana: " + (fields == null ? "no result" : fields.length + " fields"));
				if (fields != null) {
					System.out.println("Mini_printer_start: " + mJni.Mini_printer_start());
					for (String field : fields) {
						print(field);
					}
					System.out.println("Mini_printer_stop: " + mJni.Mini_printer_stop());
				}
				mJni.Mini_camera_deinit();
				System.out.println("Mini_release: " + mJni.Mini_release());
			}
		};
		mWorker.start();
	}

	private void print(String line) {
		try {
			// The appended zero byte ends the GBK text as a C string; without GBK the line is
			// skipped with only a log message.
			mJni.Mini_printer_font_print((byte) 0, (line + "\0").getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			System.out.println("no GBK: " + e);
		}
	}
}

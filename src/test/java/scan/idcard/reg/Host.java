/*
 * Static helpers let the JUnit thread stand in for the user and the system. Library calls run on a
 * thread pool, and screen start requests are polled from the Robolectric application and built
 * into activities. Views are found by type and text, surfaces get their callbacks and dialogs are
 * answered. The main looper is idled before each check, so work posted by background threads
 * reaches the UI first.
 */
package scan.idcard.reg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the Android system around the library: the data folder, the screens, the surface. */
public final class Host {
	/**
	 * A cached pool gives each blocking call its own thread, so several calls can wait at once.
	 */
	private static final ExecutorService APP = Executors.newCachedThreadPool();

	/** Copies the repository's sdcard/mini/font into this test's Global.getLibDir(). */
	public static void installData() throws Exception {
		File lib = new File(Global.getLibDir());
		lib.mkdirs();
		for (File f : new File("sdcard/mini/font").listFiles())
			Files.copy(f.toPath(), new File(lib, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs an app's blocking call on a background thread. */
	public static <T> Future<T> background(Callable<T> call) {
		return APP.submit(call);
	}

	/** Waits for the library to start the screen cls, and creates and shows it. */
	public static <T extends Activity> T start(Class<T> cls) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, then fails. A request taken for
		// another class is discarded, so screens must be awaited in the order they start.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(cls.getName()))
				return Robolectric.buildActivity(cls, intent).setup().get();
			Thread.sleep(10);
		}
		fail(cls.getSimpleName() + " was not started");
		return null;
	}

	/** The first view under root that is a cls, or has the text given. */
	public static <V extends View> V find(View root, Class<V> cls, CharSequence text) {
		// With a non-null text, cls must be a TextView type, because the root is cast to one; the
		// search is depth first, children in index order.
		if (cls.isInstance(root) && (text == null || text.equals(((android.widget.TextView) root).getText().toString())))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), cls, text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Lays out the camera screen's surface in landscape, as the window manager does. */
	public static void layOutSurface(Activity activity) {
		SurfaceView view = find(activity.getWindow().getDecorView(), SurfaceView.class, null);
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// Every registered callback is told the surface exists and then that it is 1280 by
			// 720, a landscape size.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
	}

	/** Taps a button of the dialog over the progress dialog, if one shows; false if none does. */
	public static boolean answerDialog(int button) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs and hidden dialogs are passed over, so only a question dialog on top is
		// answered; only the latest dialog is looked at.
		if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing())
			return false;
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
		return true;
	}
}

/*
 * Walks the example end to end from the test thread. Each library screen is created as Host sees
 * it requested, and the user's steps are played in order while the activity's worker blocks in the
 * library calls.
 */
package example;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scan.idcard.reg.AResult;
import scan.idcard.reg.ARecognise;
import scan.idcard.reg.BIDC;
import scan.idcard.reg.Host;
import scan.idcard.reg.ShutterButton;

/**
 * Runs IdCardActivity under Robolectric (mvn -Pexample test -Dscene=IMAGE): the host's part, the
 * screens and the landscape camera surface, and the user's taps, shutter, accept and, where the
 * photo is blurred, continue. The camera photographs the scene image.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		Host.installData();
		IdCardActivity app = Robolectric.buildActivity(IdCardActivity.class).setup().get();
		BIDC camera = Host.start(BIDC.class);
		Host.layOutSurface(camera);
		Host.find(camera.getWindow().getDecorView(), ShutterButton.class, null).performClick();
		Host.find(Host.start(AResult.class).getWindow().getDecorView(), TextView.class, "拍照完成").performClick();
		Host.start(ARecognise.class);
		// The loop ends only when the worker finishes; each pass confirms any showing question
		// dialog, such as the blur one, then gives the worker time to run.
		while (app.mWorker.isAlive()) {
			Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
			Thread.sleep(10);
		}
	}
}

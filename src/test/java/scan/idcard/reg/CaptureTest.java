/*
 * Runs Mini_camera_play on a background thread while the test thread plays the user. It waits for
 * the camera screen, lays out its surface, presses the shutter or keys and answers the result
 * screen, then reads the Future for the return code. A generated two-colour scene goes in through
 * the camera.scene property, so the saved photo's colours show which part of it was kept.
 */
package scan.idcard.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import slam.ajni.AJniMethod;
import slam.ajni.JniCall;

/** Taking an ID-card photo: Mini_camera_play with the camera and preview screens. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private final AJniMethod jni = new AJniMethod();
	private File photo;

	@Before
	public void setUp() throws Exception {
		Host.installData();
		// the scene: red on the left, blue on the right of x = 800
		BufferedImage scene = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scene.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 800, 1200);
		g.setColor(Color.BLUE);
		g.fillRect(800, 0, 800, 1200);
		File sceneFile = new File(Global.getLibDir(), "../scene.jpg");
		ImageIO.write(scene, "jpg", sceneFile);
		System.setProperty("camera.scene", sceneFile.getPath());
		// The folder name has non-ASCII characters, so play() hands the path to the library as GBK
		// bytes.
		photo = new File(Global.getLibDir(), "../身份证/photo.jpg");
		photo.getParentFile().mkdirs();
		jni.Mini_Init();
	}

	@After
	public void tearDown() {
		jni.Mini_camera_deinit();
		jni.Mini_release();
		// JniCall.model is static and the ratio was changed by a test, so both go back to 1600 by
		// 1200 and M66 for later tests.
		jni.Mini_camera_ratio(1600, 1200);
		JniCall.model = "M66";
	}

	/**
	 * Initialises the camera against a fresh activity, then starts the blocking play on a Host
	 * thread; the Future completes only once the test drives the screens to an end.
	 */
	private Future<Integer> play() {
		jni.Mini_camera_init(Robolectric.buildActivity(Activity.class).setup().get());
		return Host.background(() -> jni.Mini_camera_play(photo.getPath().getBytes("GBK"), null, null));
	}

	private static BIDC openCamera() throws Exception {
		BIDC camera = Host.start(BIDC.class);
		Host.layOutSurface(camera);
		return camera;
	}

	private static void tap(Activity screen, String text) {
		Host.find(screen.getWindow().getDecorView(), TextView.class, text).performClick();
	}

	private static void shutter(BIDC camera) {
		Host.find(camera.getWindow().getDecorView(), ShutterButton.class, null).performClick();
	}

	private static Camera camera() throws Exception {
		Field f = CameraManager.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(CameraManager.get());
	}

	@Test
	public void captureWithAcceptWritesTheCroppedScene() throws Exception {
		// An accepted ratio returns 1, and the saved photo below must then be 1280 by 960 instead
		// of the scene's 1600 width.
		assertEquals(1, jni.Mini_camera_ratio(1280, 960));
		jni.Mini_camera_set_tip_info("请将卡片放入框内", 24, 0xFF00FF00);
		jni.Mini_camera_set_flash_mode(1);
		jni.Mini_camera_set_focus_mode(1);
		Future<Integer> result = play();
		BIDC camera = openCamera();
		assertEquals("请将卡片放入框内", camera.mCapTipTV.getText().toString());
		assertEquals(0xFF00FF00, camera.mCapTipTV.getCurrentTextColor());
		// Flash mode 1 must show as "on" and focus mode 1 as "fixed" in the camera parameters.
		assertEquals("on", camera().getParameters().getFlashMode());
		assertEquals("fixed", camera().getParameters().getFocusMode());
		shutter(camera);
		tap(Host.start(AResult.class), Global.mTakeOkInfo);
		assertEquals(1, (int) result.get());

		BufferedImage jpeg = ImageIO.read(photo);
		assertEquals(1280, jpeg.getWidth());
		assertEquals(960, jpeg.getHeight());
		// Point (100,100) must come from the red left half and (1200,900) from the blue right
		// half, so the picture keeps its left-right order.
		assertTrue(new Color(jpeg.getRGB(100, 100)).getRed() > 200);
		assertTrue(new Color(jpeg.getRGB(1200, 900)).getBlue() > 200);
		// A full-size copy with the same name goes to Global.IMAGE_FOLDER; reading retries up to 5
		// seconds because it can fail or return null while the copy is being written.
		File big = new File(Global.IMAGE_FOLDER, "photo.jpg");
		BufferedImage copy = null;
		for (int i = 0; i < 500 && copy == null; i++) { // the copy is written on a thread of its own
			Thread.sleep(10);
			try {
				copy = ImageIO.read(big);
			} catch (java.io.IOException e) {
			}
		}
		assertEquals(1600, copy.getWidth());
	}

	@Test
	public void retakeOpensTheCameraAgain() throws Exception {
		Future<Integer> result = play();
		BIDC camera = openCamera();
		new Instrumentation().callActivityOnPause(camera); // to the background and back
		new Instrumentation().callActivityOnResume(camera);
		assertTrue(shadowOf(camera()).isPreviewing());
		// Enter takes the picture like the shutter; the retake text opens the camera again, and
		// the accepted second shot is full width because no ratio was set.
		camera.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		tap(Host.start(AResult.class), Global.mTakeInfo);
		shutter(openCamera());
		tap(Host.start(AResult.class), Global.mTakeOkInfo);
		assertEquals(1, (int) result.get());
		assertEquals(1600, ImageIO.read(photo).getWidth());
	}

	@Test
	public void backOnPreviewAndExitOnCameraGiveMinusOne() throws Exception {
		Future<Integer> result = play();
		BIDC camera = openCamera();
		// The camera key also takes the picture; back on the result screen, or the exit text on
		// the camera screen, ends play with -1.
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		Host.start(AResult.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(-1, (int) result.get());

		// No second Mini_camera_init here, so the earlier initialisation still serves a later
		// play.
		result = Host.background(() -> jni.Mini_camera_play(photo.getPath().getBytes("GBK"), null, null));
		tap(openCamera(), Global.myExitInfo);
		assertEquals(-1, (int) result.get());
	}

	@Test
	public void refusedWithoutInitArtOrValidRatio() throws Exception {
		// Before Mini_camera_init, play returns -1 at once instead of blocking.
		assertEquals(-1, jni.Mini_camera_play(photo.getPath().getBytes("GBK"), null, null));
		// Widths of 639 and 1601 are refused.
		assertEquals(-1, jni.Mini_camera_ratio(639, 480));
		assertEquals(-1, jni.Mini_camera_ratio(1601, 1200));
		// With camera_66.png gone from the library folder, play is refused even after init.
		new File(Global.getLibDir(), "camera_66.png").delete();
		jni.Mini_camera_init(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(-1, jni.Mini_camera_play(photo.getPath().getBytes("GBK"), null, null));
	}

	@Test
	public void secondTerminalTypeUsesThe71Art() throws Exception {
		jni.Mini_release();
		JniCall.model = "M71";
		jni.Mini_Init();
		// On M71 the same deletion does not stop play, and the shutter is laid out 40 wide, so the
		// model read at Mini_Init decides the art used.
		new File(Global.getLibDir(), "camera_66.png").delete();
		Future<Integer> result = play();
		BIDC camera = openCamera();
		assertEquals(40, Host.find(camera.getWindow().getDecorView(), ShutterButton.class, null).getLayoutParams().width);
		tap(camera, Global.myExitInfo);
		assertEquals(-1, (int) result.get());
	}
}

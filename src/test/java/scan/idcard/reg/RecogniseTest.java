/*
 * Renders card sides as JPEGs with Java2D and starts Mini_pic_ana on a Host thread. The test
 * thread creates the ARecognise screen and answers its dialogs before reading the result. One form
 * of the call fills the shared text buffer and len, the other returns labelled strings. The last
 * tests call OcrAdapter and ImageAdapter directly, without screens.
 */
package scan.idcard.reg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import slam.ajni.AJniMethod;

/** Recognising an ID-card photo: Mini_pic_ana with the progress and blur screens. */
@RunWith(RobolectricTestRunner.class)
public class RecogniseTest {
	/**
	 * Each row is one line of the card, drawn as label and value pairs from left to right.
	 */
	private static final String[][] FRONT = { { "姓名", "张三" }, { "性别", "男", "民族", "汉" }, { "出生", "1990年3月7日" },
		{ "住址", "北京市东城区东华门街道100号" }, { "公民身份号码", "110101199003071234" } };
	private static final String[][] BACK = { { "签发机关", "北京市公安局东城分局" }, { "有效期限", "2010.01.01-2030.01.01" } };
	private final AJniMethod jni = new AJniMethod();
	/**
	 * Output of the five-argument call: len[0] is the number of GBK bytes written into text, and 0
	 * when no result is given.
	 */
	private final byte[] text = new byte[1024];
	private final int[] len = new int[1];

	@Before
	public void setUp() throws Exception {
		Host.installData();
		jni.Mini_camera_init(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() {
		jni.Mini_camera_deinit();
		jni.Mini_pic_set_blurdetect_level(1);
	}

	/** A card side as a camera sees it, blurred by a box of the given radius (0: sharp). */
	private static File card(String[][] lines, int blur) throws Exception {
		// 856 by 540 pixels keeps the card's 85.6 by 54 proportions at ten pixels per millimetre.
		BufferedImage img = new BufferedImage(856, 540, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 856, 540);
		g.setColor(Color.BLACK);
		g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, 32));
		for (int i = 0; i < lines.length; i++) {
			int x = 40;
			for (String s : lines[i]) {
				// Rows sit 80 pixels apart from y = 80; within a row, each string starts 30 pixels
				// after the end of the one before.
				g.drawString(s, x, 80 + 80 * i);
				x += g.getFontMetrics().stringWidth(s) + 30;
			}
		}
		g.dispose();
		if (blur > 0) {
			// Box kernel of side 2 * blur + 1 with equal weights summing to 1; blur 2 gives 25
			// weights of 0.04. EDGE_NO_OP leaves border pixels unfiltered.
			float[] box = new float[(2 * blur + 1) * (2 * blur + 1)];
			Arrays.fill(box, 1f / box.length);
			img = new ConvolveOp(new Kernel(2 * blur + 1, 2 * blur + 1, box), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
		}
		// Written into the library folder, so the OCR test's deletion removes these files as well.
		File file = File.createTempFile("card", ".jpg", new File(Global.getLibDir()));
		ImageIO.write(img, "jpg", file);
		return file;
	}

	private Future<Integer> ana(File file) {
		return Host.background(() -> jni.Mini_pic_ana(file.getPath().getBytes(), null, 0, text, len));
	}

	private String result() throws Exception {
		// Decodes only the len[0] bytes reported, so bytes left past that point by an earlier call
		// are ignored.
		return new String(text, 0, len[0], "GBK");
	}

	/** Waits for the blur dialog over the progress dialog, and taps one of its buttons. */
	private static void answerBlurDialog(int button) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			if (Host.answerDialog(button)) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("图像模糊，是否继续？", shadowOf(dialog).getMessage().toString());
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no blur dialog");
	}

	@Test
	public void frontFieldsComeBackAsGbkText() throws Exception {
		Future<Integer> res = ana(card(FRONT, 0));
		// The analysis works through its ARecognise screen, so the test creates it before waiting
		// on the Future.
		Host.start(ARecognise.class);
		assertEquals(1, (int) res.get());
		// The text is label:value lines in a fixed order with the ID number second, not in the
		// card's drawing order.
		assertTrue(result(), result().startsWith("姓名:张三\n身份证号:110101199003071234\n性别:男\n民族:汉\n"
				+ "出生:1990年3月7日\n住址:北京市东城区东华门街道100号\n"));
	}

	@Test
	public void backFieldsComeBackAsLabelledStrings() throws Exception {
		File back = card(BACK, 0);
		Future<String[]> res = Host.background(() -> jni.Mini_pic_ana(back.getPath().getBytes(), null, 0));
		Host.start(ARecognise.class);
		String[] fields = res.get();
		// Eight strings come back; the back side's two fields are the last two, at indexes 6 and
		// 7.
		assertEquals(8, fields.length);
		assertEquals("签发机关:北京市公安局东城分局", fields[6]);
		assertEquals("有效期:2010.01.01-2030.01.01", fields[7]);
	}

	@Test
	public void blurredImageAsksWhetherToGoOn() throws Exception {
		File blurred = card(FRONT, 2);
		Future<Integer> res = ana(blurred);
		Host.start(ARecognise.class);
		// Confirming the blur question returns 1 with text; declining also returns 1 but with
		// len[0] = 0, so callers tell the two apart by length.
		answerBlurDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, (int) res.get());
		assertTrue(result(), result().startsWith("姓名:张三\n"));

		res = ana(blurred);
		Host.start(ARecognise.class);
		answerBlurDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, (int) res.get());
		assertEquals(0, len[0]);
	}

	@Test
	public void blurLevelsSetTheThreshold() throws Exception {
		// Level 0 lets a radius-2 blur pass with no question, while level 5 flags even radius 1.
		jni.Mini_pic_set_blurdetect_level(0);
		Future<Integer> res = ana(card(FRONT, 2));
		Host.start(ARecognise.class);
		assertEquals(1, (int) res.get());
		assertTrue(result(), result().startsWith("姓名:张三\n"));

		jni.Mini_pic_set_blurdetect_level(5); // the strongest check, engine level 2
		res = ana(card(FRONT, 1));
		Host.start(ARecognise.class);
		answerBlurDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, (int) res.get());
		assertEquals(0, len[0]);
	}

	@Test
	public void cancelEndsWithNoResult() throws Exception {
		Future<Integer> res = ana(card(FRONT, 0));
		// Once the screen shows, the progress dialog's positive button cancels: the call still
		// returns 1, writes no text and finishes the screen.
		ARecognise screen = Host.start(ARecognise.class);
		((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, (int) res.get());
		assertEquals(0, len[0]);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void missingFileGivesMinusOneAndNull() {
		// A missing file fails at once, with no screen started: -1 from the buffer form and null
		// from the array form.
		byte[] path = new File(Global.getLibDir(), "none.jpg").getPath().getBytes();
		assertEquals(-1, jni.Mini_pic_ana(path, null, 0, text, len));
		assertNull(jni.Mini_pic_ana(path, null, 0));
	}

	@Test
	public void ocrAdapterRecognisesChecksLanguageAndDataFolder() throws Exception {
		byte[] image = Files.readAllBytes(card(FRONT, 0).toPath());
		Bizcard bizcard = new Bizcard();
		// Direct OCR fills the Bizcard name and a spaced upper-case pinyin; Japanese is refused
		// with RECOG_LANGUAGE, and the engine initialises for Chinese but not Russian.
		assertEquals(OcrAdapter.RECOG_OK, OcrAdapter.recognize(image, OcrAdapter.OCR_LAN_CHINESE, 1, bizcard, "front.jpg"));
		assertEquals("张三", bizcard.getBIDC_NAME());
		assertEquals("ZHANG SAN ", bizcard.PinYin);
		assertEquals(OcrAdapter.RECOG_LANGUAGE, OcrAdapter.recognize(image, OcrAdapter.OCR_LAN_JAPAN, 1, new Bizcard(), "front.jpg"));
		assertTrue(new OcrAdapter().initOcrEngine(OcrAdapter.OCR_LAN_CHINESE));
		assertEquals(false, new OcrAdapter().initOcrEngine(OcrAdapter.OCR_LAN_RUSSIAN));
		// Emptying and removing the library folder takes away the installed engine data, so
		// recognition then fails with RECOG_FAIL.
		for (File f : new File(Global.getLibDir()).listFiles())
			f.delete();
		new File(Global.getLibDir()).delete();
		assertEquals(OcrAdapter.RECOG_FAIL, OcrAdapter.recognize(image, OcrAdapter.OCR_LAN_CHINESE, 1, new Bizcard(), "front.jpg"));
	}

	@Test
	public void imageAdapterScalesAndReadsProperties() throws Exception {
		File out = new File(Global.getLibDir(), "small.jpg");
		ImageAdapter adapter = new ImageAdapter();
		// Scales to exactly half size, 428 by 270; the property then reads width, height and 3
		// components, and a missing file gives null.
		assertTrue(adapter.scale(card(BACK, 0).getPath(), out.getPath(), 428, 270));
		ImageAdapter.ImageProperty property = adapter.getProperty(out.getPath());
		assertArrayEquals(new int[] { 428, 270, 3 }, new int[] { property.mWidth, property.mHeight, property.mComponent });
		assertNull(adapter.getProperty(new File(Global.getLibDir(), "none.jpg").getPath()));
	}
}

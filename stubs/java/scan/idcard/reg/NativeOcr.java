// STAND-IN for the native recognition engine, reading text with Tesseract (see the class comment and README.md).
package scan.idcard.reg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * STAND-IN for the native ID-card recognition engine (libScanBcr). A small working replacement:
 * blur is measured on the pixels (variance of the Laplacian against the level's threshold from
 * ScanBcr_mob.cfg), the text is read by Tesseract, run as a process, and split into the card's
 * fields at its printed labels. Handles are keys into ImageEngine.HANDLES.
 */
public class NativeOcr
{
	/** The labels printed on the card, front and back, and the field each one starts. */
	private static final String[] LABELS = { "姓名", "性别", "民族", "出生", "住址", "公民身份号码", "签发机关", "有效期限" };
	private static final int[] LABEL_IDS = { OcrEngine.BIDC_NAME, OcrEngine.BIDC_SEX, OcrEngine.BIDC_FOLK,
		OcrEngine.BIDC_BIRTHDAY, OcrEngine.BIDC_ADDRESS, OcrEngine.BIDC_CARDNO, OcrEngine.BIDC_ISSUE_AUTHORITY,
		OcrEngine.BIDC_VALID_PERIOD };
	
	private static volatile boolean sCancel = false;
	
	private static class Engine {
		Properties cfg = new Properties();
		int language;
	}
	
	private static class Image {
		int width, height;
		byte[] gray;
	}
	
	private static class Field {
		int id;
		byte[] text;
		byte[] pinyin;
		long next;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T get(long handle, Class<T> type)
	{
		Object obj = ImageEngine.HANDLES.get(handle);
		return type.isInstance(obj) ? (T) obj : null;
	}
	
	public static void setCancel(boolean cancel)
	{
		sCancel = cancel;
	}
	
	/** 1 and the engine's handle when the data folder and its settings file exist. */
	public int startBCR(long[] ppEngine, byte[] datafolder, byte[] configfile, int language)
	{
		File cfg = new File(StringManager.convertGbkToUnicode(configfile));
		if (!new File(StringManager.convertGbkToUnicode(datafolder)).isDirectory() || !cfg.isFile()) {
			return 0;
		}
		Engine engine = new Engine();
		engine.language = language;
		try (FileInputStream in = new FileInputStream(cfg)) {
			engine.cfg.load(in);
		} catch (IOException e) {
			return 0;
		}
		ppEngine[0] = ImageEngine.keep(engine);
		return 1;
	}
	
	public void closeBCR(long[] ppEngine)
	{
		ImageEngine.HANDLES.remove(ppEngine[0]);
	}
	
	/** The Y plane (the first width*height bytes) of a YUV frame, as a pixel buffer. */
	public long getYData(byte[] imgbuffer, int width, int height)
	{
		return ImageEngine.keep(Arrays.copyOf(imgbuffer, width * height));
	}
	
	/** An image made from the pixel buffer pY, turned gray when it has 3 components. */
	public long loadImageMem(long pEngine, long pY, int width, int height, int channel)
	{
		byte[] pixels = get(pY, byte[].class);
		if (get(pEngine, Engine.class) == null || pixels == null || pixels.length < width * height * channel) {
			return 0;
		}
		Image image = new Image();
		image.width = width;
		image.height = height;
		image.gray = new byte[width * height];
		for (int i = 0; i < image.gray.length; i++) {
			int sum = 0;
			for (int c = 0; c < channel; c++) {
				sum += pixels[i * channel + c] & 0xff;
			}
			image.gray[i] = (byte) (sum / channel);
		}
		return ImageEngine.keep(image);
	}
	
	public void freeImage(long pEngine, long[] ppImage)
	{
		ImageEngine.HANDLES.remove(ppImage[0]);
	}
	
	/** 2 when the variance of the Laplacian is below the level's threshold (blurred), else 1. */
	public int imageChecking(long pEngine, long pImage, int level)
	{
		Engine engine = get(pEngine, Engine.class);
		Image image = get(pImage, Image.class);
		if (engine == null || image == null) {
			return 0;
		}
		int w = image.width;
		byte[] p = image.gray;
		double sum = 0, sumSq = 0;
		int n = 0;
		for (int y = 1; y < image.height - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int i = y * w + x;
				int lap = (p[i - 1] & 0xff) + (p[i + 1] & 0xff) + (p[i - w] & 0xff) + (p[i + w] & 0xff) - 4 * (p[i] & 0xff);
				sum += lap;
				sumSq += (double) lap * lap;
				n++;
			}
		}
		double variance = n == 0 ? 0 : sumSq / n - (sum / n) * (sum / n);
		double threshold = Double.parseDouble(engine.cfg.getProperty("blur.level." + level, "0"));
		return variance < threshold ? 2 : 1;
	}
	
	/**
	 * 3 when cancelled (the flag is then cleared); 1 with the head of the field list in ppField
	 * when a field was read; 0 otherwise.
	 */
	public int doImageBCR(long pEngine, long pImage, long[] ppField)
	{
		Engine engine = get(pEngine, Engine.class);
		Image image = get(pImage, Image.class);
		String text = (engine == null || image == null || sCancel) ? "" : readText(engine, image);
		if (sCancel) {
			sCancel = false;
			return 3;
		}
		// labels and values come with spaces, line breaks and stray quotes between the characters
		text = text.replaceAll("[\\s“”\"]+", "");
		List<Integer> starts = new ArrayList<Integer>();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < LABELS.length; i++) {
			int at = text.indexOf(LABELS[i]);
			if (at >= 0) {
				int k = 0;
				while (k < starts.size() && starts.get(k) < at) {
					k++;
				}
				starts.add(k, at);
				ids.add(k, i);
			}
		}
		long head = 0;
		for (int k = starts.size() - 1; k >= 0; k--) {
			int label = ids.get(k);
			int end = k + 1 < starts.size() ? starts.get(k + 1) : text.length();
			String value = text.substring(starts.get(k) + LABELS[label].length(), end);
			if (value.isEmpty()) {
				continue;
			}
			Field field = new Field();
			field.id = LABEL_IDS[label];
			field.text = StringManager.convertUnicodeToAscii(value);
			field.pinyin = field.id == OcrEngine.BIDC_NAME ? StringManager.convertUnicodeToAscii(pinyin(value)) : null;
			field.next = head;
			head = ImageEngine.keep(field);
		}
		ppField[0] = head;
		return head != 0 ? 1 : 0;
	}
	
	/** Runs Tesseract on the gray pixels; a cancel that comes meanwhile stops it. */
	private String readText(Engine engine, Image image)
	{
		File dir = null;
		try {
			dir = Files.createTempDirectory("ocr").toFile();
			BufferedImage img = new BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY);
			byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
			System.arraycopy(image.gray, 0, data, 0, data.length);
			File png = new File(dir, "in.png");
			ImageIO.write(img, "png", png);
			Process p = new ProcessBuilder("tesseract", png.getPath(), new File(dir, "out").getPath(),
					"-l", engine.cfg.getProperty("lang." + engine.language, "eng"),
					"--psm", engine.cfg.getProperty("psm", "6"))
					.redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
			while (!p.waitFor(50, TimeUnit.MILLISECONDS)) {
				if (sCancel) {
					p.destroy();
				}
			}
			File out = new File(dir, "out.txt");
			return out.exists() ? new String(Files.readAllBytes(out.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			System.out.println(" NativeOcr: tesseract failed " + e);
			return "";
		} finally {
			if (dir != null) {
				for (File f : dir.listFiles()) {
					f.delete();
				}
				dir.delete();
			}
		}
	}
	
	/** Upper case pinyin without tones, a space between syllables. */
	private static String pinyin(String text)
	{
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder res = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] syllables = null;
			try {
				syllables = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			if (syllables != null && syllables.length > 0) {
				res.append(res.length() > 0 ? " " : "").append(syllables[0]);
			}
		}
		return res.toString();
	}
	
	public int getFieldId(long field)
	{
		return get(field, Field.class).id;
	}
	
	private static void copy(byte[] from, byte[] text, int size)
	{
		int n = Math.min(from.length, size);
		System.arraycopy(from, 0, text, 0, n);
		text[n - 1] = 0;
	}
	
	public void getFieldText(long field, byte[] text, int size)
	{
		copy(get(field, Field.class).text, text, size);
	}
	
	public long getNextField(long field)
	{
		return get(field, Field.class).next;
	}
	
	public int hasPinYin(long field)
	{
		return get(field, Field.class).pinyin != null ? 1 : 0;
	}
	
	public void getPinYin(long field, byte[] text, int size)
	{
		copy(get(field, Field.class).pinyin, text, size);
	}
	
	/** Frees the list from field on. */
	public void freeBField(long pEngine, long field, int flag)
	{
		while (field != 0) {
			Field f = get(field, Field.class);
			ImageEngine.HANDLES.remove(field);
			field = f != null ? f.next : 0;
		}
	}
}

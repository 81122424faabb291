/*
 * Calls the terminal API directly, with device replies set through JniCall's static fields.
 * tearDown releases the library and restores those fields, so tests do not depend on their order.
 * JniCall.calls counts the device calls made, which lets a test prove that a call did or did not
 * reach the device.
 */
package slam.ajni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scan.idcard.reg.Global;

/** The terminal's device calls, made the way an app makes them. */
@RunWith(RobolectricTestRunner.class)
public class AJniMethodTest {
	private final AJniMethod jni = new AJniMethod();

	@After
	public void tearDown() {
		jni.Mini_release();
		JniCall.manufacturer = 2;
		JniCall.model = "M66";
		JniCall.batteryVoltage = 812;
		JniCall.batteryUpdateOk = true;
	}

	/**
	 * Reads a zero-terminated buffer as text, or the whole buffer when it has no zero byte, with
	 * the platform default charset.
	 */
	private static String text(byte[] buf) {
		int n = 0;
		while (n < buf.length && buf[n] != 0)
			n++;
		return new String(buf, 0, n);
	}

	/**
	 * The "10" prefix makes the top byte 0x10, so BigInteger adds no sign byte and leading zeros
	 * survive; that first byte is then cut off. "00AB" gives {0x10, 0x00, 0xAB} and then {0x00,
	 * 0xAB}.
	 */
	private static byte[] hex(String hex) {
		byte[] b = new BigInteger("10" + hex, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	/**
	 * Reads a private field by reflection; obj is null for a static field.
	 */
	private static Object field(Object obj, Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	@Test
	public void initReadsTheTerminalAndRunsOnce() {
		assertEquals(1, jni.Mini_Init());
		byte[] buf = new byte[64];
		// Version index 5 returns the text of JniCall.model.
		assertEquals(1, jni.Mini_version_get((byte) 5, buf));
		assertEquals("M66", text(buf));
		// A second Mini_Init makes no device call, so initialisation runs once until a release.
		int calls = JniCall.calls.get();
		assertEquals(1, jni.Mini_Init());
		assertEquals(calls, JniCall.calls.get());
		assertEquals(1, jni.Mini_release());
		assertEquals(1, new AJniMethod().Mini_release());
		assertEquals(calls + 3, JniCall.calls.get()); // audio off, audio deinit, release; then none
	}

	@Test
	public void wrongManufacturerFailsAndInitCanBeRetried() {
		JniCall.manufacturer = 3;
		// A manufacturer other than 2 makes Mini_Init return -1 and leaves the library
		// uninitialised, so the retry with 2 succeeds.
		assertEquals(-1, jni.Mini_Init());
		JniCall.manufacturer = 2;
		assertEquals(1, jni.Mini_Init());
	}

	@Test
	public void terminalTypeComesFromVersionFive() throws Exception {
		String[] models = { "M66", "M71", null };
		// Expected Global.gCompress after Mini_camera_init: 50 for M71, and 80 for M66 or a null
		// model.
		int[] compress = { 80, 50, 80 };
		for (int i = 0; i < models.length; i++) {
			JniCall.model = models[i];
			AJniMethod terminal = new AJniMethod();
			assertEquals(1, terminal.Mini_Init());
			// Each pass uses and releases its own instance, so the model is read again.
			terminal.Mini_camera_init(RuntimeEnvironment.getApplication());
			assertEquals(compress[i], field(null, Global.class, "gCompress"));
			terminal.Mini_camera_deinit();
			terminal.Mini_release();
		}
	}

	@Test
	public void batteryPollKeepsWhatDetectAndUpdateAccepted() throws Exception {
		assertEquals(1, jni.Mini_Init());
		waitForVoltage(812);
		// The poll has also kept battery type 1.
		assertEquals((byte) 1, field(jni, AJniMethod.class, "mBatType"));
		JniCall.batteryVoltage = 700;
		JniCall.batteryUpdateOk = false;
		int calls = JniCall.calls.get();
		while (JniCall.calls.get() < calls + 2) // one whole poll, detect and update
			Thread.sleep(10);
		// With the update refused, the detected 700 is dropped and mBatVol stays 812.
		assertEquals((short) 812, field(jni, AJniMethod.class, "mBatVol"));
		JniCall.batteryUpdateOk = true;
		waitForVoltage(700);
		jni.Mini_release();
		jni.Mini_Init(); // a release at once stops the new poll too
		jni.Mini_release();
		// Counting starts after a 100 ms settle, so a call already under way is not counted; then
		// 1.7 seconds must pass with no device call.
		Thread.sleep(100);
		calls = JniCall.calls.get();
		Thread.sleep(1700);
		assertEquals(calls, JniCall.calls.get());
	}

	private void waitForVoltage(int voltage) throws Exception {
		for (int i = 0; i < 400 && !field(jni, AJniMethod.class, "mBatVol").equals((short) voltage); i++)
			Thread.sleep(10);
		assertEquals((short) voltage, field(jni, AJniMethod.class, "mBatVol"));
	}

	@Test
	public void informationSettingsBatteryAndSwitches() throws Exception {
		byte[] buf = new byte[64];
		assertEquals(1, jni.Mini_manufacturers_get(buf));
		assertEquals(2, buf[0]);
		assertEquals(1, jni.Mini_version_get((byte) 2, buf));
		assertEquals("uapi V1.0.0", text(buf));
		assertEquals(1, jni.Mini_log_switch((byte) 1));
		Thread.currentThread().interrupt(); // a wait cut short takes no permit, so none is given back
		assertEquals(-1, jni.Mini_log_switch((byte) 1));
		// The single permit is still free, so the failed wait leaves the lock usable.
		assertEquals(1, ((Semaphore) field(jni, AJniMethod.class, "m_sem")).availablePermits());
		assertEquals(1, jni.Mini_wait_timeout_set(100));
		byte[] type = new byte[2];
		short[] vol = new short[2];
		assertEquals(1, jni.Mini_battery_detect(type, vol));
		assertEquals(1, type[0]);
		assertEquals(812, vol[0]);
		assertEquals(1, jni.Mini_battery_update(type[0], vol[0]));
		assertEquals(1, jni.Mini_buzzer_switch((byte) 1));
		// Out-of-range switch values are refused with -1: buzzer 2, LED 2 and camera 3, while
		// camera 2 is accepted.
		assertEquals(-1, jni.Mini_buzzer_switch((byte) 2));
		assertEquals(1, jni.Mini_led_switch((byte) 1, (byte) 0));
		assertEquals(-1, jni.Mini_led_switch((byte) 2, (byte) 1));
		assertEquals(1, jni.Mini_audio_init());
		assertEquals(1, jni.Mini_audio_switch((byte) 1));
		assertEquals(1, jni.Mini_audio_deinit());
		assertEquals(1, jni.Mini_dataflash_detect());
		assertEquals(1, jni.Mini_camera_switch((byte) 2));
		assertEquals(-1, jni.Mini_camera_switch((byte) 3));
	}

	@Test
	public void psamChip() {
		assertEquals(1, jni.Mini_psam_Detect());
		assertEquals(1, jni.Mini_psam_slotidx_sel((byte) 1));
		assertEquals(-1, jni.Mini_psam_slotidx_sel((byte) 4));
		byte[] ack = new byte[64];
		char[] ackLen = new char[1];
		// The APDU call returns 0 on success, unlike the calls above that return 1, and sets
		// ackLen[0] to the number of reply bytes.
		assertEquals(0, jni.Mini_psam_apdu(hex("0084000008"), (char) 5, (byte) 0, ack, ackLen));
		assertArrayEquals(hex("9000"), java.util.Arrays.copyOf(ack, ackLen[0]));
		Psam_information_cls info = new Psam_information_cls();
		// Given JniCall.CARA_KEY twice, the call fills all three arrays of the holder.
		assertEquals(0, jni.Mini_psam_information_get(info, (byte) 0, JniCall.CARA_KEY, JniCall.CARA_KEY));
		assertTrue(info.terminal_no.length > 0 && info.key_version.length > 0 && info.device_sn.length > 0);

		byte[] out = new byte[16];
		// With a fifth argument of 0, the call writes 8 bytes for an 8-byte input; with 1, a
		// 16-byte input fills all 16 bytes of out, and a length of 12 is refused.
		assertEquals(0, jni.Mini_psam_des_encrypt(hex("0123456789ABCDEF"), (byte) 8, (byte) 0,
				hex("133457799BBCDFF1133457799BBCDFF1"), (byte) 0, out));
		assertArrayEquals(hex("85E813540F0AB405"), java.util.Arrays.copyOf(out, 8));
		byte[] sm4 = hex("0123456789ABCDEFFEDCBA9876543210");
		assertEquals(0, jni.Mini_psam_des_encrypt(sm4, (byte) 16, (byte) 0, sm4, (byte) 1, out));
		assertArrayEquals(hex("681EDF34D206965E86B3E94F536E4246"), out);
		assertNotEquals(0, jni.Mini_psam_des_encrypt(sm4, (byte) 12, (byte) 0, sm4, (byte) 1, out));

		byte[] id = new byte[32], date = new byte[16];
		// The ID comes with a date of exactly 8 characters; a key other than CARA_KEY is refused.
		assertEquals(0, jni.Mini_psam_id_get((byte) 0, JniCall.CARA_KEY, id, date));
		assertTrue(text(id).length() > 0 && text(date).length() == 8);
		assertNotEquals(0, jni.Mini_psam_id_get((byte) 0, new byte[16], id, date));
	}

	@Test
	public void psamPinCountsDownAndChanges() {
		byte[] left = new byte[1];
		byte[] wrong = "000000".getBytes(), pin = "123456".getBytes(), next = "654321".getBytes();
		// Each wrong PIN lowers left[0], 2 then 1, and the right one sets it back to 3; after
		// modify, the old PIN fails and the new one passes.
		assertNotEquals(0, jni.Mini_psam_poweron_password_vef(wrong, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
		assertEquals(2, left[0]);
		assertNotEquals(0, jni.Mini_psam_poweron_password_vef(wrong, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
		assertEquals(1, left[0]);
		assertEquals(0, jni.Mini_psam_poweron_password_vef(pin, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
		assertEquals(3, left[0]);
		assertEquals(0, jni.Mini_psam_poweron_password_modify(pin, (byte) 6, next, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
		assertNotEquals(0, jni.Mini_psam_poweron_password_vef(pin, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
		assertEquals(0, jni.Mini_psam_poweron_password_vef(next, (byte) 6, left, (byte) 0, JniCall.CARA_KEY));
	}

	@Test
	public void simCard() {
		byte[] buf = new byte[32], len = new byte[1];
		// The ICCID comes back as 20 digit characters, with len[0] = 20.
		assertEquals(0, jni.Mini_sim_iccid_get(buf, len));
		assertEquals(20, len[0]);
		assertTrue(text(buf).matches("\\d{20}"));
		byte[] res = new byte[1], sim2g = new byte[16], len2g = new byte[1], sim3g = new byte[40], len3g = new byte[1];
		// Blank check returns 1 before the IMSI write and 2 after it, and then gives back the
		// written value in sim2g.
		assertEquals(1, jni.Mini_sim_blank_check((byte) 0, res, sim2g, len2g, sim3g, len3g));
		assertEquals(0, jni.Mini_sim_imsi_write("460001234".getBytes(), "460001234567890".getBytes()));
		assertEquals(2, jni.Mini_sim_blank_check((byte) 0, res, sim2g, len2g, sim3g, len3g));
		assertEquals("460001234", new String(sim2g, 0, len2g[0]));

		assertEquals(1, jni.Mini_sim_smsc_write(new byte[20], (byte) 0));
		assertEquals(0, jni.Mini_sim_smsc_write("+8613800250500,000000".getBytes(), (byte) 0));
		byte[] spn = "CMCC".getBytes();
		// info write returns 1 for 8 in the first argument, 2 for 2 in the second, and 0 for 0, 0;
		// a read of index 0 returns the written text, and index 7 gives -2.
		assertEquals(1, jni.Mini_sim_info_write((byte) 8, (byte) 0, (byte) 4, spn, (byte) 0));
		assertEquals(2, jni.Mini_sim_info_write((byte) 0, (byte) 2, (byte) 4, spn, (byte) 0));
		assertEquals(0, jni.Mini_sim_info_write((byte) 0, (byte) 0, (byte) 4, spn, (byte) 0));
		assertEquals(0, jni.Mini_sim_info_read((byte) 0, (byte) 0, len, buf, (byte) 0));
		assertEquals("CMCC", new String(buf, 0, len[0]));
		assertEquals(-2, jni.Mini_sim_info_read((byte) 7, (byte) 0, len, buf, (byte) 0));
	}

	@Test
	public void printerPutsTextOnPaper() throws Exception {
		// Printing before Mini_printer_start fails with -1.
		assertEquals(-1, jni.Mini_printer_font_print((byte) 0, "x".getBytes()));
		assertEquals(1, jni.Mini_printer_start());
		assertEquals(-1, jni.Mini_printer_density_set((byte) 16));
		assertEquals(1, jni.Mini_printer_density_set((byte) 8));
		assertEquals(1, jni.Mini_printer_parameter_set(new byte[4]));
		assertEquals(0, jni.Mini_printer_status_get());
		assertEquals(0, jni.Mini_printer_IsPaperExist());
		assertEquals(-1, jni.Mini_printer_bmp_print((short) 384, (short) 1, new byte[48], (byte) 0, (byte) 0));
		assertEquals(-1, jni.Mini_printer_bmp_print((short) 8, (short) 100, new byte[100], (byte) 0, (byte) 0));
		PrintStream out = System.out;
		ByteArrayOutputStream paper = new ByteArrayOutputStream();
		// Printed output goes to System.out, so it is captured in UTF-8, and finally restores
		// System.out even when an assertion fails.
		System.setOut(new PrintStream(paper, true, "UTF-8"));
		try {
			assertEquals(1, jni.Mini_printer_font_print((byte) 0, "姓名:张三\0".getBytes("GBK")));
			assertEquals(1, jni.Mini_printer_bmp_print((short) 8, (short) 1, new byte[] { (byte) 0xF0 }, (byte) 0, (byte) 0));
		} finally {
			System.setOut(out);
		}
		// Text prints up to its zero byte plus a newline. Bitmap byte 0xF0 prints one 8-wide row,
		// high bit first, with set bits as '#' and clear bits as spaces.
		assertEquals("姓名:张三\n####    \n", paper.toString("UTF-8"));
		byte[] over = { 1 };
		assertEquals(0, jni.Mini_printer_IsPrintOver(over));
		assertEquals(0, over[0]);
		int[] temp = new int[1];
		assertEquals(0, jni.Mini_printer_TempDet(temp));
		assertTrue(temp[0] > 0);
		assertEquals(1, jni.Mini_printer_stop());
	}

	@Test
	public void contactlessCard() {
		byte[] type = new byte[1], serial = new byte[8], res = new byte[32];
		int[] len = new int[1];
		// Search reports type 0xA1 and a serial starting with 0x08; after halt the card counts as
		// removed, and a new search fails with -1.
		assertEquals(1, jni.Mini_rfid_search((byte) 0, type, serial));
		assertEquals((byte) 0xA1, type[0]);
		assertEquals(0x08, serial[0]);
		assertEquals(1, jni.Mini_rfid_send_apdu(hex("00A40400"), 4, res, len));
		assertEquals(2, len[0]);
		assertEquals((byte) 0x90, res[0]);
		assertEquals(0, jni.Mini_rfid_card_is_remove());
		assertEquals(1, jni.Mini_rfid_halt());
		assertEquals(1, jni.Mini_rfid_card_is_remove());
		assertEquals(-1, jni.Mini_rfid_search((byte) 0, type, serial));
		assertEquals(1, jni.Mini_rfid_close());
	}

	@Test
	public void swipeKeysAndModem() {
		byte[] track = new byte[128];
		// Swipe and key reads return -1 until JniCall.swipedTrack or pressedKey is set; then the
		// track comes back as text and the key as the return value.
		assertEquals(-1, jni.Mini_magnetic_swipe(track, (byte) 1));
		JniCall.swipedTrack = ";6222020200112233445=49121200000000000?";
		assertEquals(1, jni.Mini_magnetic_swipe(track, (byte) 1));
		assertEquals(";6222020200112233445=49121200000000000?", text(track));
		assertEquals(-1, jni.Mini_key_get_key((byte) 1));
		JniCall.pressedKey = 5;
		assertEquals(5, jni.Mini_key_get_key((byte) 1));
		assertEquals(1, jni.Mini_key_keep_switch((byte) 1));

		byte[] data = new byte[64];
		int[] len = new int[1];
		assertEquals(0, jni.Mini_modem_init());
		// The modem gives one ready line after init and another only after reset; a read in
		// between fails.
		assertEquals(0, jni.Mini_modem_rec_data(data, len, (byte) 1));
		assertEquals("RDY\r\n", new String(data, 0, len[0]));
		assertNotEquals(0, jni.Mini_modem_rec_data(data, len, (byte) 1));
		assertEquals(0, jni.Mini_modem_reset());
		assertEquals(0, jni.Mini_modem_rec_data(data, len, (byte) 1));
		assertEquals(0, jni.Mini_modem_deinit());
	}

	@Test
	public void ps2PortLoopsBackAndBlockingReadEnds() throws Exception {
		assertEquals(0, jni.Mini_ps2_init());
		// Both init forms return 0, and written bytes are read back from the same port; a second
		// read with nothing left returns -1.
		assertEquals(0, jni.Mini_ps2_init(115200, 8, 1, 0));
		assertEquals(0, jni.Mini_ps2_write("hello".getBytes(), (short) 5));
		byte[] data = new byte[16];
		short[] len = new short[1];
		assertEquals(0, jni.Mini_ps2_read(data, len, 100));
		assertEquals("hello", new String(data, 0, len[0]));
		assertEquals(-1, jni.Mini_ps2_read(data, len, 100));

		final int[] result = { 0 };
		Thread reader = new Thread() {
			public void run() {
				result[0] = jni.Mini_ps2_read(new byte[16], new short[1]);
			}
		};
		reader.start();
		// Waits until the reader is parked in WAITING, so the read with no timeout is surely
		// blocked before the other calls run.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		assertEquals(1, jni.Mini_buzzer_switch((byte) 0)); // the lock is free while the read waits
		// read_exit wakes the blocked read, which then returns -1; join is bounded at 2 seconds so
		// that a stuck read fails the assertion.
		assertEquals(0, jni.Mini_ps2_read_exit());
		reader.join(2000);
		assertEquals(-1, result[0]);
		assertEquals(0, jni.Mini_ps2_deinit());
	}
}

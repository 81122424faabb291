// STAND-IN for the terminal's native device layer (see the class comment and README.md).
package slam.ajni;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * STAND-IN for the terminal's native device layer (libajni), which only exists on the handheld
 * terminal. One simulated terminal held in memory: each call does the plain thing with its input
 * and answers with the return conventions of AJniMethod's javadoc. No hardware is rebuilt.
 *
 * The static fields below are the simulated hardware, which a test or the example may set before
 * the calls; everything a call writes (PIN, SIM records, PS2 data, printer state) is kept per
 * instance, the way the device keeps it while the library holds it.
 */
public class JniCall {
	private static final Charset GBK = Charset.forName("GBK");

	public static byte manufacturer = 2;
	/** Answer of version type 5; null makes that query fail. */
	public static String model = "M66";
	public static byte batteryType = 1;
	/** Hundredths of a volt. */
	public static short batteryVoltage = 812;
	public static boolean batteryUpdateOk = true;
	/** Track data of the next swiped card, taken by one swipe; null: nothing is swiped. */
	public static String swipedTrack = null;
	/** Code of the next pressed key, taken by one read; 0: no key is pressed. */
	public static int pressedKey = 0;
	/** The PSAM chip's characteristic key and power-on PIN. */
	public static final byte[] CARA_KEY = "0123456789ABCDEF".getBytes();
	public static final byte[] DEFAULT_PIN = "123456".getBytes();
	/** Every call the device answered, counted. */
	public static final AtomicInteger calls = new AtomicInteger();

	private byte[] mPin = DEFAULT_PIN.clone();
	private int mPinTries = 3;
	private byte[] mImsi1 = null;
	private byte[] mImsi2 = null;
	private byte[] mSmsc = null;
	private final Map<Integer, byte[]> mSimInfo = new HashMap<Integer, byte[]>();
	private boolean mPrinterOn = false;
	private boolean mCardInField = true;
	private boolean mModemReady = false;
	private final StringBuilder mPs2 = new StringBuilder();
	private boolean mPs2Exit = false;

	private static int call() {
		return calls.incrementAndGet();
	}

	private static boolean in(int value, int min, int max) {
		return value >= min && value <= max;
	}

	/** Copies text into buf as a C string, cut to fit; returns its length. */
	private static int put(byte[] text, byte[] buf) {
		int n = Math.min(text.length, buf.length - 1);
		System.arraycopy(text, 0, buf, 0, n);
		buf[n] = 0;
		return n;
	}

	public int Mini_Init() { call(); return 1; }
	public int Mini_release() { call(); return 1; }
	public int Mini_log_switch(byte log_sw) { call(); return 1; }
	public int Mini_wait_timeout_set(int timeout) { call(); return 1; }

	public int Mini_manufacturers_get(byte[] byteCode) {
		call();
		byteCode[0] = manufacturer;
		return 1;
	}

	public int Mini_version_get(byte ver_type, byte[] szVersion) {
		call();
		String[] names = { "base", "jni", "uapi", "exapi", "bapi" };
		if (ver_type == 5) {
			if (model == null)
				return -1;
			put(model.getBytes(GBK), szVersion);
			return 1;
		}
		if (!in(ver_type, 0, 4))
			return -1;
		put((names[ver_type] + " V1.0.0").getBytes(GBK), szVersion);
		return 1;
	}

	public int Mini_battery_detect(byte[] szBatType, short[] szBatVoltage) {
		call();
		szBatType[0] = batteryType;
		szBatVoltage[0] = batteryVoltage;
		return 1;
	}

	public int Mini_battery_update(byte szBatType, short szBatVoltage) {
		call();
		return batteryUpdateOk ? 1 : -1;
	}

	public int Mini_buzzer_switch(byte buzzer_sw) {
		call();
		return in(buzzer_sw, 0, 1) ? 1 : -1;
	}

	public int Mini_led_switch(byte led_type, byte led_sw) {
		call();
		return in(led_type, 0, 1) && in(led_sw, 0, 1) ? 1 : -1;
	}

	public byte Mini_psam_Detect() {
		call();
		return 1;
	}

	public int Mini_psam_slotidx_sel(byte slotidx) {
		call();
		return in(slotidx, 1, 3) ? 1 : -1;
	}

	public byte Mini_psam_apdu(byte[] apdu, char apdu_len, byte card_no, byte[] ack, char[] ack_len) {
		call();
		ack[0] = (byte) 0x90;
		ack[1] = 0x00;
		ack_len[0] = 2;
		return 0;
	}

	public byte Mini_psam_information_get(Psam_information_cls info, byte card_no, byte[] cara_key, byte[] app_key) {
		call();
		info.terminal_no = "T0000001".getBytes();
		info.key_version = new byte[] { 0x01 };
		info.device_sn = "SN20160001".getBytes();
		return 0;
	}

	public byte Mini_psam_des_encrypt(byte[] data_in, byte len, byte card_no, byte[] cara_key, byte type, byte[] data_out) {
		call();
		byte[] data = Arrays.copyOf(data_in, len & 0xff);
		try {
			if (type == 0) {
				if (data.length % 8 != 0)
					return 1;
				// a 16-byte key is the two-key form K1 K2 K1
				byte[] key = cara_key.length == 16 ? Arrays.copyOf(cara_key, 24) : cara_key;
				if (cara_key.length == 16)
					System.arraycopy(cara_key, 0, key, 16, 8);
				Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
				System.arraycopy(cipher.doFinal(data), 0, data_out, 0, data.length);
				return 0;
			}
			if (type == 1 && data.length % 16 == 0) {
				SM4Engine sm4 = new SM4Engine();
				sm4.init(true, new KeyParameter(cara_key, 0, 16));
				for (int i = 0; i < data.length; i += 16)
					sm4.processBlock(data, i, data_out, i);
				return 0;
			}
		} catch (Exception e) {
			System.out.println(" JniCall: encrypt failed " + e);
		}
		return 1;
	}

	public byte Mini_psam_id_get(byte card_no, byte[] card_key, byte[] card_id, byte[] date) {
		call();
		if (!Arrays.equals(card_key, CARA_KEY))
			return 1;
		put("8800000000000001".getBytes(), card_id);
		put("20301231".getBytes(), date);
		return 0;
	}

	/** 0 when pin is the stored PIN; each miss takes one of 3 tries, and none left locks it. */
	private byte checkPin(byte[] pin, byte pin_len, byte[] leave_time) {
		boolean ok = mPinTries > 0 && Arrays.equals(Arrays.copyOf(pin, pin_len), mPin);
		mPinTries = ok ? 3 : Math.max(mPinTries - 1, 0);
		leave_time[0] = (byte) mPinTries;
		return (byte) (ok ? 0 : 1);
	}

	public byte Mini_psam_poweron_password_vef(byte[] pin, byte pin_len, byte[] leave_time, byte card_no, byte[] cara_key) {
		call();
		return checkPin(pin, pin_len, leave_time);
	}

	public byte Mini_psam_poweron_password_modify(byte[] old_pin, byte old_pin_len, byte[] new_pin, byte new_pin_len, byte[] leave_time, byte card_no, byte[] cara_key) {
		call();
		byte res = checkPin(old_pin, old_pin_len, leave_time);
		if (res == 0)
			mPin = Arrays.copyOf(new_pin, new_pin_len);
		return res;
	}

	public byte Mini_sim_iccid_get(byte[] iccid, byte[] len) {
		call();
		len[0] = (byte) put("89860012345678901234".getBytes(), iccid);
		return 0;
	}

	public byte Mini_sim_blank_check(byte sim_type, byte[] check_res, byte[] sim2g, byte[] sim2g_len, byte[] sim3g, byte[] sim3g_len) {
		call();
		if (mImsi1 == null) {
			check_res[0] = 1;
			return 1;
		}
		check_res[0] = 2;
		sim2g_len[0] = (byte) put(mImsi1, sim2g);
		sim3g_len[0] = (byte) put(mImsi2, sim3g);
		return 2;
	}

	public byte Mini_sim_imsi_write(byte[] imsi1, byte[] imsi2) {
		call();
		mImsi1 = imsi1.clone();
		mImsi2 = imsi2.clone();
		return 0;
	}

	public int Mini_sim_smsc_write(byte[] smsc, byte card_no) {
		call();
		if (smsc.length != 21)
			return 1;
		mSmsc = smsc.clone();
		return 0;
	}

	public int Mini_sim_info_write(byte msg_type, byte rec_id, byte msg_len, byte[] msg, byte card_no) {
		call();
		if ((msg_type & 0xff) > 7)
			return 1;
		if ((rec_id & 0xff) > 1)
			return 2;
		mSimInfo.put((int) msg_type, Arrays.copyOf(msg, msg_len & 0xff));
		return 0;
	}

	public int Mini_sim_info_read(byte msg_type, byte rec_id, byte[] msg_len, byte[] msg, byte card_no) {
		call();
		if ((msg_type & 0xff) > 6)
			return -2;
		byte[] stored = mSimInfo.containsKey((int) msg_type) ? mSimInfo.get((int) msg_type) : new byte[0];
		System.arraycopy(stored, 0, msg, 0, stored.length);
		msg_len[0] = (byte) stored.length;
		return 0;
	}

	public int Mini_printer_status_get() { call(); return 0; }
	public int Mini_printer_parameter_set(byte[] data) { call(); return 1; }
	public byte Mini_printer_IsPaperExist() { call(); return 0; }

	public int Mini_printer_font_print(byte print_type, byte[] str) {
		call();
		if (!mPrinterOn)
			return -1;
		int len = 0;
		while (len < str.length && str[len] != 0)
			len++;
		System.out.println(new String(str, 0, len, GBK));
		return 1;
	}

	/** Prints the 1-bit bitmap, one text row a dot row, '#' for a black dot. */
	public int Mini_printer_bmp_print(short width, short high, byte[] bmp, byte location, byte space) {
		call();
		if (!mPrinterOn || !in(width, 1, 383) || !in(high, 1, 99))
			return -1;
		int rowBytes = (width + 7) / 8;
		for (int y = 0; y < high; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < width; x++)
				row.append((bmp[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0 ? '#' : ' ');
			System.out.println(row);
		}
		return 1;
	}

	public int Mini_printer_start() { call(); mPrinterOn = true; return 1; }
	public int Mini_printer_stop() { call(); mPrinterOn = false; return 1; }

	public int Mini_printer_density_set(byte density) {
		call();
		return in(density, 0, 15) ? 1 : -1;
	}

	public byte Mini_printer_IsPrintOver(byte[] result) {
		call();
		result[0] = 0;
		return 0;
	}

	public byte Mini_printer_TempDet(int[] temperature) {
		call();
		temperature[0] = 35;
		return 0;
	}

	public int Mini_rfid_search(byte mode, byte[] cardtype, byte[] serilano) {
		call();
		if (!mCardInField)
			return -1;
		cardtype[0] = (byte) 0xA1;
		System.arraycopy(new byte[] { 0x08, (byte) 0xEC, (byte) 0x90, 0x57 }, 0, serilano, 0, 4);
		return 1;
	}

	public int Mini_rfid_send_apdu(byte[] apdu, int len, byte[] res_apdu, int[] res_len) {
		call();
		if (!mCardInField)
			return -1;
		res_apdu[0] = (byte) 0x90;
		res_apdu[1] = 0x00;
		res_len[0] = 2;
		return 1;
	}

	public int Mini_rfid_card_is_remove() { call(); return mCardInField ? 0 : 1; }
	public int Mini_rfid_halt() { call(); mCardInField = false; return 1; }
	public int Mini_rfid_close() { call(); mCardInField = false; return 1; }

	public int Mini_magnetic_swipe(byte[] result, byte timeout) {
		call();
		String track = swipedTrack;
		swipedTrack = null;
		if (track == null)
			return -1;
		put(track.getBytes(), result);
		return 1;
	}

	public int Mini_modem_init() { call(); mModemReady = true; return 0; }
	public int Mini_modem_reset() { call(); mModemReady = true; return 0; }
	public int Mini_modem_deinit() { call(); mModemReady = false; return 0; }

	public int Mini_modem_rec_data(byte[] rec_data, int[] rec_len, byte timeout) {
		call();
		if (!mModemReady)
			return -1;
		mModemReady = false;
		rec_len[0] = put("RDY\r\n".getBytes(), rec_data);
		return 0;
	}

	public int Mini_key_get_key(byte timeout) {
		call();
		int key = pressedKey;
		pressedKey = 0;
		return key > 0 ? key : -1;
	}

	public int Mini_key_keep_switch(byte key_sound_sw) { call(); return 1; }
	public int Mini_audio_init() { call(); return 1; }
	public int Mini_audio_switch(byte on1_off0) { call(); return 1; }
	public int Mini_audio_deinit() { call(); return 1; }
	public int Mini_dataflash_detect() { call(); return 1; }

	public int Mini_camera_switch(byte camera_sw) {
		call();
		return in(camera_sw, 0, 2) ? 1 : -1;
	}

	public int Mini_ps2_init(int baudrate, int databits, int stopbits, int parity) { call(); return 0; }
	public int Mini_ps2_deinit() { call(); return 0; }

	/** The port is looped back: what is written here is what the read side gets. */
	public synchronized int Mini_ps2_write(byte[] data, short len) {
		call();
		mPs2.append(new String(data, 0, len, Charset.forName("ISO-8859-1")));
		notifyAll();
		return 0;
	}

	/** Waits up to timeout ms (-1: no limit) for data; -1 on timeout or Mini_ps2_read_exit. */
	public synchronized int Mini_ps2_read(byte[] data, short[] len, int timeout) {
		call();
		long end = System.currentTimeMillis() + timeout;
		try {
			while (mPs2.length() == 0 && !mPs2Exit) {
				long left = end - System.currentTimeMillis();
				if (timeout != -1 && left <= 0)
					return -1;
				wait(timeout == -1 ? 0 : left);
			}
		} catch (InterruptedException e) {
			return -1;
		}
		if (mPs2Exit) {
			mPs2Exit = false;
			return -1;
		}
		int n = Math.min(data.length, mPs2.length());
		System.arraycopy(mPs2.substring(0, n).getBytes(Charset.forName("ISO-8859-1")), 0, data, 0, n);
		mPs2.delete(0, n);
		len[0] = (short) n;
		return 0;
	}

	public synchronized int Mini_ps2_read_exit() {
		call();
		mPs2Exit = true;
		notifyAll();
		return 0;
	}
}

package slam.ajni;

import android.content.Context;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import scan.idcard.reg.Common;

public class AJniMethod {
	private JniCall m_jni = new JniCall();	
	private Common m_common = Common.getInstance();
	/**
	 * Single permit, so at most one native call runs at a time. Every wrapper below takes it
	 * around its JniCall call, and so do the detect and update calls the battery thread makes
	 * every 1.5 s. Mini_ps2_read, Mini_camera_switch and the m_common camera calls do not take it.
	 */
	private Semaphore m_sem = new Semaphore(1);
	
	//电池检测线程	
	private Semaphore mBatDetExit = new Semaphore(0);
	/**
	 * Last battery type and voltage that both detect and update accepted. Voltage is in hundredths
	 * of a volt, so 1020 means 10.20 V.
	 */
	private byte mBatType;
	private short mBatVol;	
	
	/**
	 * Guards Mini_Init and Mini_release. A second init neither reruns baseInit nor starts a second
	 * battery thread, and a release without init returns 1 without touching the device.
	 */
	private boolean mInitok = false;
	/**
	 * Stays 0 until baseInit reaches the version query. A failed query gives 1, not 0. Camera init
	 * passes 80 only for type 1, so types 0 and 2 both give 50.
	 */
	private int mType = 0; // 0:unknown, 1:M66, 2:其他

	public AJniMethod()
	{	
	}
	
	////////////////////////////////内部实现函数//////////////////////////////////
	// 基础模块初始化
	private int baseInit()
	{
		// One 128-byte buffer is reused for the manufacturer code and then the version string. Any
		// bytes the version call does not overwrite still hold manufacturer data when the string
		// is parsed.
		byte[] tempbuf = new byte[128];
		// Native init must report exactly 1. Any other value, including 0, aborts before mInitok
		// is set.
		int res = m_jni.Mini_Init();
		if (res != 1) {
	    	System.out.println(" AJni: Mini_Init res=" + res);
	        return -1;
		}		
		res = m_jni.Mini_manufacturers_get(tempbuf);
		if (res != 1) {
	    	System.out.println(" AJni: Mini_manufacturers_get res=" + res);
	        return -1;
		}			
		// Only a manufacturer code of 2 in the first byte is accepted. Any other value makes init
		// fail after the native Mini_Init has already run.
		if (tempbuf[0] != 2) {
	    	System.out.println(" AJni: factory code=" + tempbuf[0]);
	        return -1;
		}
		// Version type 5 is queried to tell terminal types apart. Only -1 counts as failure here;
		// any other result, even 0, leads to the buffer being parsed.
		res = m_jni.Mini_version_get((byte) 5, tempbuf);
		if (res == -1) {
			// If the version cannot be read, the type falls back to 1, the same as a matched
			// "M66".
			mType = 1;
	    	System.out.println(" AJni: get terminal type failed");
		}
		else {
			// Built from all 128 bytes with the platform default charset, so trailing zero bytes
			// end up in the string. indexOf still finds "M66" at any position.
			String tempstr = new String(tempbuf);
			mType = (tempstr.indexOf("M66") != -1 ? 1 : 2);
	    	System.out.println(" AJni: terminal type=" + mType);
		}
		// Audio init and switch results are ignored, so mInitok is set even if either of them
		// fails.
		Mini_audio_init();
		Mini_audio_switch((byte)1);
		mInitok = true;
		
		return 1;
	}
	
	//开启电池检测线程
	private void batteryDetStart()
	{
		// Nothing joins this thread. Mini_release only posts a permit and returns, so the thread
		// may still finish one detect and update pair after release has begun.
		new Thread(){
			@Override
			public void run() {
				byte[] pwr_type = new byte[2];
				short[] pwr_vol = new short[2];
				try {
			    	System.out.println(" AJni: battery detect proc running...");
					// Waits up to 1500 ms for the exit permit. A timeout means run one poll; a
					// permit means leave the loop. Polls therefore come about every 1.5 s plus the
					// time the two native calls take, including any wait for m_sem.
					while (!mBatDetExit.tryAcquire(1500, TimeUnit.MILLISECONDS)) {
							// Detect and update each acquire m_sem on their own, so other wrappers
							// can run between the two calls.
							if (Mini_battery_detect(pwr_type, pwr_vol) == 1) {
								// The cached values change only when both calls return 1. A failed
								// poll keeps the previous reading.
								if (Mini_battery_update(pwr_type[0], pwr_vol[0]) == 1) {
									mBatType = pwr_type[0];
									mBatVol = pwr_vol[0];
								}
							}
							continue;
				    	}
					System.out.println(" AJni: battery detect proc exit...");
				}
				catch (InterruptedException ex) {
				}
			}
		}.start();
	}
	
	//注销电池检测线程
	private void batteryDetExit()
	{
		mBatDetExit.release();
	}
	

	
	////////////////////////////////对外调用的JNI函数/////////////////////////////////
	/**
	 * 初始化终端
	 * @return
	 */
    public int Mini_Init() {
    	// Repeated calls after a successful init return 1 at once, with no native calls.
    	if (mInitok)
    		return 1;
    	// On failure mInitok stays false and no battery thread starts, so the caller can call
    	// Mini_Init again.
    	if (baseInit() == -1)
    		return -1;
		// The thread starts only after baseInit succeeded, so its polls never come before the
		// native init.
		batteryDetStart();
        return 1;
    }
    
    /**
     * 去初始化
     * @return 1：成功 
     */
    public int Mini_release() {
    	if (!mInitok)
    		return 1;
    	try {
    		// Steps run in reverse of baseInit: signal the battery thread, switch audio off,
    		// deinit audio, then release the native layer.
    		batteryDetExit();
    		Mini_audio_switch((byte)0);
			Mini_audio_deinit();
	    	m_sem.acquire();
	    	int res = m_jni.Mini_release();
	    	m_sem.release();
	    	// Cleared whatever the native release returned, so a later Mini_Init runs baseInit
	    	// again.
	    	mInitok = false;
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	// Reached only when the thread was interrupted while waiting for m_sem. Returning -1 then
    	// matches the other wrappers' failure value.
    	return -1;
    }
    
    /**
     * 设置底层执行调试信息是否打印
     * @param log_sw 1 打印信息	0 关闭保存
     * @return 1 成功 -1 失败 -2 文件操作失败
     */
    public int Mini_log_switch(byte log_sw) {    	
    	// Every wrapper below follows the same pattern: take m_sem, make one native call, release
    	// m_sem and return the result unchanged. An interrupt while waiting gives -1. Success
    	// codes differ per call (some use 1, others 0), so each result must be checked against
    	// that call's own convention.
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_log_switch(log_sw);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	
    }
    
    /**
     * 设置接收数据超时时间
     * @param timeout，以10ms为单位
     * @return 1 成功 -1 失败
     */
    public int Mini_wait_timeout_set(int timeout) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_wait_timeout_set(timeout);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;   	
    }
    
    /**
     * 获取设备生产厂家代码
     * @param byteCode:              id 指定位置 默认ff 默认sdk号
     * @return                                 1 成功 -1 失败
     */
    public int Mini_manufacturers_get(byte[] byteCode) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_manufacturers_get(byteCode);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;   	
    }
    
    /**
     * 获取设备版本
     * @param ver_type              0 底层 1jni 2uapi 3exapi 4bapi
     * @param szVersion             获取的版本
     * @return                      1 成功 -1 失败
     */
    public int Mini_version_get(byte ver_type, byte[] szVersion)
    {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_version_get(ver_type, szVersion);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;   	 	
    }
    
    /**
     * 实时检测电池类型和电压
     * @param szBatType             0：线充               1：电池
     * @param szBatVoltage          电池电压  例如1020 代表10.20V
     * @return                      1 成功 -1 失败
     */
    public int Mini_battery_detect(byte[] szBatType, short[] szBatVoltage) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_battery_detect(szBatType, szBatVoltage);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;  	
    }
    
    /**
     * 上报电池信息
     * @return                      1 成功 -1失败
     */
    public int Mini_battery_update(byte szBatType, short szBatVoltage) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_battery_update(szBatType, szBatVoltage);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }    
    
    
    /**
     * 蜂鸣器开关
     * @param buzzer_sw   1开 0关
     * @return 1成功 -1失败
     */
    public int Mini_buzzer_switch(byte buzzer_sw) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_buzzer_switch(buzzer_sw);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;     	
    }
    
    /**
     * 指示灯控制
     * @param led_type             	   0电源灯 1功能灯
     * @param led_sw                1开 0关
     * @return                        1成功 -1失败
     */
    public int Mini_led_switch(byte led_type, byte led_sw) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_led_switch(led_type, led_sw);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	
    }

    /**
     * 检测安全芯片是否插入
     * @return                       0没有 1一个槽 2两个槽 3三个槽 >3错误
     */
    public byte Mini_psam_Detect() {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_Detect();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	// An interrupt returns byte -1, which is none of the 0 to 3 slot counts.
    	return -1;		
    }

    /**
     * 安全芯片槽选择
     * @param slotidx              1~3
     * @return                     1成功 -1失败 
     */
    public int Mini_psam_slotidx_sel(byte slotidx) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_psam_slotidx_sel(slotidx);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;     	
    }

    /**
     * 安全芯片发送APDU
     * @param apdu                 apdu数据
     * @param apdu_len             数据长度
     * @param card_no              卡号
     * @param ack                  回送数据
     * @param ack_len              ack_len[0]为数据长度
     * @return                     0成功其他失败
     */
    public byte Mini_psam_apdu(byte[] apdu, char apdu_len, byte card_no, byte[] ack, char[] ack_len) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_apdu(apdu, apdu_len, card_no, ack, ack_len);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	
    }

    /**
     * 安全芯片获取信息
     * @param info                 输出参数 0：终端机编号，1：密钥版本号，2：设备序号
     * @param card_no              卡号
     * @param cara_key             特征值密码
     * @param app_key              app密码
     * @return                     0成功其他失败
     */
    public byte Mini_psam_information_get(Psam_information_cls info, byte card_no, byte[] cara_key, byte[] app_key) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_information_get(info, card_no, cara_key, app_key);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;  		
    }

    /**
     * 安全芯片数据加密
     * @param data_in              需要加密的数据
     * @param len                  数据长度
     * @param card_no              卡号
     * @param cara_key             加密密码
     * @param type                 0,使用tdes加密方式,1,使用sm4加密方式
     * @param data_out             加密后的数据
     * @return                     0成功 其他失败
     */
    public byte Mini_psam_des_encrypt(byte[] data_in, byte len, byte card_no, byte[] cara_key, byte type, byte[] data_out) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_des_encrypt(data_in, len, card_no, cara_key, type, data_out);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	
   	
    }

    /**
     * 安全芯片获取卡号
     * @param card_no              卡号
     * @param card_key             特征值密码
     * @param card_id              返回卡ID
     * @param date                 返回卡服务有效期
     * @return                     0密码正确 其他密码错误
     */
    public byte Mini_psam_id_get(byte card_no, byte[] card_key, byte[] card_id, byte[] date) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_id_get(card_no, card_key, card_id, date);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	 	
    }

    /**
     * 安全芯片开机密码验证
     * @param pin                   输入密码
     * @param pin_len               密码长度
     * @param leave_time            返回剩余重试次数
     * @param card_no               卡号
     * @param cara_key              特征值密码
     * @return                      0密码正确 其他密码错误
     */
    public byte Mini_psam_poweron_password_vef(byte[] pin, byte pin_len, byte[] leave_time, byte card_no, byte[] cara_key) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_poweron_password_vef(pin, pin_len, leave_time, card_no, cara_key);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;  	
    }

    /**
     * 安全芯片开机密码修改
     * @param old_pin               旧密码
     * @param old_pin_len           旧密码长度
     * @param new_pin               新密码
     * @param new_pin_len           新密码长度
     * @param leave_time            剩余重试次数
     * @param card_no               卡号
     * @param cara_key              特征值密码
     * @return                      0密码修改成功 其他失败
     */
    public byte Mini_psam_poweron_password_modify(byte[] old_pin, byte old_pin_len, byte[] new_pin, byte new_pin_len, byte[] leave_time, byte card_no, byte[] cara_key) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_psam_poweron_password_modify(old_pin, old_pin_len, new_pin, new_pin_len, leave_time, card_no, cara_key);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;   	
    	
    }

    /**
     * 安全芯片GPRS获取iccid
     * @param iccid                 返回iccid
     * @param len                   返回长度
     * @return                      0成功 其他失败
     * 
     */
    public byte Mini_sim_iccid_get(byte[] iccid, byte[] len) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_sim_iccid_get(iccid, len);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }

   /* 
    * 安全芯片GPRS blank check
    * @param sim_type 		         SIM卡类型 0:2g or 3g 1:4g
    * @param sim2g/sim3g            2g/3g上报IMSI 9位数字
    * @return  				     1:空卡  2:非空卡 -1:检测失败
    */
    public byte Mini_sim_blank_check(byte sim_type, byte[] check_res, byte[] sim2g, byte[] sim2g_len, byte[] sim3g, byte[] sim3g_len) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_sim_blank_check(sim_type, check_res, sim2g, sim2g_len, sim3g, sim3g_len);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }

    /*
     * 安全芯片GPRS IMSI写入
     * @param imsi1                  2G ,3G卡的IMSI码 9位数字
     * @param imsi2      			 4G卡的IMSI码32个字节
     * @return  0:成功 其他：失败
     */
    public byte Mini_sim_imsi_write(byte[] imsi1, byte[] imsi2) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_sim_imsi_write(imsi1, imsi2);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }
    
    /*
     * GPRS模块 SIM卡SMSC中心号写入
     * @param smsc                 SMSC字符串
     * @param card_no           	 SIM卡号
     * @return  0:成功
     * @return  1： SMSC字符串格式不等于 21字节(包括','分割符)
     * @return  2： 打开SIM卡错误
     * @return  3：读取EF文件错误
     * @return  4： 写SMSC号错误
     */
    public int Mini_sim_smsc_write(byte[] smsc, byte card_no) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_sim_smsc_write(smsc, card_no);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }
    
    /**
     * GPRS模块 SIM卡业务相关信息写入
     * @param msg_type           信息类型 0:SPN; 1:Phase; 2:IMSI高位; 3:MSISDN第二位; 4:GID1; 5:GID2;6: iccid
     * @param rec_id              记录序号	0: DF_GSM (IMSI等相关信息);    DF_when there are dedicated files
     * 							1: DF_GSM (GID1等相关信息);     DF_telecom(iccid等相关信息)
     * @param msg_len           信息长度
     * @param msg                信息内容
     * @param card_no		 SIM卡号 0：主卡， 1: 副1卡，2: 副2卡
     * @return 0:成功
     * @return  1：msg_type大于7错误
     * @return  2：rec_id大于1错误
     * @return  3：增加失败
     * @return  4：获选择去文件为主文件
     * @return  5：选择去文件失败
     * @return  6：选择Telecome子目录失败
     * @return  7：选择GSM子目录失败
     * @return  8：更新EF文件失败
     * @return  9：打开SIM卡公共失败
     */
    public int Mini_sim_info_write(byte msg_type, byte rec_id, byte msg_len, byte[] msg, byte card_no) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_sim_info_write(msg_type, rec_id, msg_len, msg, card_no);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	    	
    }

    /*
     * GPRS模块 SIM卡业务相关信息读取
     * @param msg_type             信息类型 0:SPN; 1:Phase; 2:IMSI高位; 3:MSISDN第二位; 4:GID1; 5:GID2;6: iccid
     * @param rec_id          记录序号
     * @param msg_len         信息长度
     * @param msg               信息内容
     * @param card_no     SIM卡号 0：主卡， 1: 副1卡，2: 副2卡
     * @return 0:成功
     *  -1：串口校验错误
     *  -2：msg_type大于6错误
     * 	1:未插卡
     * 	2：选择主文件失败
     * 	3：选择Telecome子目录失败
     * 	4：选择GSM子目录失败
     * 	5：打开SIM卡公共EF文件
     * 	6：读取EF文件长度错误
     * 	7：ID1:0xFF
     * 	8: EF文件类型错误
     * 	9：EF文件结构错误
     * 	10：sfi不存在错误
     * 	11：EF文件读取错误
     */
    public int Mini_sim_info_read(byte msg_type, byte rec_id, byte[] msg_len, byte[] msg, byte card_no) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_sim_info_read(msg_type, rec_id, msg_len, msg, card_no);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	      	
    }
    
    /**
     * 获取打印机状态
     * @return                     0 空闲          1 繁忙          -1 缺纸          -2 打开失败
     */
    public int Mini_printer_status_get() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_status_get();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	// An interrupt returns -1, which the status codes also use for out of paper.
    	return -1;		
    }
    
    /**
     * 打印初始化参数设置
     * @return                     1 成功  -1 失败
     */
    public int Mini_printer_parameter_set(byte[] data) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_parameter_set(data);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;    	
    }
    
    /**
     * 打印字符串
     * @param print_type           1：有空格需求 0：无空格需求
     * @param str                  需要打印的字符串
     * @return                     1 成功  -1 失败
     */
    public int Mini_printer_font_print(byte print_type, byte[] str) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_font_print(print_type, str);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;     	
    }

    /**
     * 打印非字符位图
     * @param width                长度小于384
     * @param high                 高度小于100
     * @param bmp                  数据
     * @param location              0表示左对齐 1表示右对齐 2表示中间对齐
     * @param space                行间距
     * @return                     1 成功  -1 失败
     */
    public int Mini_printer_bmp_print(short width, short high, byte[] bmp, byte location, byte space) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_bmp_print(width, high, bmp, location, space);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;        	
    }

    /**
     * 打开打印机
     * @return                     1 成功          -1 失败
     */
    public int Mini_printer_start() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_start();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;         	
    }

    /**
     * 关闭打印机
     * @return                      1 成功         -1 失败
     */
    public int Mini_printer_stop() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_stop();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;        	
    }

    /**
     * 设置打印浓度
     * @param density               调节打印灌注度 0~15 初始值建议为8
     * @return                      1 成功         -1 失败
     */
    public int Mini_printer_density_set(byte density) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_printer_density_set(density);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }

    /**
     * 检测是否有纸
     * @return                     0 有纸         1 无纸         -1 失败
     */
    public byte Mini_printer_IsPaperExist() {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_printer_IsPaperExist();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;         	
    }
    
    /**
     * 判断打印是否完成，考虑使用线程调用
     * @param result               输出参数  0 打印完成  非0 打印未完成
     * @return                    	0 成功   非0 失败
     *
     */
    public byte Mini_printer_IsPrintOver(byte[] result) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_printer_IsPrintOver(result);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1; 	
    }
    

    /**
     * 获取当前打印温度
     * @param temperature          输出参数 表示实时温度
     * @return                     0 成功  非0 失败
     */
    public byte Mini_printer_TempDet(int[] temperature) {
    	try {
	    	m_sem.acquire();
	    	byte res = m_jni.Mini_printer_TempDet(temperature);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;         	
    }

    /**
     * 14443卡片search，取消自促发模式
     * @param mode                 0  all search            1 非接  2 非接
     * @param cardtype             输出参数 0xA1：A卡   0xB1：B卡
     * @param serilano             输出参数  序列号 例如 serialno[0]= 0x08 serialno[1]= 0xEC serialno[2]= 0x90 serialno[3]= 0x57 ......
     * @return                     1成功 -1失败 -9报文错误
     */
    public int Mini_rfid_search(byte mode, byte[] cardtype, byte[] serilano) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_rfid_search(mode, cardtype, serilano);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * 帧透传接口
     * @param apdu                  发送数据
     * @param len                   apdu数据长度
     * @param res_apdu              返回数据
     * @param res_len               res_len[0]为返回数据长度
     * @return                      1成功 -1失败 -9包文错误
     */
    public int Mini_rfid_send_apdu(byte[] apdu, int len, byte[] res_apdu, int[] res_len) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_rfid_send_apdu(apdu, len, res_apdu, res_len);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }
    
    /**
     * 检测卡片是否移除
     * @return                      1 不存在           0 存在  
     */
    public int Mini_rfid_card_is_remove(){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_rfid_card_is_remove();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	// An interrupt returns -1, which is neither the removed value 1 nor the present value 0.
    	return -1;         	    	    	
    }

    /**
     * 14443使卡片halt
     * @return                       1成功 -1失败 -9包文错误
     */
    public int Mini_rfid_halt() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_rfid_halt();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;        	
    }

    /**
     * 关闭天线所有接口
     * @return                     1成功 -1失败 -9包文错误
     */
    public int Mini_rfid_close() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_rfid_close();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;         	
    }

    /**
     * 磁条卡操作等待，注意该接口是等待接口需要客户另启线程
     * @param result                byte数组  输出参数  读取的信息，解析规则同uapi
     * @param timeout               超时时间，单位s
     * @return                      1成功 -1超时
     */
    public int Mini_magnetic_swipe(byte[] result, byte timeout) {
    	try {
	    	m_sem.acquire();
	    	// Holds m_sem for the whole wait, up to timeout seconds, so every other wrapper,
	    	// including the battery poll, waits meanwhile. A Java byte tops out at 127, so the
	    	// longest positive timeout is 127 s.
	    	int res = m_jni.Mini_magnetic_swipe(result, timeout);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * GPRS模块初始化
     * @return                      0: 成功 其他：失败
     */
    public int Mini_modem_init() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_modem_init();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * GPRS模块复位
     * @return                     0: 成功 其他：失败
     */
    public int Mini_modem_reset() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_modem_reset();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * GPRS模块等待数据
     * @param rec_data                输出参数  注意如果接收到的数据长度为2且接收到的数据为>,则判定进入数据传输模式，作为需要客户处理
     * @param rec_len                终端发过来的数据长度
     * @param timeout                等待返回时间
     * @return                       0: 成功 其他：失败，超时
     */
    public int Mini_modem_rec_data(byte[] rec_data, int[] rec_len, byte timeout) {
    	try {
	    	m_sem.acquire();
	    	// Holds m_sem while waiting for modem data, so other wrappers and the battery poll are
	    	// blocked until this returns.
	    	int res = m_jni.Mini_modem_rec_data(rec_data, rec_len, timeout);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;      	
    }

    /**
     * Modem去初始化
     * @return                     0: 成功 其他：失败
     */
    public int Mini_modem_deinit() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_modem_deinit();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * 获取硬按键键值
     * @param timeout              超时时间单位为10ms
     * @return                     >0 按键键值  -1 超时 0 无数据 ，建议由用户自行检测，统一规定为1-20，且均为动作键，没有为0
     */
    public int Mini_key_get_key(byte timeout) {
    	try {
	    	m_sem.acquire();
	    	// Timeout is in 10 ms units, and a positive byte allows at most 127 units, which is
	    	// 1.27 s. m_sem is held for that whole wait.
	    	int res = m_jni.Mini_key_get_key(timeout);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	// An interrupt returns -1, the same value the native layer uses for a timeout, so the two
    	// cannot be told apart.
    	return -1;          	
    }

    /**
     * 按键控制，专供UI，可选择是否保留硬件键值或关闭
     * @param key_sound_sw         1开，0关
     * @return                     1 成功          -1 失败
     */
    public int Mini_key_keep_switch(byte key_sound_sw) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_key_keep_switch(key_sound_sw);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * 音频模块初始化
     * @return                     1 初始化成功          -1 失败
     */
    public int Mini_audio_init() {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_audio_init();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }
    
    /**
     * 音频模块lock释放
     * @param on1_off0             1 lock          0 lock释放
     * @return                     1 成功          -1 失败
     */
    public int Mini_audio_switch(byte on1_off0) {
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_audio_switch(on1_off0);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;          	
    }

    /**
     * 音频模块去初始化
     * @return                      1 成功          -1 失败
     */
    public int Mini_audio_deinit(){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_audio_deinit();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;             	    	
    }

    //m_common类方法
    /**
     * 摄像头初始化 注意，用户必须要调用该接口
     * @param context              界面上下文引用，Activity直接可以用this，Fragment如果有用，必须是所在的Activity
     */
    public void Mini_camera_init(Context context){
    	// Depends on mType set by Mini_Init. If called before Mini_Init, mType is 0 and the value
    	// passed is 50.
    	m_common.init(context, mType == 1 ? 80 : 50);
    }

    /**
     * 摄像头去初始化, 注意，用户在Mini_camera_play或Mini_pic_ana最后一个显示界面活动调用结束前调用该接口
     * @return                     void
     */
    public void Mini_camera_deinit(){
    	m_common.deinit();
    }

    /**
     * 摄像头模块文字提示
     * @param tip               提示文字
     * @param textsize          文字大小 例如textsize=24 比较合适
     * @param color             文字颜色 例如color=0xFFFF0000为红色字体  0xFF00FF00为绿色字体
     * @return                     void
     */
    public void Mini_camera_set_tip_info(String tip, int textsize, int color){
    	m_common.setTipInfo(tip, textsize, color);
    }
    public void Mini_camera_set_tip_info(String tip){
    	m_common.setTipInfo(tip);
    }   

    /**
     * 摄像头模块退出信息
     * @param info              退出信息
     * @param textsize          文字大小 例如textsize=24 比较合适
     * @param color             文字颜色 例如color=0xFFFF0000为红色字体  0xFF00FF00为绿色字体
     * @return                     void
     */
    public void Mini_camera_set_exit_info(String info, int textsize, int color){
    	m_common.setExitInfo(info, textsize, color);
    }
    public void Mini_camera_set_exit_info(String info){
    	m_common.setExitInfo(info);
    }    

    /**
     * 重新拍照信息
     * @param info              重新拍照信息
     * @param textsize          文字大小 例如textsize=24 比较合适
     * @param color             文字颜色 例如color=0xFFFF0000为红色字体  0xFF00FF00为绿色字体
     * @return                     void
     */
    public void Mini_camera_set_takeagain_info(String info, int textsize, int color){
    	m_common.setTakeAgainInfo(info, textsize, color);
    }

    /**
     * 拍照信息
     * @param info              拍照信息
     * @param textsize          文字大小 例如textsize=24 比较合适
     * @param color             文字颜色 例如color=0xFFFF0000为红色字体  0xFF00FF00为绿色字体
     * @return                     void
     */
    public void Mini_camera_set_takeok_info(String info, int textsize, int color){
    	m_common.setTakeOkInfo(info, textsize, color);
    }    

    /**
     * 摄像头闪光灯模式 
     * @param flashmode                 0-自动 1-打开 2-关闭
     * @return                     void
     */
    public void Mini_camera_set_flash_mode(int flashmode){
    	m_common.setFlashMode(flashmode);
    }    

    /**
     * 摄像头对焦模式, 对焦模式与上面闪光灯模式有一定联系，对焦首选连续对焦模式
     * @param focusmode                 0-自动对焦 1-连续对焦
     * @return                     void
     */
    public void Mini_camera_set_focus_mode(int focusmode){
    	m_common.setFocusMode(focusmode);
    }   


    /**
     * 摄像头开关
     * @param camera_sw            0关闭  1打开  2打开（不拍照）
     * @return                     1成功    -1失败
     */
    public int Mini_camera_switch(byte camera_sw){
    	// No m_sem here, so the camera switch can run at the same time as another native call.
    	return m_jni.Mini_camera_switch(camera_sw);
    }

    /**
     * 预览索引，例如4行2列，需预览 1 4 5 8 9 11
     * @param ratio_x              界面行数，>=2,<=6
     * @param ratio_y              界面列数，>=2
     * @return                     1成功， -1失败
     */
    public int Mini_camera_ratio(int ratio_x, int ratio_y){
    	return m_common.Mini_camera_ratio(ratio_x, ratio_y);
    }

    /**
     * 拍照
     * @param pic_path             拍照生成文件路径，注意处理可能的崩溃这里还是传递字符串的形式，不再设置toast函数了
     * @param pic_buf              拍照返回图片，拍照成功，返回图片信息 jpg图片格式 图片大小 <= pic_buf_len
     * @param pic_buf_len          拍照返回图片大小指针，向目录输出参数
     * 说明： 执行该接口窗体会被系统杀死，导致回到桌面，点击相机图标继续 显示处理后的逻辑代码。建议在该行代码后面紧接着就存储保留的变量， 
     * onresume页面，根据保存的变量先后记录页面相应输入内容
     * @return                     1用户拍完照  -1用户没有拍照 6打开摄像头失败 7摄像头工作异常 8接口被非正常调用 9文件创建失败 
     * 13 分辨率设置失败 14样图加载失败 15样图加载失败 16返回图片过大 17窗体无返回
     */
    public int Mini_camera_play(byte[] pic_path, byte[] pic_buf, int[] pic_buf_len){
    	// The terminal type is pushed on every play, so a type found by a later Mini_Init still
    	// reaches m_common.
    	m_common.setTerminalType(mType);
    	return m_common.Mini_camera_play(pic_path, pic_buf, pic_buf_len);
    }

    /**
     * 仿射算法模糊检测精度设置
     * @param level                5-正常   6--低       4--高
     */
    public void Mini_pic_set_blurdetect_level(int level){
    	m_common.setBlurDetectLevel(level);
    }   

    /**
     * 图像模糊检测和识别
     * @param pic_path             输入参数   需要识别的身份证图像
     * @param pic_buf              输入参数  需要识别的身份证图像内容
     * @param pic_buf_len          输入参数 识别图像内容大小
     * @param char_str             输出参数  char_str[0]为char_str[]有效长度 char_str[0]=0为检测正确的具体识别信息  char_str[0]为1检测错误,char_str[1]为错误码 错误码 201-上下方向不正确  202-左右方向不正确
     * 203-模糊  204-无效图片  205-内部异常  206 清晰度  207 左上水平角度 208 左上垂直角度 209 右上水平角度 210 右上垂直角度 211 左下水平角度 212 左下垂直角度  213 右下水平角度 214 右下垂直角度
     * @param char_str_len         输出参数 char_str长度
     * @return                     0 正常，1图样加载失败  2图片格式错误  3url获取失败 4图片大小不合适 5强制不检测
     * 6图片识别失败  100传图外面消息Mini_camera_play特有  101正常但法律法规不属于当前身份证
     * 上面表格0 10种返回码是图片识别结果，调用者要根据具体的返回码和char_str判定原因并给出相应信息，0代表正常
     */
    public int Mini_pic_ana(byte[] pic_path, byte[] pic_buf, int pic_buf_len, byte[] char_str, int[] char_str_len){
    	return m_common.Mini_pic_ana(pic_path, pic_buf, pic_buf_len, char_str, char_str_len);
    }

    /**
     * 图像模糊检测和识别，函数内部用来区分 要么检测要么识别
     * @param pic_path             需要识别的身份证图像路径
     * @param pic_buf              需要识别的身份证图像内容
     * @param pic_buf_len          识别图像内容大小
     * @return String[]            1. 如果code 即String[0]=0检测成功或者识别成功 1-检测失败或者识别失败 识别内容：
     *      
     *                             [1]表示姓名(忽略，提供反欺作诈验证)
     *                             [2]表示身份证号码（很有用）
     *                             [3]表示出生年月日（可以进行年龄判定）
     *                             [4]表示性别
     *                             [5]表示民族
     *                             [6]表示住址
     *                             [7]表示有效期
     *                             [8]有效期年份
     *                             [9]有效期月份
     *                             [10]有效期日期
     *                             [11]表示签发机关
     *        说明： code=0只是表示表面是身份证，并不代表里面完全正确，客户需要自行检测font信息
     *        2. 失败的话 错误码如下  201-上下方向不正确  
     *                                 202-左右方向不正确
     *                                 203-模糊  
     *                                 204-无效图片  
     *                                 205-内部异常 
     *                                 206-清晰度不够 
     *                       3.  优化分区为关系式：一张好的图4分区（位置1.2.3.4按钮上下结构）要保证probable 2小于30
     *                       上面表格0 10种返回码是图片识别结果，调用者要根据具体的返回码和char_str判定原因并给出相应信息，6识别失败提示在一张图片有多个卡证的情况下
     */
    public String[] Mini_pic_ana(byte[] pic_path, byte[] pic_buf, int pic_buf_len){
    	return m_common.Mini_pic_ana(pic_path, pic_buf, pic_buf_len);
    }   
    
    /**
     * ps2模块初始化 第二个串口 使用默认参数 9600 8 1 0
     * @return                     0 成功          -1 失败
     */
    public int Mini_ps2_init(){
    	try {
	    	m_sem.acquire();
	    	// Fixed defaults of 9600 baud, 8 data bits, 1 stop bit and parity 0. This is the same
	    	// as calling the four-argument overload with those values.
	    	int res = m_jni.Mini_ps2_init(9600, 8, 1, 0);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;            
    }
    
    /**
     * ps2模块初始化 第二个串口 个人用户可以自由初始化参数，控制权交给用户
     * @param baudrate             波特率
     * @param databits             数据位
     * @param stopbits             停止位
     * @param parity               奇偶校验
     * @return                     0 成功          -1 失败
     */    
    public int Mini_ps2_init(int baudrate, int databits, int stopbits, int parity){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_ps2_init(baudrate, databits, stopbits, parity);
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;               
    }
    
    /**
     * ps2模块写数据
     * @param data                 写入数据
     * @param len                  写入数据长度
     * @return                     0 成功          -1 失败
     */
    public int Mini_ps2_write(byte[] data, short len){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_ps2_write(data, len); 
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;                  
    }
    
    /**
     * ps2模块等待读数据 默认阻塞
     * @param data                 输出参数 读取数据
     * @param len                  输出参数 读取数据长度
     * @return                     0 成功          -1 失败 
     */
    public int Mini_ps2_read(byte[] data, short[] len){
    	// This read does not take m_sem. A read that blocks here (timeout -1) must not hold the
    	// lock, or Mini_ps2_read_exit, which needs the lock, could never run to end the wait.
    	// Other wrappers also stay usable while the read waits.
    	return m_jni.Mini_ps2_read(data, len, -1);
    }
    
    /**
     * ps2模块等待读数据
     * @param data                 输出参数 读取数据
     * @param len                  输出参数 读取数据长度
     * @param timeout              等待时间 以ms为单位 -1表示阻塞
     * @return                     0 成功          -1 超时或异常
     */
    public int Mini_ps2_read(byte[] data, short[] len, int timeout){
    	// Also runs without m_sem. The timeout is in milliseconds, and -1 blocks until data
    	// arrives or Mini_ps2_read_exit is called.
    	return m_jni.Mini_ps2_read(data, len, timeout);
    }

    /**
     * ps2模块退出读后阻塞，不管是否阻塞都可执行这条命令
     * @return                     0 成功          -1 失败
     */
    public int Mini_ps2_read_exit(){
    	// Takes m_sem, which a blocked Mini_ps2_read does not hold, so this can run while a read
    	// is still waiting.
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_ps2_read_exit();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;              
    }
    
    /**
     * ps2模块去初始化
     * @return                     0 成功          -1 失败
     */    
    public int Mini_ps2_deinit(){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_ps2_deinit();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;              
    }
    
    /**
     * 检测flash芯片
     * @return                     1 正常操作          -1 异常状态
     */
    public int Mini_dataflash_detect(){
    	try {
	    	m_sem.acquire();
	    	int res = m_jni.Mini_dataflash_detect();
	    	m_sem.release();
	    	return res;
		}
    	catch (InterruptedException ex) {	
    	}
    	return -1;             	    	
    }

}

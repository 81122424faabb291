/*
 * Plain holder with three public byte arrays, null until a device call assigns them.
 */
package slam.ajni;

/**
 * Output of Mini_psam_information_get, filled by the device.
 */
public class Psam_information_cls {
	public byte[] terminal_no;	// 终端机编号
	public byte[] key_version;	// 密钥版本号
	public byte[] device_sn;	// 设备序号
}

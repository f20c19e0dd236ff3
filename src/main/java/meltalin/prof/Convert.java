/*
 * Static helpers that pack and print the fields of the 3-byte frames and map slider values 0 to
 * 255 onto signed bytes and display degrees.
 */
package meltalin.prof;

public class Convert {

	/**
	 * Joins two bytes as high then low. For 0x12 and 0xF4, b1*256 masked gives 0x1200 and b2
	 * masked gives 0x00F4, so the result is 0x12F4; masking b2 keeps a negative byte from being
	 * subtracted.
	 */
	public static short bytebyte2short(byte b1, byte b2) {
		return (short) (65535 & (b1 * 256 & 0xFF00) + (b2 & 0xFF));
	}
	
	/**
	 * Pads to two lowercase hex digits, so -1 prints as 0xff and 10 as 0x0a.
	 */
	public static String byte2Hexa(byte b) {
		String tmp = Integer.toString(b & 0xFF, 16);
		for (int i = tmp.length(); i < 2; ++i)
			tmp = "0" + tmp;
		return "0x" + tmp;
	}
	
	public static String short2Hexa(short b) {
		String tmp = Integer.toString(0xFFFF & b, 16);
		for (int i = tmp.length(); i < 4; ++i)
			tmp = "0" + tmp;
		return "0x" + tmp;
	}
	
	public static short int2param(int b) {
		return (short) (b & 0x0000FFFF);
	}
	
	
	/**
	 * Clamps to 0..255: -5 gives 0 and 300 gives 255.
	 */
	public static int degrees_scale_to_range(int degrees) {
		return (degrees < 0) ? 0 : ((degrees > 255) ? 255 : degrees);
	}
	
	public static short degrees_scale_to_range(short degrees) {
		return (degrees < 0) ? 0 : ((degrees > 255) ? 255 : degrees);
	}
	
	public static byte degrees_scale_to_range(byte degrees) {
		return degrees;
	}
	
	public static int degrees_2int(int value) {
		return degrees_scale_to_range(value);
	}
	
	public static int degrees_2int(short value) {
		return degrees_scale_to_range(value);
	}
	
	public static int degrees_2int(byte value) {
		return degrees_scale_to_range(value)+128;
	}
	
	public static short degrees_2short(int value) {
		return (short) degrees_scale_to_range(value);
	}
	
	public static short degrees_2short(short value) {
		return degrees_scale_to_range(value);
	}
	
	public static short degrees_2short(byte value) {
		return (short) (degrees_scale_to_range(value)+128);
	}
	
	/**
	 * Shifts the clamped 0..255 range onto a signed byte: 0 gives -128, 128 gives 0 and 255 gives
	 * 127.
	 */
	public static byte degrees_2byte(int value) {
		return (byte) ((degrees_scale_to_range(value)-128)&0xFF);
	}
	
	public static byte degrees_2byte(short value) {
		return (byte) ((degrees_scale_to_range(value)-128)&0xFF);
	}
	
	public static byte degrees_2byte(byte value) {
		return degrees_scale_to_range(value);
	}
	
	public static int degrees_4display(int value) {
		return byte2degrees_for_display(degrees_2byte(value));
	}
	
	public static int degrees_4display(short value) {
		return byte2degrees_for_display(degrees_2byte(value));
	}
	
	public static int degrees_4display(byte value) {
		return byte2degrees_for_display(degrees_2byte(value));
	}
	
	/**
	 * Divides by 128 on the negative side and 127 on the positive side, so both ends reach exactly
	 * 90. For example, slider 64 becomes byte -64, which shows as 90*-64/128 = -45.
	 */
	private static int byte2degrees_for_display(byte value) {
		return (value<0) ? ((90*value)/128) : ((90*value)/127);
	}
	
	public static int short2pression(short value) {
		return 0xFFFF&value;
	}
}

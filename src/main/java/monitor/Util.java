package monitor;

/**
 * Number formatting and parsing shared by the whole program. Hex digits are
 * printed in upper case; a digit count of 0 means no padding.
 */
public class Util {

	public static String intToHex(int value, int digits){
		return pad(Integer.toHexString(value).toUpperCase(), digits);
	}
	
	public static String longToHex(long value, int digits){
		return pad(Long.toHexString(value).toUpperCase(), digits);
	}
	
	public static String longToBinary(long value, int digits){
		return pad(Long.toBinaryString(value), digits);
	}
	
	public static String longToOctal(long value, int digits){
		return pad(Long.toOctalString(value), digits);
	}
	
	/**
	 * Plain hex digits, no "0x" prefix. Throws NumberFormatException on bad text.
	 */
	public static long hexToLong(String s){
		return Long.parseLong(s, 16);
	}
	
	public static int hexToInt(String s){
		return Integer.parseInt(s, 16);
	}
	
	/**
	 * Reverses the four low-order bytes; higher bits are ignored.
	 */
	public static long swapEndianess32(long value){
		return Integer.reverseBytes((int)value) & 0xFFFFFFFFL;
	}
	
	public static int swapEndianess16(int value){
		return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
	}
	
	private static String pad(String s, int digits){
		StringBuilder sb = new StringBuilder();
		for(int i = s.length(); i < digits; i++)
			sb.append('0');
		return sb.append(s).toString();
	}
	
}

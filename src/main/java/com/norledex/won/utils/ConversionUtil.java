/*
 * Converts integers to and from strings in bases 2 to 62, with digits first, then upper-case
 * letters, then lower-case letters; a base outside that range falls back to 62.
 */
package com.norledex.won.utils;

public class ConversionUtil {

	//初始字典
	private static String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	public static String encode(int value,int origin){
		return encode((long) value,origin);
	}

	public static String encode(long value,int origin){

		if(origin < 2 || origin > 62)
			origin = chars.length();

		StringBuilder sb = new StringBuilder();
		while(true){
			// Example: 255 in base 16 appends 'F' (255 % 16), then 'F' for the quotient 15, which
			// reverses to "FF"; decode gives 15·16 + 15 = 255.
			if(value > (origin - 1)){
				sb.append(chars.charAt((int) (value % origin)));
				value /= origin;
			}else{
				sb.append(chars.charAt((int) value));
				break;
			}
		}
		return sb.reverse().toString();
	}

	public static long decode(String number,int origin){

		if(origin < 2 || origin > 62)
			origin = chars.length();

		int pos = 0;
		long result = 0 ;
		while(pos < number.length()){
			result += (long) (chars.indexOf(number.charAt(pos)) * Math.pow(origin, number.length() - pos - 1));
			pos++;
		}
		return result;
	}

}

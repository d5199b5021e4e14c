/*
 * Size formatting for display, using binary (1024) thresholds.
 */
package com.weldalin.musicpro.android.utils;

/**
 * Text helpers.
 */
public class StringUtil {
	
	/**
	 * Formats a byte count with two decimals in GB, MB or KB (1024 steps), e.g. 3670016 gives
	 * "3.50MB". Sizes under 1 MB are shown in KB.
	 */
	public static String convertByteString(long bytes) {
		String sizeString;
		// The thresholds are 1024^3 and 1024^2: exactly 1048576 bytes already gives "1.00MB", and
		// 1000 bytes gives "0.98KB". String.format uses the default locale, so the decimal
		// separator can be a comma.
		if (bytes >= 1073741824) {
			double gb = 1d * bytes / (1024 * 1024 * 1024);
			sizeString = String.format("%.2fGB", gb);
		} else if (bytes >= 1048576) {
			double mb = 1d * bytes / (1024 * 1024);
			sizeString = String.format("%.2fMB", mb);
		} else {
			double kb = 1d * bytes / 1024;
			sizeString = String.format("%.2fKB", kb);
		}
		
		return sizeString;
	}
}

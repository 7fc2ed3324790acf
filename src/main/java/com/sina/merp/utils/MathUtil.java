/*
 * Number helpers. Byte counts are scaled to B, KB, MB or GB by powers of 1024 and rounded to two
 * decimals by formatting with #.00 and parsing back. radianFix shifts negative angles up by one
 * turn, and toMD5 hashes a string's UTF-8 bytes into lowercase hex.
 */
package com.sina.merp.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * @category此工具类是提供计算功能服务
 *
 */
public class MathUtil {
	
	public static final int SIZETYPE_B = 0;//获取文件大小单位为B的double值  
    public static final int SIZETYPE_KB = 1;//获取文件大小单位为KB的double值  
    public static final int SIZETYPE_MB = 2;//获取文件大小单位为MB的double值  
    public static final int SIZETYPE_GB = 3;//获取文件大小单位为GB的double值  
	
	 /** 
     * 更据指定的单位转换int类型的文件大小 
     *  
     * @param sizeType 指定的单位 
     */  
    public static double FormatSize( int fileS,int sizeType) {
        // US symbols force a dot decimal separator, so Double.valueOf can parse the formatted text
        // on any device locale.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        // This is the default result, so an unknown sizeType returns the byte count rounded to two
        // decimals.
        double fileSizeLong = Double.valueOf(df.format((double) fileS)).doubleValue(); 
        switch (sizeType) {  
        case SIZETYPE_B:  
            fileSizeLong = Double.valueOf(df.format((double) fileS)).doubleValue();  
            break;  
        case SIZETYPE_KB:  
            // For example 1536 gives 1.5, and 1000 gives 0.9765625, formatted as .98 and parsed to
            // 0.98.
            fileSizeLong =Double.valueOf(df.format((double) fileS / 1024)).doubleValue();  
            break;  
        case SIZETYPE_MB:  
            fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576)).doubleValue();  
            break;  
        case SIZETYPE_GB:  
            fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824)).doubleValue();  
            break;  
        }
        
        return fileSizeLong;
    }
    
    public static String intSizeWithString(int fileS) {
    	String fileSizeLong = "";  
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        double fileSizeD = Double.valueOf(df.format((double) fileS)).doubleValue(); 
        // Zero and negative sizes match no branch and give an empty string.
        if (fileSizeD > 0 && fileSizeD < 1024) {
        	fileSizeD = Double.valueOf(df.format(fileSizeD)).doubleValue();
			fileSizeLong = fileSizeD + "B";  
		} else if (fileSizeD >= 1024 && fileSizeD < 1048576) {
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1024)).doubleValue(); 
			// For example 1536 gives 1.5KB; the double's own string form drops the trailing zero
			// the format added.
			fileSizeLong = fileSizeD + "KB";  
		} else if (fileSizeD >= 1048576 && fileSizeD < 1073741824){
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1048576)).doubleValue(); 
			fileSizeLong = fileSizeD + "MB";
		}else if (fileSizeD >= 1073741824){
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1073741824)).doubleValue(); 
			fileSizeLong = fileSizeD + "GB";
		}
        return fileSizeLong;
    }
    
    public static String doubleSizeWithString(double fileS) {
    	String fileSizeLong = "";  
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        // Same unit ladder as intSizeWithString, but the input is not rounded before comparing.
        double fileSizeD = fileS; 
        if (fileSizeD > 0 && fileSizeD < 1024) {
        	fileSizeD = Double.valueOf(df.format(fileSizeD)).doubleValue();
			fileSizeLong = fileSizeD + "B";  
		} else if (fileSizeD >= 1024 && fileSizeD < 1048576) {
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1024)).doubleValue(); 
			fileSizeLong = fileSizeD + "KB";  
		} else if (fileSizeD >= 1048576 && fileSizeD < 1073741824){
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1048576)).doubleValue(); 
			fileSizeLong = fileSizeD + "MB";
		}else if (fileSizeD >= 1073741824){
            fileSizeD = Double.valueOf(df.format(fileSizeD / 1073741824)).doubleValue(); 
			fileSizeLong = fileSizeD + "GB";
		}
        
        return fileSizeLong;
    }

	public static float radianFix(float radian)	{
		// Adds 2π once, so only inputs in [-2π, 0) land in [0, 2π); e.g. -π/2 gives 3π/2.
		return radian < 0 ? (float) (radian + 2*Math.PI) : radian;
	}
	
	/**
	 * 用于获取一个String的md5值
	 
	 * @return 获取的md5值.
	 */
	public static String toMD5(String string) {
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// Each byte is masked to 0..255 and padded to two hex digits, giving 32 characters for
		// MD5's 16 bytes; a null string throws before hashing.
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

}

/*
 * Hashes a string with SHA-256 and returns the 32-byte digest as 64 lowercase hex characters, with
 * SHA256 passing the digest bytes to convertToHex.
 */
package com.jalvetor.framework.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encription {

	/**
	 * Writes each byte as two hex digits, high nibble first; the do-while runs exactly twice per
	 * byte, so 0xAF gives "a" then "f".
	 */
	private String convertToHex(byte[] data) {
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) {
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	/**
	 * SHA-256으로 암호화하는 매서드
	 * @param text 암호화 할 String
	 * @return 암호화된 String
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	*/
	public String SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
	    String SHA = ""; 
	    
	        MessageDigest sh = MessageDigest.getInstance("SHA-256"); 
	        // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count passed
	        // to update.
	        sh.update(text.getBytes("iso-8859-1"), 0, text.length());
	        byte byteData[] = sh.digest();
	        SHA = convertToHex(byteData);
	   
	    return SHA; 
	}
}

/*
 * Encrypts and decrypts whole files with password-based DES keyed from the class password.
 * encryptor writes a random 8-byte salt followed by the ciphertext, and decryptor reads those 8
 * bytes back as its salt. A file round-trips only if both sides use the same password, algorithm
 * and iteration count (100).
 */
package com.jalvetor.framework.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FilePBE {
	
	private static String pass = "CHANGE_ME_PASSWORD";

	/**
	 * Streams the source in 64-byte chunks; both files are closed in finally even when decryption
	 * throws.
	 */
	public static void decryptor(String file, String out) throws Exception {
		final FileInputStream fis = new FileInputStream(file);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);

			final PBEKeySpec pbeKeySpec = new PBEKeySpec(pass.toCharArray());
			SecretKeyFactory factory = null;
			SecretKey secretKey = null;
			Cipher cipher = null;
			factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			secretKey = factory.generateSecret(pbeKeySpec);
			final byte[] salt = new byte[8];
			// The salt has to be consumed before the loop so that every remaining byte is
			// ciphertext.
			fis.read(salt); // 파일 앞 8byte는 salt
			final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 100);
			cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);
			byte[] in = new byte[64];
			int read;
			while ((read = fis.read(in)) != -1) {
				// update can return null while less than one cipher block is buffered, hence the
				// null check before writing.
				byte[] output = cipher.update(in, 0, read);
				if (output != null) {
					fos.write(output);
				}
			}
			// doFinal processes the last buffered block and strips the padding added during
			// encryption.
			byte[] output = cipher.doFinal();
			if (output != null) {
				fos.write(output);
			}
			fos.flush();
		} finally {
			try {
				fis.close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}

	public static void encryptor(String file, String out) throws Exception {
		final FileInputStream fis = new FileInputStream(file);
		final FileOutputStream fos = new FileOutputStream(out);

		final PBEKeySpec pbeKeySpec = new PBEKeySpec(pass.toCharArray());
		SecretKeyFactory factory = null;
		SecretKey secretKey = null;
		Cipher cipher = null;
		factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		secretKey = factory.generateSecret(pbeKeySpec);
		final byte[] salt = new byte[8];
		// A fresh random salt per file makes two encryptions of the same input differ.
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 100);
		cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
		// The salt is written unencrypted ahead of the ciphertext, where decryptor expects to find
		// it.
		fos.write(salt);
		byte[] in = new byte[64];
		int read;
		while ((read = fis.read(in)) != -1) {
			byte[] output = cipher.update(in, 0, read);
			if (output != null) {
				fos.write(output);
			}
		}
		byte[] output = cipher.doFinal();
		if (output != null) {
			fos.write(output);
		}
		fis.close();
		fos.flush();
		fos.close();
	}
}

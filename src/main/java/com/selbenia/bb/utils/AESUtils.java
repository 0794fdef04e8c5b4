/*
 * AES helper that generates 128-bit keys and encrypts or decrypts data with
 * "AES/ECB/PKCS7Padding". The string methods encode the text as UTF-8 and delegate to the
 * byte-array methods. Ciphertext is written as hex or as URL-safe Base64, and each format is read
 * back only by its matching decrypt method. Encryption wraps checked crypto exceptions in
 * RuntimeException, while byte decryption prints the error and returns null, which the string
 * decrypts pass on as null.
 */
package com.selbenia.bb.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 *
 */
public class AESUtils {
	
	/**算法类型*/
	private static String ALGORITHM="AES";
	
	/**加密模式及填充方式*/
    private static String CIPHER="AES/ECB/PKCS7Padding";

	/**
	 * 产生密钥长度为128位的AES算法的密钥
	 */
	public static byte[] generateKey(){
		try{
			// Asks for the "BC" provider by name; if it is not registered, the
			// NoSuchProviderException is rethrown unchecked.
			KeyGenerator kgen=KeyGenerator.getInstance(ALGORITHM, "BC");
			// 128 bits gives a 16-byte raw key.
			kgen.init(128);
			SecretKey key=kgen.generateKey();
			byte[] raw=key.getEncoded();
			return raw;
		}catch(NoSuchAlgorithmException e){
			throw new RuntimeException(e);
		}catch(NoSuchProviderException e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 加密
	 * @param keys 密钥
	 * @param content 明文字符串
	 * @return 加密后的十六进制密文字符串
	 */
	
	public static String encrypt(byte[] keys,String content){
		try{
			byte[] bytes=content.getBytes("UTF-8");
			// PKCS7 padding always adds bytes: "hello" (5 bytes) pads to one 16-byte block, which
			// becomes 32 hex characters.
			return ArrayUtils.byteToHex(encrypt(keys,bytes));
		} catch (UnsupportedEncodingException e) {
			//should not reach here
		}		
		// Reached only if UTF-8 were unsupported.
		return null;
	}
	
	public static String encryptToBase64(byte[] keys,String content){
		try{
			byte[] bytes=content.getBytes("UTF-8");
			// With only URL_SAFE, Android's Base64 uses '-' and '_' but keeps '=' padding and line
			// wrapping; decryptFromBase64 decodes with the same flag.
			return Base64.encodeToString(encrypt(keys,bytes),Base64.URL_SAFE);
		} catch (UnsupportedEncodingException e) {
			//should not reach here
		}
		return null;
	}
	
	/**
     * 加密
     * @param keys 密钥
     * @param byteContent 要加密的字节数组
     * @return 加密后的密文
     */
    public static byte[] encrypt(byte[] keys,byte[] byteContent) {
    	try{
    		// The key array must be 16, 24 or 32 bytes; other lengths fail at init with
    		// InvalidKeyException, rethrown unchecked.
    		SecretKeySpec key=new SecretKeySpec(keys,ALGORITHM);
        	Cipher cipher=Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE,key);
            return cipher.doFinal(byteContent);
    	}catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
    }
    
    
    /**
     * 解密
     * @param keys 密钥
     * @param content 要解密的十六进制密文字符串
     * @return 解密后的明文字符串
     */
    public static String decrypt(byte[] keys,String content){
        // Expects the hex form produced by encrypt(byte[], String).
        byte[] bytes=ArrayUtils.hexToByte(content);
        bytes=decrypt(keys,bytes);
        if(bytes!=null){
        	try {
				return new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {				
			}       	
        }
        return null;        
    }
    
    public static String decryptFromBase64(byte[] keys,String content){
        // Decodes with the same URL_SAFE flag that encryptToBase64 uses.
        byte[] bytes=Base64.decode(content,Base64.URL_SAFE);
        bytes=decrypt(keys,bytes);
        if(bytes!=null){
        	try {
				return new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {				
			}
        }
        return null;        
    }
    
    /**
     * 解密
     * @param keys 密钥
     * @param byteContent 要解密的字节数组
     * @return 解密后的明文字节数组
     */
    public static  byte[] decrypt(byte[] keys,byte[] byteContent){
    	byte[] originalBytes=null;
        try {
        	SecretKeySpec key=new SecretKeySpec(keys,ALGORITHM);
        	Cipher cipher=Cipher.getInstance(CIPHER);
    		cipher.init(Cipher.DECRYPT_MODE,key);
    		originalBytes=cipher.doFinal(byteContent);
        }catch (Exception ex) {
        	ex.printStackTrace();
        }
        return originalBytes;
    }

}

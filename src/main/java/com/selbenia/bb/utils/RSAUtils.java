/*
 * Creates an RSA key pair and decrypts the server's hex cipher text with PKCS#1 v1.5 padding.
 * generateKey and decrypt share no state. The caller sends the public modulus to the server, keeps
 * both numbers, and passes them back to decrypt as base-16 strings, e.g. from
 * BigInteger.toString(16).
 */
package com.selbenia.bb.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA密钥生成与解密：服务端用 (publicModulus, 65537) 加密，返回十六进制密文
 */
public class RSAUtils {

    private static String CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * A new 1024-bit pair each call, public exponent 65537.
     */
    public static Map<String, BigInteger> generateKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // F4 is the exponent 65537. Only the modulus is returned, so the encrypting side must
            // assume this exponent.
            generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
            KeyPair keyPair = generator.generateKeyPair();
            Map<String, BigInteger> keys = new HashMap<>();
            keys.put("publicModulus", ((RSAPublicKey) keyPair.getPublic()).getModulus());
            keys.put("privateExponent", ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent());
            return keys;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts hex cipher text to a UTF-8 string; null when it can't be decrypted.
     */
    public static String decrypt(String content, String publicModulus, String privateExponent) {
        try {
            // Both key parts are parsed as base 16, so the caller must pass hex; modulus and
            // private exponent alone are enough for a private key spec.
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(publicModulus, 16), new BigInteger(privateExponent, 16));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The hex is decoded to bytes first. With a 1024-bit key, doFinal takes one 128-byte
            // block, i.e. 256 hex digits.
            return new String(cipher.doFinal(ArrayUtils.hexToByte(content)), "UTF-8");
        } catch (Exception e) {
            // Bad hex, a mismatched key or bad padding all end up here and are only logged.
            e.printStackTrace();
        }
        return null;
    }
}

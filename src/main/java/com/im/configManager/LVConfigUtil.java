/*
 * Turns a passphrase into AES key material by hashing it with SHA-384 and splitting the 48-byte
 * digest into a 32-byte key and a 16-byte IV. That key material then decrypts or encrypts with the
 * caller's transformation. readAesFile chains the steps: LVConfigHex.decodeHex on the input
 * string, decryptAes, UTF-8 decoding, then JSON parsing. The decrypt, encrypt, digest and
 * readAesFile paths print failures and return null rather than throw.
 */
package com.im.configManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LVConfigUtil  {

    public static JSONObject readAesFile(String publishKey, String publishString) {
        final String algorithm = "AES";
        final String transformation = "AES/CBC/PKCS7Padding";
        String decrypted = null;

        try{
            byte[] encryptedBytes = LVConfigHex.decodeHex(publishString);
            // If decryptAes returns null, the String constructor below throws, and the catch turns
            // that into a null result.
            byte[] decryptedBytes = LVConfigUtil.decryptAes(encryptedBytes, algorithm, transformation, publishKey);
            decrypted = new String(decryptedBytes, "UTF-8");
            return new JSONObject(decrypted);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptAes(byte[] encryptMessage, String algorithm, String transformation, String key) {
        try {
            byte[] sha = encryptSha384(key);
            // first 32 bytes of the digest are the key, the next 16 the IV
            final byte[] keyBytes = Arrays.copyOfRange(sha, 0, 32);
            final byte[] ivBytes = Arrays.copyOfRange(sha, 32, 48);
            SecretKey aesKey = getAesKeyB(keyBytes, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
            return cipher.doFinal(encryptMessage);
        } catch (Exception t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Derives the key and IV exactly as decryptAes does, so its output decrypts back with the same
     * passphrase and transformation.
     */
    public static byte[] encryptAes(byte[] encryptMessage, String algorithm, String transformation, String key) {
        try {
            byte[] sha = encryptSha384(key);
            final byte[] keyBytes = Arrays.copyOfRange(sha, 0, 32);
            final byte[] ivBytes = Arrays.copyOfRange(sha, 32, 48);
            SecretKey aesKey = getAesKeyB(keyBytes, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
            return cipher.doFinal(encryptMessage);
        } catch (Exception t) {
            t.printStackTrace();
        }
        return null;
    }

    public static SecretKey getAesKeyB(byte[] bytes, String algorithm) {
        return new SecretKeySpec(bytes, algorithm);
    }

    public static byte[] encryptSha384(String message) {
        return encryptSha(message, "SHA-384");
    }

    public static byte[] encryptSha(String message, String sha) {
        try {
            // getBytes() uses the platform default charset, so a non-ASCII passphrase can hash,
            // and so derive a different key, on platforms with other defaults.
            byte[] messageBytes = message.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance(sha);
            messageDigest.update(messageBytes);
            return messageDigest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // A null digest makes the copyOfRange calls in decryptAes and encryptAes throw, and their
        // catch blocks turn that into null.
        return null;
    }


}

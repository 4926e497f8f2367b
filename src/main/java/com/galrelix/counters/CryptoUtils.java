/*
 * Turns hex text into bytes and into an X.509-encoded RSA public key, and decrypts an RSA block
 * with that key into a string. License uses the three together to read its license data.
 */
package com.galrelix.counters;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtils
{
    /**
     * Combines two hex digits, high nibble first, into one byte. For example, '7','f' gives 7<<4 +
     * 15 = 127, and 'F','F' gives 255, which casts to -1. A character outside 0-9, a-f and A-F
     * counts as zero.
     */
    public static byte hexPairToByte(char c1, char c2)
    {
        int res1 = 0;
        if(c1 >= '0' && c1 <= '9')
            res1 = (c1 - '0') << 4;
        else if(c1 >= 'a' && c1 <= 'f')
            res1 = ((c1 - 'a') + 10) << 4;
        else if(c1 >= 'A' && c1 <= 'F')
            res1 = ((c1 - 'A') + 10) << 4;
        
        int res2 = 0;
        if(c2 >= '0' && c2 <= '9')
            res2 = (c2 - '0');
        else if(c2 >= 'a' && c2 <= 'f')
            res2 = ((c2 - 'a') + 10);
        else if(c2 >= 'A' && c2 <= 'F')
            res2 = ((c2 - 'A') + 10);        
        
        return  (byte)((res1 + res2) & 0xff);
    }
    
    /**
     * Decrypts with the provider's default RSA transformation and turns the result into a String
     * using the platform charset. Cipher exceptions are only printed.
     */
    public static String decrypt(byte[] data, PublicKey key)
    {
        byte[] res = null;
                
        try
        {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            res = cipher.doFinal(data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return new String(res);
    }
    
    public static PublicKey toPublicKey(byte[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
    	X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
    	KeyFactory factory = KeyFactory.getInstance("RSA");
    	return factory.generatePublic(spec);
    }
    
    /**
     * Returns null for odd-length input. Otherwise each pair of characters becomes one byte, so
     * "0a1B" gives two bytes, 10 and 27.
     */
    public static byte[] hexToBytes(String hexStr)
    {
        int len = hexStr.length();
        if((len % 2) != 0)
            return null;
        
        byte[] res = new byte[len / 2];
        for (int i = 0, j = 0; i < hexStr.length() - 1; i += 2, j++) 
            res[j] = hexPairToByte(hexStr.charAt(i), hexStr.charAt(i + 1));
        
        return res;
    }
}

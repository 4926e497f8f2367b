/*
 * Keeps the process-wide license state in static fields and fills it from a license file of at
 * least two lines. The second line is Base64 text that decrypts with the built-in RSA public key
 * into '#'-separated fields. getCount, getExpiry and canImport call isValid on every call, so an
 * expired license falls back to defaults without reloading. Validity starts false and becomes true
 * only after a load whose device field matches.
 */
package com.galrelix.counters;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class License
{
    private static String PUBLIC_KEY =
            "30819f300d06092a864886f70d010101050003818d0030818902818100c31717a639f4651087c8d080034ea5f74b0be92a9d3abd7b6c5b2cfa5ace229518e269c6a507c0ebe3d6e41c4de9ef2b5d08425c2a2cb88213b6feb2394fe57c627df9b1207a000d56f222aa9e94aea637f1bc3cbaed579f261252019d2d93c4ea9cb29141263d61880d5c9d2e821cc7ea431d44fd2430a9fd81a8fb26452a730203010001";
    private static boolean valid = false;
    private static int expiry = 0;
    /**
     * This default of 1 is also what getCount reports for an invalid license.
     */
    private static int count = 1;
    private static boolean importEnabled = false;
    private static String edition = "x";    
    private static String customer = "0";

    public static int getCount()
    {
        return isValid() ? count : 1;
    }

    public static String getEdition()
    {
        return edition;
    }

    public static boolean isValid()
    {
        // Today becomes a YYYYMMDD number (year times 10000, plus month times 100, plus day), so
        // it orders the same way as the 8-digit expiry. An expiry of 0 means no end date. The
        // result is true only if load accepted this device and today is not past the expiry.
        Calendar cal = Calendar.getInstance();
    	cal.setTime(new Date());
        // Calendar.MONTH is zero-based
        int dat = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);        
        return !(expiry > 0 && dat > expiry) && valid;
    }
    
    public static boolean load(String device, String path) throws IOException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, InvalidKeySpecException
    {
        boolean res = false;

        File filename = new File(path);
        // A missing file resets validity, expiry and count and returns false.
        if(!filename.exists())
        {
            valid = false;
            expiry = 0;
            count = 1;
        }
        else
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
            String sign = reader.readLine();
            String data = reader.readLine();
            // If either line is missing, load returns false and leaves the state unchanged.
            if(sign != null && data != null)
            {
                byte[] dataBytes = Base64.decode(data.getBytes(), Base64.NO_WRAP);
                // Only InvalidKeySpecException is caught here. Other exceptions from key creation
                // propagate to the caller through the declared throws.
                try
                {
                    PublicKey key = CryptoUtils.toPublicKey(CryptoUtils.hexToBytes(PUBLIC_KEY));
                    String res2 = CryptoUtils.decrypt(dataBytes, key);
                    // After a leading tag, the groups are customer, device id, 8-digit expiry,
                    // count, a single-digit import flag and edition, each ended by '#'. The lazy
                    // quantifiers stop each text field at the first '#'.
                    Pattern pt = Pattern.compile(".+?#(.+?)#(\\d+)#(\\d{8})#(\\d+)#(\\d)#(.+?)#");
                    Matcher mt = pt.matcher(res2);
                    if(mt.find())
                    {
                        customer = mt.group(1);
                        // The license is valid only when the device passed in equals the device
                        // field exactly.
                        valid = device.equals(mt.group(2));
                        expiry = CounterStore.parseIntSafe(mt.group(3));
                        count = CounterStore.parseIntSafe(mt.group(4));
                        // Import is enabled when the flag digit parses to a value above zero.
                        importEnabled = CounterStore.parseIntSafe(mt.group(5)) > 0;
                        edition = mt.group(6);
                        res = true;
                    }
                }
                catch(InvalidKeySpecException e)
                {
                    e.printStackTrace();
                }                
            }
        }
        
        return res;
    }

    public static int getExpiry()
    {
        return isValid() ? expiry : 0;
    }

    /**
     * Returns false whenever the license is invalid or expired, whatever the stored flag.
     */
    public static boolean canImport()
    {
        return isValid() ? importEnabled : false;
    }
}

package com.ebay.redlasersdk.utils;

import android.content.ContentResolver;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class eBayDeviceID {
  private static String m_device_id;  // "<UUID>,<Country_calling_code>,<Carrier_network_designation>"
  
  public static String get_device_id()
  {
    return m_device_id;
  }
  
  /**
   * Must run before get_device_id, which returns null until then.
   */
  public static void Init(ContentResolver content_resolver)
  {
    StringBuilder ebay_url = new StringBuilder("http://android.ebay.com/");
    
    String android_id = Settings.Secure.getString(content_resolver, Settings.Secure.ANDROID_ID);
    ebay_url.append(android_id);
 
    
    byte[] hash;
    try {
        // The same ANDROID_ID always yields the same hash and thus the same ID; only its first 16
        // bytes feed the UUID.
        hash = MessageDigest.getInstance("SHA-1").digest(
                ebay_url.toString().getBytes());
    } catch (NoSuchAlgorithmException e) {
      throw new DevLogicException(e);
    }

    if (hash.length != 20) {
       throw new DevLogicException("Bad hash produced computing device id");
    }
    
    // Create a name-based UUID.
    //
    // Set the version to 5 ...
   hash[6] &= 0x0f;  /* clear version        */
   hash[6] |= 0x50;  /* set to version 5     */

   // Set the variant to IETF ...
   hash[8] &= 0x3f;  /* clear variant        */
   hash[8] |= 0x80;  /* set to IETF variant  */

   // Convert the creation value into longs ...
   long most;
   long least;
   // first 8 bytes becomes the most significant 8 bytes
   most = 0;
   for (int i = 0; i < 8; i++) {
       most <<= 8;
       // Masking with 0xff stops sign extension: byte -1 adds 0xff, not sixty-four one bits.
       most ^= (long) hash[i] & 0xff;
   }

   // second 8 bytes becomes the least significant 8 bytes
   least = 0;
   for (int i = 8; i < 16; i++) {
       least <<= 8;
       least ^= (long) hash[i] & 0xff;
   }    
    UUID id = new UUID(most, least);
       String ss = id.toString(); 
   ss = ss.toUpperCase();
   // Fixed values fill the last two fields of the ID format.
   String country_calling_code = "1";
   String carrier_network_designation = "0"; 
   m_device_id = ss + "," + country_calling_code + "," + carrier_network_designation;
  }
  
}

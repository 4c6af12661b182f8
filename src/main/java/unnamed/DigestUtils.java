/*
 * Hashes UTF-8 strings with one shared MessageDigest and renders the bytes as uppercase hex. When
 * the digest can't be created, a report goes to sya.ycx and hashing yields an empty string.
 */
package unnamed;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.oty.sya;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	public static final MessageDigest digest = createDigest();
	public static final char[] hexChars = new char[]{'0','1','2','3','4','5','6','7','8','9',
			'A','B','C','D','E','F'};


	public static String digestHex(String source) {
		if (digest != null){
			if (!TextUtils.isEmpty(source)){
				byte[] b = source.getBytes(Charset.forName("UTF-8")) ;
				byte[] hashed ;
				// MessageDigest instances are not thread-safe, so the shared one is locked;
				// digest() also resets it for the next call.
				synchronized (DigestUtils.class) {
					hashed = digest.digest(b) ;
				}
				return toHex(hashed) ;
			}
			return "" ;
		}
		return "" ;
	}


   public static String toHex(byte[] hashed){
	   // Null or empty input gives null, not an empty string.
	   if (hashed == null || hashed.length == 0){
		 return null ;
	   }

	   char[] chars = new char[hashed.length << 1] ;

	   int index = 0 ;
	   for (byte b : hashed){
		   // Masking before the shift keeps negative bytes in range, so -1 becomes "FF".
		   chars[index++] = hexChars[(b & 0xF0) >> 4] ;
		   chars[index++] = hexChars[b & 0xF] ;
	   }

	   return new String(chars);

   }

	public static MessageDigest createDigest(){
		try {
			return MessageDigest.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			sya.ycx(e,"","","",17);
			return null ;
		}
	}



}

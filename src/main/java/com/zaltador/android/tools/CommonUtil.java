/*
 * Static helpers with no shared mutable state. They cover byte-to-text conversion in binary and
 * hex, an MD5 hex digest of a string, and in-place handling of image bytes before Bitmap decoding.
 * They also cover a bounded UTF-8 validity check, expansion of backslash-u escapes, DES/CBC
 * encryption and decryption with PKCS5 padding, a big-endian short read and an http: prefix test.
 * The binary and hex formatters share the lowercase DIGITS table and toUnsigned. The DES pair
 * derive key and IV the same way, so decode reverses encode when given the same key and IV
 * strings.
 */
package com.zaltador.android.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressLint("SimpleDateFormat")
public class CommonUtil{
    /**
     * Lowercase hex digits; the binary formatters only ever index entries 0 and 1 because each
     * index is masked to one bit.
     */
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    /**
     * Prints the eight bits most significant first: -1 becomes 255 and then "11111111", and 5
     * becomes "00000101".
     */
    public static String toBinaryString(byte b){
        int u = toUnsigned(b);
        return new String(new char[] { DIGITS[(u >>> 7) & 1], DIGITS[(u >>> 6) & 1], DIGITS[(u >>> 5) & 1], DIGITS[(u >>> 4) & 1],
                DIGITS[(u >>> 3) & 1], DIGITS[(u >>> 2) & 1], DIGITS[(u >>> 1) & 1], DIGITS[u & 1] });
    }
    
    /**
     * Same as the single-byte form, but writes 8 characters per byte into one buffer in array
     * order; an empty array gives an empty string.
     */
    public static String toBinaryString(byte... bytes){
        char[] buffer = new char[bytes.length * 8];
        int j = 0;
        for (int i = 0; i < bytes.length; i++) {
            int u = toUnsigned(bytes[i]);
            buffer[j++] = DIGITS[(u >>> 7) & 1];
            buffer[j++] = DIGITS[(u >>> 6) & 1];
            buffer[j++] = DIGITS[(u >>> 5) & 1];
            buffer[j++] = DIGITS[(u >>> 4) & 1];
            buffer[j++] = DIGITS[(u >>> 3) & 1];
            buffer[j++] = DIGITS[(u >>> 2) & 1];
            buffer[j++] = DIGITS[(u >>> 1) & 1];
            buffer[j++] = DIGITS[u & 1];
        }
        return new String(buffer);
    }
    
    /**
     * Two lowercase hex digits, high nibble first: -1 gives "ff" and 10 gives "0a".
     */
    public static String toHexString(byte b){
        int u = toUnsigned(b);
        return new String(new char[] { DIGITS[u >>> 4], DIGITS[u & 0xf] });
    }
    
    /**
     * Two characters per byte in input order, so {1, -2} becomes "01fe".
     */
    public static String toHexString(byte... bytes){
        char[] buffer = new char[bytes.length * 2];
        int j = 0;
        for (int i = 0; i < bytes.length; i++) {
            int u = toUnsigned(bytes[i]);
            buffer[j++] = DIGITS[u >>> 4];
            buffer[j++] = DIGITS[u & 0xf];
        }
        return new String(buffer);
    }
    
    /**
     * Maps the signed range -128..127 onto 0..255 so shifts and array indexes stay non-negative:
     * -1 becomes 255 and -128 becomes 128.
     */
    private static int toUnsigned(byte b){
        return b < 0 ? b + 256 : b;
    }
    
    @SuppressLint("DefaultLocale")
    public static final String md5String(String srcString) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };// 用来将字节转换成 16 进制表示的字符
        try {
            byte[] btInput = srcString.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 >>> 4 sign-extends a negative byte first, and the & 0xf mask keeps only
                // the high nibble, so 0xAB gives index 10.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            // The lookup table holds uppercase letters, so the result is lowercased here.
            return new String(str).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            
            return null;
        }
    }
    
    /**
     * The caller's array is modified in place before decoding, so it should not be reused
     * expecting the original bytes. Returns null when decoding fails or when any exception,
     * including one from a null array, is caught and printed.
     */
    public static final Bitmap localPicDecode(byte[] btInput) {
        Bitmap mBitmap = null;
        try {

        	int i1, i2;
            for(i1=0, i2=btInput.length/2;i1<i2;i1++)
            {
            	byte tmp=btInput[i1];
            	btInput[i1]=btInput[btInput.length-i1-1];
            	btInput[btInput.length-1]=tmp;
            }
            
        	mBitmap = BitmapFactory.decodeByteArray(btInput, 0, btInput.length);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBitmap;
    }
    
    /**
     * Tells whether or not <code>b</code> is a valid UTF-8 array.
     * It stops checking after <code>aMaxCount</code> UTF-8 characters.
     * 
     * @param b
     * @param aMaxCount
     * @return true - if valid, false if not.
     */
    public static boolean isValidUtf8(byte[] b, int aMaxCount) {
        // lCharCount counts characters, not bytes, so the scan stops after aMaxCount characters.
        // An empty array, or an aMaxCount of 0 or less, returns true without checking anything,
        // and a null array throws.
        int lLen = b.length,
            lCharCount = 0;

        for(int i = 0;i < lLen && lCharCount < aMaxCount;lCharCount++) {
            byte lByte = b[i++];
            
            if(lByte >= 0) { //<=0x7F
                // This is 0xxxxxxx, a single byte character
                continue;
            }
            else if(lByte < -64 || lByte > -3) { //<0xC0 || >0xFD
                // This either
                //   1. starts with 10, i.e. it is a follow byte,
                //      not a start byte, or
                //   2. is one of the bytes 0xFE and 0xFF
                //
                // Either way, cannot be part of a valid UTF-8
                // byte array.
                return false;
            }

            // The lead byte decides how many continuation bytes follow. For example, 0xE4 is -28,
            // which is not above -16 but is above -32, so 2 trail bytes are expected.
            int lTrailCount = lByte > -4 ? 5 : //0xFC - 0xFD
                              lByte > -8 ? 4 :  //0xF8 - 0xFB
                              lByte > -16 ? 3 :  //0xF0 - 0xF7
                              lByte > -32 ? 2 :  //0xE0 - 0xEF
                                            1;  //0xC0 - 0xDF

            if((i + lTrailCount) > lLen) {
                // There are fewer data (bytes) than what the
                // current byte suggests.  Cannot be a valid
                // UTF-8 byte array.
                return false;
            }

            // i advances past each trail byte here, so the outer loop resumes at the next lead
            // byte.
            for(int j = 0;j < lTrailCount;j++, i++) {
                // Check if all following bytes look like follow
                // bytes, i.e. start with 10, and thus are < 0xC0
                if(b[i] >= -64) {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Expands each backslash, u and four hex digits into one char and copies other characters
     * unchanged. For example, backslash u 0 0 4 1 becomes "A", since 0*4096 + 0*256 + 4*16 + 1 =
     * 65. A null input throws.
     */
    public static String Decode(String s)
	{
		/*
		 * 状态：
		 * 0 读到正常字符
		 * 1 读到 \
		 * 2 读到 u
		 * 
		 * cases: 0,1,2
		 */
		char[] chars_content = s.toCharArray();
		int chars_length = s.length();
		StringBuilder result = new StringBuilder();
		int cases = 0;
		int cursor;
		int unicode;
		int movbit;
		for(cursor = 0, cases=0; cursor<chars_length; )
		{
			char value = chars_content[cursor];
			switch(cases)
			{
				// 正常字符
				case 0:
					if(value == 92) // unicode は \ から始まる
					{
						cursor++;
						cases=1;
					}
					else
					{
						result.append((char)value);
						cursor++;
					}
					break;
				// 读到 \
				case 1:
					if(value == 117) // unicode は u を後ろします
					{
						cursor++;
						cases=2;
					}
					else
					{
						// The backslash is restored and the cursor is not advanced, so the current
						// character is read again in state 0; a backslash followed by n is copied
						// through as both characters.
						result.append('\\');
						cases=0;
					}
					
					break;
				// 读到 u
				case 2:
					// Fewer than four characters remain, so no escape is decoded and the rest is
					// copied as ordinary text.
					if(cursor+4>chars_length)	// 判断字符串长度対不対
					{
						cases=0;
						continue;
					}
					
					unicode = 0;
					for(int i=0; i<4; i++)
					{
						value = chars_content[cursor];
						
						// 数値
						if(value<=57 && value>=48)
						{
							value-=48;
						}

						// 小文字	
						else if(value<=102 && value>=97)
						{
							value = (char)(value-97+10);
						}
						
						// 大文字
						else if(value<=70 && value>=65)
						{
							value = (char)(value-65+10);
						}

						// 結果へ加える、←右から０、１、２、３位に存在　４位左へ移動　＋値　０、１、２、３位左へ移動 16^n
						movbit = (3-i) * 4;
						unicode += (value << movbit);
						cursor++;
					}
					// The cast keeps 16 bits, giving one UTF-16 unit per escape; a character
					// outside the basic plane needs two consecutive escapes.
					result.append((char)unicode);
					cases = 0;
					break;
			}
		}
		
		return result.toString();
	}
   
    /**
     * DES加密
     * @param key
     * @param iV
     * @param byteSource
     * @return
     * @throws Exception
     */
    public static byte[] encode(String key, String iV, byte[] byteSource) throws Exception {
        // When key, IV or data is null, nothing is attempted and null is returned instead of an
        // exception. DESKeySpec takes the first 8 bytes of the key's default-charset bytes and
        // throws for fewer, and CBC mode needs an 8-byte IV. Any failure is rethrown wrapped in a
        // plain Exception with the original as cause.
        byte[] result = null;
        if (key != null && iV != null && byteSource != null) {
            try {
                DESKeySpec dks = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                Key desKey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance(CommonUtil.ALGORITHM_DES);
                IvParameterSpec iv = new IvParameterSpec(iV.getBytes());
                AlgorithmParameterSpec paramSpec = iv;
                cipher.init(Cipher.ENCRYPT_MODE, desKey, paramSpec);
                // PKCS5 padding always adds 1 to 8 bytes, so 10 input bytes give 16 output bytes
                // and 16 give 24.
                result = cipher.doFinal(byteSource);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        return result;
    }
    
    /***
     * DES解码
     * @param key
     * @param iV
     * @param byteSource
     * @return
     * @throws Exception
     */
    public static byte[] decode(String key, String iV, byte[] byteSource) throws Exception {
        // Mirrors encode with the same key and IV derivation and the same null rule. Ciphertext
        // whose length is not a multiple of 8, or whose padding does not check out, makes doFinal
        // throw, and that failure is rethrown wrapped.
        byte[] result = null;
        if (key != null && iV != null && byteSource != null) {
            try {
                DESKeySpec dks = new DESKeySpec(key.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                Key desKey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance(CommonUtil.ALGORITHM_DES);
                IvParameterSpec iv = new IvParameterSpec(iV.getBytes());
                AlgorithmParameterSpec paramSpec = iv;
                cipher.init(Cipher.DECRYPT_MODE, desKey, paramSpec);
                result = cipher.doFinal(byteSource);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        return result;
    }
    
    /**
     * Reads two bytes big-endian. The high byte keeps its sign and the low byte is masked to
     * 0..255, so {0x01, 0xFF} gives 511 and {0xFF, 0xFE} gives -2. index + 1 must lie within the
     * array.
     */
    public static short getShort(byte[] b, int index) {
            return (short) (((b[index] << 8) | b[index + 1] & 0xff));
    }
    /**
     * Case-sensitive test for the exact prefix http:, so both HTTP: and https: URLs return false;
     * a null argument throws.
     */
    public static boolean isStartWithHTTP(String imageUrl)
    {
    	boolean istrue = false;
		 if(imageUrl.startsWith("http:"))
		 {
			 istrue = true;
		 }
    	return istrue;
    }

}

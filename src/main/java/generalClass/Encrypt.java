/*
 * Provides encoding helpers: XXTEA encryption with a built-in key wrapped in Base64, a GameSDK.md5
 * digest over three bundled drawable images, and trade numbers built from a prefix, the stored
 * timestamp and random characters. A static XOR codec in Base64 sits alongside them. The image
 * methods need setContext first, and long trade numbers need setTimeStamp.
 */
package generalClass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Encrypt {

	private Context context;
	private int defaultLength = 20;
	private String timeStamp;
	private String encryptXXTEA = "";
	private final String XXTEA_KEY = "XXTEA_KEY_PLACEHOLDER";
	/**
	 * Drawable resource names; a name's position is the index accepted by getEncryptImage(int) and
	 * getBytesFromBitmap.
	 */
	private final String[] encryptImage = {"en_image1", "en_image2", "en_image3"};

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	public String[] getEncryptImage() {
		return this.encryptImage;
	}

	public int getEncryptImage(int index) {
		return MResource.getStringIdentifier(this.getContext(), this.encryptImage[index], "drawable");
	}

	public void setDefaultLength(int len) {
		this.defaultLength = len;
	}

	public int getDefaultLength() {
		return this.defaultLength;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return this.timeStamp;
	}

	public String getXXTEA_KEY() {
		return this.XXTEA_KEY;
	}

	public String getTradeNo(String prefix, int length) {
        return this.genTradeNo(prefix.toUpperCase(), length);
    }

	/**
	 * Returns "0" instead of ciphertext when a NullPointerException occurs, for example on null
	 * data; the latest result is also kept in the encryptXXTEA field.
	 */
	public String encryptXXTEA(String data) {
		String result = "0";

		try {
			byte[] original = data.getBytes(Charset.forName("UTF-8"));
			byte[] key = this.getXXTEA_KEY().getBytes(Charset.forName("UTF-8"));

			this.encryptXXTEA = Base64.encodeToString(XXTEA.encrypt(original, key), Base64.DEFAULT);
			result = this.encryptXXTEA;
		} catch (NullPointerException e) {
		}

		return result;
	}

	/**
	 * Returns "0" when the input is not valid Base64; the decrypted bytes become text in the
	 * platform default charset.
	 */
	public String decryptXXTEA(String data) {
		byte[] encryptData;
		String result = "0";

		try {
			encryptData = Base64.decode(data, Base64.DEFAULT);
			byte[] key = this.getXXTEA_KEY().getBytes(Charset.forName("UTF-8"));

			result = new String(XXTEA.decrypt(encryptData, key));
		} catch (IllegalArgumentException e) {

		}

		return result;
	}

	public byte[] getBytesFromBitmap(int i) {
		Bitmap bmp = BitmapFactory.decodeResource(this.getContext().getResources(), this.getEncryptImage(i));
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    // Images are re-encoded as JPEG at quality 70, so the digest depends on this setting as
	    // well as on the images.
	    bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);

	    return stream.toByteArray();
	}

	/**
	 * Joins the Base64 of each image in array order and hashes the whole string, so changing the
	 * image list or its order changes the result.
	 */
	public String getByteString() {
		String temp = "";

		for (int i = 0; i < this.getEncryptImage().length; i++) {
			temp = temp + Base64.encodeToString(getBytesFromBitmap(i), 0);
		}

		return GameSDK.md5(temp);
	}

	private String genTradeNo(String prefix, int length) {
        int minLength = 10;
        int maxLength = 32;
        String seekStr = "abcdefghijklmnopqrstuvwxyz0123456789";
        int seekLength = seekStr.length();
        
        // Lengths outside 10 to 32 return the literal "Error!" instead of a trade number.
        if (length < minLength || length > maxLength) {
            return "Error!";
        }

        int preFixLen = prefix.length();
        // When fewer than 16 characters remain after the prefix, random characters alone fill
        // them; otherwise the timestamp minus its first character goes before the random part.
        boolean useMillisecond = (length - preFixLen < 16);
        
        // Example: prefix "AB", length 20 and a 13-character timestamp leave 18, so 12 timestamp
        // characters and 20-2-13+1 = 6 random ones give 20 in total. Prefix "ABCDEFG" leaves 13,
        // so 13 random characters follow.
        int randomTimes = useMillisecond ? length - preFixLen : length - preFixLen - this.getTimeStamp().length() + 1;
        String str = "";
        int randomIndex;
        
        if (!useMillisecond) {
            prefix += this.getTimeStamp().substring(1);
        }

        for (int i = 0; i < randomTimes; i++) {
        	randomIndex =  (int) (Math.random() * seekLength);
            str += seekStr.charAt(randomIndex);
        }

        return prefix + str;
    }
    
	/**
	 * Cycles the pattern over all its bytes except the last, so xor needs at least two bytes or
	 * the modulo divides by zero; both strings use the platform default charset.
	 */
	public static String xorEncrypt(String key, String xor) {
		byte[] in_bytes = key.getBytes();
        int input_len = in_bytes.length;
        byte[] xor_bytes = xor.getBytes();
        int xor_len = xor_bytes.length - 1;
        byte[] out_bytes = new byte[input_len];
        
        for (int i = 0; i < input_len; i++) {
            out_bytes[i] = (byte) (in_bytes[i] ^ xor_bytes[i % xor_len]);
        }
        
        return new String(Base64.encode(out_bytes, 0));
	}

	/**
	 * Mirrors xorEncrypt: it Base64-decodes, then XORs with the same pattern bytes, so the same
	 * xor string restores the original text.
	 */
	public static String xorDecrypt(String encryptedKey, String xor) {
		byte[] in_bytes = Base64.decode(encryptedKey, 0);
        int input_len = in_bytes.length;
        byte[] xor_bytes = xor.getBytes();
        int xor_len = xor_bytes.length - 1;
        byte[] out_bytes = new byte[input_len];
        
        for (int i = 0; i < input_len; i++) {
            out_bytes[i] = (byte) (in_bytes[i] ^ xor_bytes[i % xor_len]);
        }
        
        return new String(out_bytes);
    }
    
}

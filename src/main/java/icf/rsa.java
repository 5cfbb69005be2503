package icf;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the platform page's parameters with the platform's RSA public key, which ships with
 * the app; only the platform, which holds the private key, can read them.
 */
public class rsa {

	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDD1CsBzh4isq8DKN5peBXXN8lbBhtavoMrOdAOh4wm2hg1tXSOHxJB+h8RGZ3nyOtdhhEtiKqFxyzo92BbtVAlbIMT1d8+aLDZEc56yAidwXw6ugPFL+ObseydP0QYZem53+fsltK4U+6tcvNf2Vd0jLv70WE4qyJKqU/KsEJA/wIDAQAB";
	private PublicKey publicKey;

	public void initKey() {
		try {
			byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * RSA/PKCS#1 v1.5 in blocks of (key size - 11) bytes, the cipher blocks joined and Base64-encoded
	 * on one line; "" if it fails.
	 */
	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] data = plain.getBytes(Charset.forName("UTF-8"));
			int block = cipher.getOutputSize(1) - 11;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += block) {
				out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String base64Enc(String plain) {
		return Base64.encodeToString(plain.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}

/*
 * Encrypts strings with a javax.crypto Cipher and turns the cipher bytes into capital letters, so
 * the result is plain text. Each constructor prepares two ciphers from the same key, one in
 * encrypt mode and one in decrypt mode. The key comes either from a given SecretKey and algorithm
 * name or from a passphrase through PBEWithMD5AndDES. encrypt runs the UTF-8 bytes through the
 * encrypting cipher and maps each byte to two letters with byte2String; decrypt reverses this with
 * string2Byte and the decrypting cipher. The static test methods run round trips and print the
 * results, and moduleDependencies and initialize link an instance to the application's debugger
 * module.
 */
package com.renreria.lisa.modules.license;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/** 
 * StringEncrypter Class use to create the encryption algorithm
 * using DES
 */
 public class StringEncrypter {
	/**
	 * Stays in encrypt mode for the life of the instance; doFinal resets the cipher after each
	 * call, so encrypt calls do not affect each other.
	 */
	Cipher ecipher;
	/**
	 * A separate decrypting Cipher is kept because init fixes one mode per Cipher; with two
	 * ciphers, encrypt and decrypt can be called in any order without re-initialising.
	 */
	Cipher dcipher;
 
	/**
	 * Set only by initialize; it stays null until initialize runs.
	 */
	private DebuggerService bug;
	
	/**
	 * Constructor create the encryption and Decryption object
	 * 
	 * @param key
	 * @param scheme
	 */
	 
	public StringEncrypter(SecretKey key, String scheme) {
		// The scheme goes to Cipher.getInstance unchanged, so a bare algorithm name such as DES
		// leaves the mode and padding to the provider's defaults. On any caught exception the
		// exception name is printed to standard output and the constructor returns normally.
		try {
			ecipher = Cipher.getInstance(scheme);
			dcipher = Cipher.getInstance(scheme);
			ecipher.init(Cipher.ENCRYPT_MODE,key);
			dcipher.init(Cipher.DECRYPT_MODE,key);
		} catch (NoSuchPaddingException e) {
			System.out.println("EXCEPTION: NoSuchPaddingException");                 //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			System.out.println("EXCEPTION: NoSuchAlgorithmException");               //$NON-NLS-1$
		} catch (InvalidKeyException e) {
			System.out.println("EXCEPTION: InvalidKeyException");                    //$NON-NLS-1$
		} 
	}
	
    /**
     * Constructor with the passphrase
     * 
     * @param passPhrase
     */
	public StringEncrypter(String passPhrase) {
 
		/* 8 byte salt */
		byte[] salt = {
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
		};
 
		/* Iteration count */
		int iterationCount = 19;
 
		// The passphrase, salt and iteration count 19 derive the key through PBEWithMD5AndDES, so
		// two instances built from the same passphrase get the same key and can decrypt each
		// other's output.
		try {
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
 
			// Both ciphers are requested under the key's own algorithm name, so the cipher matches
			// the key.
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());
 
			/* Prepare the parameter to the ciphers */
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
 
			/* Create the ciphers */
			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			// A PBE cipher needs the salt and iteration count again at init, and they must equal
			// the values used in the key spec above.
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (InvalidAlgorithmParameterException e) {
			System.out.println("EXCEPTION: InvalidAlgorithmParameterException");            //$NON-NLS-1$
		} catch (InvalidKeySpecException e) {
			System.out.println("EXCEPTION: InvalidKeySpecException");                       //$NON-NLS-1$
		} catch (NoSuchPaddingException e) {
			System.out.println("EXCEPTION: NoSuchPaddingException");                        //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			System.out.println("EXCEPTION: NoSuchAlgorithmException");            			//$NON-NLS-1$
		} catch (InvalidKeyException e) {
			System.out.println("EXCEPTION: InvalidKeyException");            				//$NON-NLS-1$
		} 
	}
	
	/**
	 * Names the single module this object depends on, which initialize then looks up.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList(new String[] { "debugger" });                                   //$NON-NLS-1$
	}
	
    public void initialize(Properties properties) throws ApplicationException {
        // The module manager returns a generic module that is cast to DebuggerService; any other
        // type registered under debugger would throw ClassCastException here.
        this.bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule( "debugger" );    //$NON-NLS-1$
    }

    /**
     * Encrypt method
     * 
     * @param str
     * @return
     */
	public String encrypt(String str) {
		// The output holds two letters per cipher byte, e.g. 16 cipher bytes become 32 letters.
		try {
			/* Encode the string into bytes using utf-8 */
			byte[] utf8 = str.getBytes("UTF8");                               //$NON-NLS-1$
			/* Encrypt */
			byte[] enc = ecipher.doFinal(utf8);
			/* Encode each byte as a pair of letters to get a string */
			StringBuffer result = new StringBuffer();
			for (byte bin : enc) {
				result.append(byte2String(bin));
			}
			return result.toString();
		} catch (BadPaddingException e) {
			
		} catch (IllegalBlockSizeException e) {
			
		} catch (UnsupportedEncodingException e){
			
		} catch (IOException e){ 
			
		}
		// UnsupportedEncodingException is an IOException, so its catch must come before the
		// IOException catch to compile; any caught failure ends here with null, so callers have to
		// check the result.
		return null;
	}
 
	/**
	 * Decrypt method
	 * 
	 * @param str
	 * @return
	 */
	public String decrypt(String str) {
		try {
			// Each byte takes two characters, so an odd trailing character is ignored, e.g. 33
			// characters yield 16 bytes; a null argument is not caught and throws
			// NullPointerException here.
			int len = str.length() / 2;
			byte[] bin = new byte[len];
			for (int i = 0; i < len; i++) {
				// Step i decodes characters 2i and 2i+1 as one byte.
				bin[i] = string2Byte(str.substring(i*2, (i*2)+2));
			}
			/* Decrypt */
			byte[] utf8 = dcipher.doFinal(bin);
			/* Decode using utf-8 */
			return new String(utf8, "UTF8");                           //$NON-NLS-1$
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		// Null means the bytes could not be decrypted, e.g. the padding check failed or the cipher
		// rejected the byte count.
		return null;
	}
	
    /**
     * Use the secretKey type of encryption and test the different format
     */
	public static void testUsingSecretKey() {
		// Builds one encrypter per algorithm from a freshly generated random key, so the printed
		// ciphertext changes on every run; each string is decrypted by the same instance that
		// encrypted it.
		try {
			System.out.println();
			System.out.println("+----------------------------------------+");                         //$NON-NLS-1$
			System.out.println("|  -- Test Using Secret Key Method --    |");                         //$NON-NLS-1$
			System.out.println("+----------------------------------------+");                         //$NON-NLS-1$
			System.out.println();
			
			String s = "Attack at dawn!";                                                            //$NON-NLS-1$
 
			//DES
			SecretKey descKey = KeyGenerator.getInstance("DES").generateKey();						//$NON-NLS-1$
			
			//Blowfish
			SecretKey blowfishKey = KeyGenerator.getInstance("Blowfish").generateKey();				//$NON-NLS-1$
			
			//Triple DES
			SecretKey tripleDESKey = KeyGenerator.getInstance("DESede").generateKey();				//$NON-NLS-1$
 
			/* Encrypt using the secret key method and DES algorithm */
			StringEncrypter desEncrypter = new StringEncrypter(descKey, descKey.getAlgorithm());
 
			/* Encrypt using the secret key method and Blowfish algorithm */
			StringEncrypter blowfishEncrypter = new StringEncrypter(blowfishKey, blowfishKey.getAlgorithm());
 
			/* Encrypt using the secret key method and Triple DES algorithm */
			StringEncrypter desEdeEncrypter = new StringEncrypter(tripleDESKey, tripleDESKey.getAlgorithm());
 
			/* Encrypt the string */
			String desEncrypted = desEncrypter.encrypt(s);
			String blowfishEncrypted = blowfishEncrypter.encrypt(s);
			String desEdeEncrypted = desEdeEncrypter.encrypt(s);
 
			/* Decrypt the string */
			String desDecrypted = desEncrypter.decrypt(desEncrypted);
			String blowfishDecrypted = blowfishEncrypter.decrypt(blowfishEncrypted);
			String desEdeDecrypted = desEdeEncrypter.decrypt(desEdeEncrypted);
 
			/* Prints each string */
			System.out.println(descKey.getAlgorithm() + " Encryption algorithm");              		//$NON-NLS-1$
			System.out.println("    Original String  : " + s);                                  		//$NON-NLS-1$
			System.out.println("    Encrypted String : " + desEncrypted);                       		//$NON-NLS-1$
			System.out.println("    Decrypted String : " + desDecrypted);                       		//$NON-NLS-1$
			System.out.println();
 
			System.out.println(blowfishKey.getAlgorithm() + " Encryption algorithm");       	//$NON-NLS-1$
			System.out.println("    Original String  : " + s);                                  		//$NON-NLS-1$
			System.out.println("    Encrypted String : " + blowfishEncrypted);                       	//$NON-NLS-1$
			System.out.println("    Decrypted String : " + blowfishDecrypted);                       	//$NON-NLS-1$
			System.out.println();
 
			System.out.println(tripleDESKey.getAlgorithm() + " Encryption algorithm");       			//$NON-NLS-1$
			System.out.println("    Original String  : " + s);                                  		//$NON-NLS-1$
			System.out.println("    Encrypted String : " + desEdeEncrypted);                       		//$NON-NLS-1$
			System.out.println("    Decrypted String : " + desEdeDecrypted);                       		//$NON-NLS-1$
			System.out.println();
		} catch (NoSuchAlgorithmException e) {
		}
	}
 
	/**
	 * Test the passphrase method
	 * 
	 */
	public static void testUsingPassPhrase() {
		System.out.println();
		System.out.println("+----------------------------------------+");                         //$NON-NLS-1$
		System.out.println("|  -- Test Using Pass Phrase Method --   |");                         //$NON-NLS-1$
		System.out.println("+----------------------------------------+");                         //$NON-NLS-1$
		System.out.println();
		// The current time makes the plaintext different on each run.
		String s = "ok" + System.currentTimeMillis();                            					//$NON-NLS-1$
		StringEncrypter encrypter = new StringEncrypter("PASSPHRASE_PLACEHOLDER");                 	//$NON-NLS-1$
		String enc = encrypter.encrypt(s);
		String dec = encrypter.decrypt(enc);
		System.out.println("PBEWithMD5AndDES Encryption algorithm");                    				//$NON-NLS-1$
		System.out.println("    Original String  : " + s);                                    		//$NON-NLS-1$
		System.out.println("    Encrypted String : " + enc);                            			//$NON-NLS-1$
		System.out.println("    Decrypted String : " + dec);                            			//$NON-NLS-1$
		System.out.println();
	}
	
	/*
	 * These encryption methods help transform Byte to Strings
	 */
	public String byte2String(byte b) {		
		// Shifts the signed byte from -128..127 into 0..255, splits it into high and low 4-bit
		// halves and maps each half to a letter from A (0) to P (15), writing O (14) as X. E.g. -2
		// becomes 126, which has halves 7 and 14 and gives H and O, output as HX; -128 gives AA
		// and 127 gives PP.
		int byte2Any = b+128;
		int i1 = byte2Any/16;
		int i2 = byte2Any - (i1*16);
		char[] c = new char[2];
		c[0] = (char)(i1+65);
		c[1] = (char)(i2+65);
		if(c[0]=='O') {
			c[0] = 'X';
		}
		if(c[1]=='O') {
			c[1] = 'X';
		}
		return new String(c);
	}
	
	/**
	 * Any input that is not exactly two characters long decodes to 0 instead of failing.
	 */
	public byte string2Byte(String s1) {
		if(s1.length()!=2) {
			return 0;
		}
		// Upper-casing lets lower-case pairs decode, and each X is turned back into O before the
		// letters are read as 4-bit values.
		s1 = s1.toUpperCase();
		char c1 = s1.charAt(0);
		char c2 = s1.charAt(1);
		if(c1=='X') {
			c1='O';
		}
		if(c2=='X') {
			c2='O';
		}
		// Computes the high value times 16 plus the low value, minus 128, e.g. HX gives 7*16 + 14
		// - 128 = -2, which reverses byte2String. Letters outside A..P give values outside the
		// byte range, and the cast wraps them.
		return (byte)(((c1-65)*16) + ((c2-65)-128));
	}
	
	
	/**
	 * Runs only the passphrase round trip; testUsingSecretKey is not called here.
	 */
	public static void main(String[] args) {
		testUsingPassPhrase();
	}
}

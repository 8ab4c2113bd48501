/*
 * Groups crypto and encoding helpers: random salt-plus-IV seeds, AES/CBC encryption with either a
 * raw key and the shared Configuration.seed as IV or a PBKDF2 key derived from a password and a
 * seed, MD5 and SHA-1 digests, Base64 conversions with varying flags, and RSA public-key loading
 * with SHA1withRSA signature checks. A seed from generateSeed has the layout the password-based
 * encrypt and decrypt split apart: salt bytes first, IV after. Most methods catch their exceptions
 * and report failure by returning null, false, or in getStringMD5Hash the unhashed input. All
 * fields are final, so instances hold no changing state.
 */
package com.zenretor.mediacase.data.providers;

import android.util.Base64;

import com.zenretor.mediacase.data.Configuration;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {
	
	/**
	 * Length of the salt prefix in every seed. Changing it makes existing seeds split at a
	 * different point, so text encrypted before could no longer be decrypted.
	 */
	public static final int SALT_LENGTH = 8;
	/**
	 * Used only by getRandomUUID as the size of its 16-byte buffer.
	 */
	public static final int IV_LENGTH   = 16;
	
	private final int ITERATION_COUNT = 1000;
	/**
	 * PBKDF2 output in bits, giving a 32-byte key, so the password-based methods use AES-256.
	 */
	private final int KEY_LENGTH = 256;
	private final String ALGORYTHM = "AES";
	private final String CIPHER_TRANSFORMATION    = "AES/CBC/PKCS5Padding";
	private final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
	private final String KEY_FACTORY_ALGORITHM = "RSA";
	private final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	/**
	 * Returns SALT_LENGTH plus the cipher block size bytes, 8 + 16 = 24 for AES, or null when the
	 * Cipher instance cannot be created.
	 */
	public byte[] generateSeed() {		
	   byte[] saltniv = null;
	   SecureRandom random = new SecureRandom();
	   byte salt[] = new byte[SALT_LENGTH];
	   random.nextBytes(salt);
	   
	   try {
		  Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		  // The IV length comes from the cipher's block size (16 for AES), the length CBC requires
		  // for its IV.
		  byte[] iv = new byte[cipher.getBlockSize()];
		  random.nextBytes(iv);
		  
		  saltniv = new byte[SALT_LENGTH + cipher.getBlockSize()];
		  System.arraycopy(salt,0,saltniv,0,SALT_LENGTH);
		  System.arraycopy(iv,  0,saltniv,SALT_LENGTH, cipher.getBlockSize());
	      
	   }
	   catch (Exception e) {      
	   }
	   return saltniv;
	}
	
	/**
	 * Key bytes must be 16, 24 or 32 long to form an AES key, and Configuration.seed must be 16
	 * bytes to serve as the CBC IV. Otherwise init throws and null is returned. Decrypting needs
	 * the same key and the same Configuration.seed.
	 */
	public byte[] encrypt(byte[] key, byte[] plain) {
	   SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORYTHM);
	   byte[] cipherText = null;
	   
	   try {
		  IvParameterSpec aesvector = new IvParameterSpec(Configuration.seed);	   
		  Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		  cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,aesvector);		      
	      cipherText = cipher.doFinal(plain);	 
	      
	   }
	   catch (Exception e) {
		  e.toString();
	   }
	   
	   return cipherText;
	}
	
	/**
	 * Inverse of the raw-key encrypt. It returns null when the key or Configuration.seed differ
	 * from those used to encrypt and the padding check fails, or when the input length is not a
	 * multiple of 16.
	 */
	public byte[] decrypt(byte[] key, byte[] enc) {
	   SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORYTHM);
	   byte[] plainText = null;
	   
	   try {
	      IvParameterSpec aesvector = new IvParameterSpec(Configuration.seed);	   
		  Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		  cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,aesvector);
		  plainText = cipher.doFinal(enc); 	
	   }
	   catch (Exception e) {		
		  e.toString();
	   }
	   return plainText;
	}
	
	
	/**
	 * The first 8 seed bytes are the PBKDF2 salt and the rest the IV, so a 24-byte seed gives an
	 * 8-byte salt and a 16-byte IV. A seed shorter than 8 bytes makes arraycopy throw before the
	 * try block. A null key from getKey makes init throw, and null is returned.
	 */
	public byte[] encrypt(String pass, String plain, byte[] seed) {
	   byte[] salt = new byte[SALT_LENGTH];
	   System.arraycopy(seed, 0, salt, 0, SALT_LENGTH);	   
	   SecretKey key = getKey(salt, pass);	   
	   byte[] iv = new byte[seed.length - SALT_LENGTH];
	   System.arraycopy(seed, SALT_LENGTH, iv, 0, seed.length - SALT_LENGTH);
	   
	   byte[] cipherText = null;
	   
	   try {
		  Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		  IvParameterSpec ivParams = new IvParameterSpec(iv);
		  cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
		  // The plaintext is encoded as UTF-8, and decrypt decodes it with UTF-8, so non-ASCII
		  // text survives the round trip.
		  cipherText = cipher.doFinal(plain.getBytes("UTF-8"));	      
	   }
	   catch (Exception e) {
	   }
	   return cipherText;
	}
	
	/**
	 * Rebuilds the same key and IV from the seed and password as encrypt did, so both the seed and
	 * the password must match. Returns null on a wrong password, padding failure or bad input.
	 */
	public String decrypt(byte[] cipherBytes, String pass, byte[] seed) {
	   byte[] salt = new byte[SALT_LENGTH];
	   System.arraycopy(seed, 0, salt, 0, SALT_LENGTH);
	   
	   SecretKey key = getKey(salt, pass);
	   
	   byte[] iv = new byte[seed.length - SALT_LENGTH];
	   System.arraycopy(seed, SALT_LENGTH, iv, 0, seed.length - SALT_LENGTH);

	   String plain = null;
	   
	   try {	      
		  Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		  IvParameterSpec ivParams = new IvParameterSpec(iv);
		  cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

		  byte[] plaintext = cipher.doFinal(cipherBytes);
		  plain = new String(plaintext, "UTF-8");
	   }
	   catch (Exception e) {	
	   }

	   return plain;
	}
	
    /**
     * Returns the 16-byte digest of the text's default-charset bytes (UTF-8 on Android). A null
     * text throws inside the try and yields null.
     */
    public byte[] getMD5Hash(String text) { 
       byte[] md5Hash = null;
       try {
    	  MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
          digest.update(text.getBytes());
          md5Hash = digest.digest();
       }
       catch (Exception e) {	
       }
       return md5Hash;
    }
	
    /**
     * Returns the digest as unpadded URL-safe Base64, 22 characters for 16 bytes. On any failure
     * it returns the original text unchanged.
     */
    public String getStringMD5Hash(String text) { 
       String result = text;
       try {
    	  MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
          digest.update(text.getBytes());
          byte[] md5Hash = digest.digest();
          result = encodeToBase64(md5Hash); 
       }
       catch (Exception e) {	
       }
       return result;
    }
	
	/**
	 * Returns the 20-byte digest of the text's UTF-8 bytes, or null on failure, including a null
	 * text.
	 */
	public byte[] getSHA1Hash(String text) {
	   byte[] sha1Hash = null;
	   
	   try {	
	      MessageDigest md = MessageDigest.getInstance("SHA-1");
	      md.update(text.getBytes("UTF-8"));    
	      sha1Hash = md.digest();
	   }
	   catch (Exception e) {	
	   }
	   
	   return sha1Hash;
	}
	
	/**
	 * Packs the low 64 bits and then the high 64 bits, each big-endian, into 16 bytes. Padded
	 * URL-safe Base64 of 16 bytes is 24 characters, the last two being padding.
	 */
	public String getRandomUUID() {
		   UUID uid = UUID.randomUUID();
		   byte[] leastBytes = ByteBuffer.allocate(8)
		         .putLong( uid.getLeastSignificantBits() ).array();
		   byte[] mostBytes = ByteBuffer.allocate(8)
                 .putLong( uid.getMostSignificantBits() ).array();
		   byte[] bytes = new byte[IV_LENGTH];
		   for (int i =0;i < 8;i++) bytes[i] = leastBytes[i]; 
		   for (int i =0;i < 8;i++) bytes[i+8] = mostBytes[i];
		   String code = Base64.encodeToString(bytes, (Base64.URL_SAFE|Base64.NO_WRAP) );   		   
		   return code;
	}
	//-----------------------------------------------------------------------------	
	public String encodeToUTF8(byte[] b) {
	   String ret = null;
	   try {		  
		  // Encoding to Base64 and decoding straight back restores the input bytes, so the result
		  // is just those bytes read as UTF-8. Invalid sequences become replacement characters.
		  ret = Base64.encodeToString(b,(Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP));
		  byte[] bs = Base64.decode(ret, (Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP));
		  ret = new String(bs, "UTF-8");	      
	   }
	   catch (Exception e) {	
	   }	   
	   return ret;
	}
	
	public String encodeToUTF8URLSAFE(byte[] b) {
	   String ret = null;
	   try {		  
		  // Same round trip as encodeToUTF8 with padding and line wrapping on, so the result is
		  // again the input bytes read as UTF-8.
		  ret = Base64.encodeToString(b,(Base64.URL_SAFE));
		  byte[] bs = Base64.decode(ret, (Base64.URL_SAFE));
		  ret = new String(bs, "UTF-8");	   
	   }
	   catch (Exception e) {	
	   }	   
	   return ret;		
	}
	
	/**
	 * URL-safe alphabet with no padding and no line breaks; decodeFromBase64 reads this form back.
	 */
	public String encodeToBase64(byte[] b) {
	   String ret = null;
	   try {		  
          ret = Base64.encodeToString(b,(Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP));	      
	   }
	   catch (Exception e) {	
	   }	   
	   return ret;	
	}
	
	public String encodeToBase64URLSAFE(byte[] b) {
	   String ret = null;
	   try {		  
          // URL_SAFE alone keeps '=' padding and the default line wrapping, which inserts newlines
          // into long outputs.
          ret = Base64.encodeToString(b,(Base64.URL_SAFE));	      
	   }
	   catch (Exception e) {	
	   }	   
	   return ret;		
	}
	
	/**
	 * Standard alphabet with '+' and '/', no padding, no line breaks, matching
	 * decodeFromBase64NoURL, which generatePublicKey and verify use.
	 */
	public String encodeToBase64NoURL(byte[] b) {
	   String ret = null;
	   try {		  
          ret = Base64.encodeToString(b,(Base64.NO_PADDING|Base64.NO_WRAP));	      
	   }
	   catch (Exception e) {	
	   }	   
	   return ret;			
	}
	
	public byte[] decodeFromUTF8(String s) {
	   byte[] ret = null;
	   try {
	      // Encoding and immediately decoding cancels out, so this returns the UTF-8 bytes of s,
	      // or null for a null s.
	      ret = Base64.decode(Base64.encodeToString(s.getBytes("UTF-8"),(Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP)), (Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP)); 	      
	   }
	   catch (Exception e) {
	   }
	   return ret;
	}
	
	public byte[] decodeFromUTF8URLSAFE(String s) {
	   byte[] ret = null;
	   try {
	      // Same cancelling round trip with padded URL-safe flags, returning the UTF-8 bytes of s.
	      ret = Base64.decode(Base64.encodeToString(s.getBytes("UTF-8"),(Base64.URL_SAFE)), (Base64.URL_SAFE));   	      
	   }
	   catch (Exception e) {
	   }
	   return ret;
	}
	
	public byte[] decodeFromBase64NoURL(String s) {
	   byte[] ret = null;
       try {
	      // Android's decoder throws IllegalArgumentException on malformed input, which is caught
	      // here so the method returns null.
	      ret = Base64.decode(s, (Base64.NO_PADDING|Base64.NO_WRAP));
	   }
	   catch (Exception e) {
	   }
	   return ret;
	}
	
	public byte[] decodeFromBase64(String s) {
	   byte[] ret = null;
       try {
	      ret = Base64.decode(s, (Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP));
	   }
	   catch (Exception e) {
	   }
	   return ret;
	}
	
	public byte[] decodeFromBase64URLSAFE(String s) {
	   byte[] ret = null;
       try {
	      ret = Base64.decode(s, (Base64.URL_SAFE));
	   }
	   catch (Exception e) {
	   }
	   return ret;
	}
	//-----------------------------------------------------------------------------	

	public PublicKey generatePublicKey(String encPK) {
	  PublicKey key=null;	  
	  try {
	     // Expects standard-alphabet Base64 of a DER X.509 SubjectPublicKeyInfo. If decoding
	     // yields null, the key spec constructor throws, and the general catch makes the method
	     // return null.
	     byte[] decodedKey = decodeFromBase64NoURL(encPK);	  
		 KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		 key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));	     
      }
	  catch (NoSuchAlgorithmException | InvalidKeySpecException e) {	     
	  }	  
	  catch (Exception e) {
		  e.toString();
	  }
	  
	  return key;
	}
	

	/**
	 * Checks a SHA1withRSA signature over the default-charset bytes of signedData. The signature
	 * must be standard-alphabet Base64. Any failure, including a null key or an undecodable
	 * signature, gives false.
	 */
	public boolean verify(PublicKey publicKey, String signedData, String signature) {
	   boolean verified = false;
	   try {	
		  Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		  sig.initVerify(publicKey);
		  sig.update(signedData.getBytes());		  
		  if (sig.verify(decodeFromBase64NoURL(signature))) {
			  verified = true;
		  }
	  }
	  catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
	  }
	  catch (Exception e) {
	  }
	  
	  return verified;
	}
	
	int generateRandom() {
	   int min=20;
	   int max=1000;
	   Random rand = new Random();
	   // nextInt's bound is exclusive, so nextInt(980) + 20 ranges from 20 to 999 inclusive.
	   int value = rand.nextInt(max - min) + min;
	   return value;
	}
	
	private SecretKey getKey(byte[] salt, String pass) {
	   SecretKey key = null;
	   key = deriveKeyPbkdf2(salt, pass);
	   return key;
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1, 1000 iterations and 256 bits turns a password and salt into a 32-byte
	 * AES key. The same inputs always give the same key, which lets decrypt rebuild it from the
	 * seed. Returns null if the algorithm is unavailable.
	 */
	private SecretKey deriveKeyPbkdf2(byte[] salt, String pass) {
	   SecretKey result = null;
	   
	   try {	      
	      KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
	      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
          byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
	      result = new SecretKeySpec(keyBytes, ALGORYTHM);
	   }
	   catch (GeneralSecurityException e) {		
	   }
	   
	   return result;
	}
	
}

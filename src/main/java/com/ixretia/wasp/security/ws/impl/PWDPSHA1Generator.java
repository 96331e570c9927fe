package com.ixretia.wasp.security.ws.impl;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Key generator deriving keys with the P_SHA1 function: HMAC-SHA1 keyed
 * with the secret, applied to the label followed by the seed.
 */

public final class PWDPSHA1Generator extends KeyGeneratorSpi {

  /**
   * 24 bytes, which is 192 bits.
   */
  public static final int TRIPLEDES_KEY_LENGTH = 24;

  /**
   * 24 / 3 = 8, then 8 * 2 = 16 bytes. The division comes first, in integer arithmetic.
   */
  public static final int WSE20SP1_KEY_LENGTH = TRIPLEDES_KEY_LENGTH/3*2;

  /** HMAC-SHA1 algorithm name */
  private static final String HMACSHA1 = "HmacSHA1";

  private byte[] secret;
  private String label;
  private byte[] seed;
  private int keySize;
  private Mac mac = null;
  private SecretKey macInit = null;

  // P_SHA1 internals
  private byte[] aValue;

  /**
   * An empty chunk with index 0 forces the first getByte to compute a chunk.
   */
  private byte[] chunk = new byte[0];
  private int index = 0;

  /** this inittialization does not make any sence here */
  protected void engineInit(SecureRandom sr){
    throw new UnsupportedOperationException();
  }

  /**
   * <code>secret</code> is the HASHING-KEY, <code>label</code> is UTF-8
   * encoded, and <code>seed</code> is not encoded.
   */
  protected  void engineInit(AlgorithmParameterSpec aps, SecureRandom sr)
    throws InvalidAlgorithmParameterException {
    // Only PWDPSHA1ParameterSpec is accepted, so the plain size and random inits are unsupported.
    if (!(aps instanceof PWDPSHA1ParameterSpec)) {
      throw new InvalidAlgorithmParameterException();
    }

    PWDPSHA1ParameterSpec p =  (PWDPSHA1ParameterSpec) aps;

    secret = p.getSecret();
    label = p.getLabel();
    keySize = p.getKeySize();
    // This local shadows the field. The field is set below to label bytes followed by this seed.
    byte[] seed = p.getSeed();

    try {
      mac = Mac.getInstance(HMACSHA1);
      macInit = new SecretKeySpec(secret, HMACSHA1);
    } catch (NoSuchAlgorithmException e) {
            throw new RuntimeWrappedException(e);
    }

    byte[] labelBytes = new byte[0];
    try {
        labelBytes = label.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
        throw new RuntimeWrappedException(e);
    }
    // Example: a 3-byte label and a 16-byte seed give 19 bytes.
    this.seed = new byte[labelBytes.length+seed.length];
    System.arraycopy(labelBytes, 0, this.seed, 0, labelBytes.length);
    System.arraycopy(seed, 0, this.seed, labelBytes.length, seed.length);

    // A(0) is label followed by seed.
    aValue = this.seed;
  }

  protected  void engineInit(int i, SecureRandom sr) {
    throw new UnsupportedOperationException();
  }

  /**
   * Generate a key, using P_SHA1() algorithm. Calculations are runs
   * byte by byte.
   */

  protected SecretKey engineGenerateKey(){
    // State is not reset, so a second call continues the output stream instead of repeating the
    // first key.
    byte[] key = new byte[keySize];

    int position = 0;
    while (position<keySize) {
      try {
        key[position++] = getByte();
      } catch (Exception e) {
          throw new RuntimeWrappedException(e);
      }
    }
    return new SecretKeySpec(key, HMACSHA1);
  }

  /* when the current chunk is used up, the next 160-bit chunk of P_SHA1
     output is computed; then the next byte of the chunk is returned.
  */
  private byte getByte() throws NoSuchAlgorithmException, InvalidKeyException {
    // Each refill sets A(i) = HMAC(secret, A(i-1)) and outputs HMAC(secret, A(i) + label + seed),
    // 20 bytes each. A 24-byte key uses one full chunk and 4 bytes of the next.
    if (index >= chunk.length) {
      mac.reset();
      // The Mac is first keyed here, not in engineInit.
      mac.init(macInit);
      aValue = mac.doFinal(aValue);

      mac.reset();
      byte[] temp = new byte[aValue.length + seed.length];
      System.arraycopy(aValue, 0, temp, 0, aValue.length);
      System.arraycopy(seed, 0, temp, aValue.length, seed.length);
      chunk = mac.doFinal(temp);
      index=0;
    }
    return chunk[index++];
  }

  /**
   * These let callers use the SPI directly, without a KeyGenerator. The SecureRandom argument is
   * unused.
   */
  public void init(AlgorithmParameterSpec s)
    throws InvalidAlgorithmParameterException {
    engineInit(s, null);
  }

  public SecretKey generateKey(){
    return engineGenerateKey();
  }

}

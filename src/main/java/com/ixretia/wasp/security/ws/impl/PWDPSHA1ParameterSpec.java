/*
 * Carries the inputs for the P_SHA1 key generator: secret, UTF-8 label, raw seed and the output
 * key length in bytes. The arrays are kept by reference as passed in.
 */
package com.ixretia.wasp.security.ws.impl;

import java.security.spec.AlgorithmParameterSpec;

public class PWDPSHA1ParameterSpec implements AlgorithmParameterSpec  {

  private  byte[] secret;
  private  String label;
  private  byte[] seed;
  private int keySize;

  public PWDPSHA1ParameterSpec(byte[] secret, String label, byte[] seed, int keySize) {
    this.secret = secret;
    this.label = label;
    this.seed = seed;
    this.keySize = keySize;
  }

  public byte[] getSecret() {
    return secret;
  }

  public String getLabel() {
    return label;
  }

  public byte[] getSeed() {
    return seed;
  }

  public int getKeySize() {
    return keySize;
  }
}

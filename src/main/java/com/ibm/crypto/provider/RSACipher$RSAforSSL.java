package com.ibm.crypto.provider;

public final class RSACipher$RSAforSSL extends RSACipher
{
  public RSACipher$RSAforSSL()
  {
    super(transformation);
  }
  private static final String transformation;
  static  {
    char[] ac = "".toCharArray();
    for(int i = 0; i < ac.length; i++)
      ac[i] = (char)(ac[i] ^ "\036e\024CP".charAt(i % 5));
    String s = (new String(ac)).intern();
    transformation = s;
  }
}

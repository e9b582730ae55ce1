package com.ibm.crypto.provider;

public final class RSACipher$RSAwithNoPad extends RSACipher
{
  public RSACipher$RSAwithNoPad()
  {
    super(transformation);
  }
  private static final String transformation;
  static  {
    char[] ac = "".toCharArray();
    for(int i = 0; i < ac.length; i++)
      ac[i] = (char)(ac[i] ^ "@7'\0025".charAt(i % 5));
    String s = (new String(ac)).intern();
    transformation = s;
  }
}

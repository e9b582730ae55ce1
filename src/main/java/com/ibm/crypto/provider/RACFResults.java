package com.ibm.crypto.provider;

/**
 * The results parameter of the native RACF.putRecords.
 */
public class RACFResults {
}

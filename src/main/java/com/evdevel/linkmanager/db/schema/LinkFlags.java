/*
 * Defines fourteen single-bit masks, flagBit1 = 1 up to flagBit14 = 8192, each double the last, so
 * flags combine with | and test with &; for example flagBit1 | flagBit3 = 5.
 */
package com.evdevel.linkmanager.db.schema;

public class LinkFlags
{

    public final static int flagBit1 = 1;
    public final static int flagBit2 = 2;
    public final static int flagBit3 = 4;
    public final static int flagBit4 = 8;
    public final static int flagBit5 = 16;
    public final static int flagBit6 = 32;
    public final static int flagBit7 = 64;
    public final static int flagBit8 = 128;
    public final static int flagBit9 = 256;
    public final static int flagBit10 = 512;
    public final static int flagBit11 = 1024;
    public final static int flagBit12 = 2048;
    public final static int flagBit13 = 4096;
    public final static int flagBit14 = 8192;
}

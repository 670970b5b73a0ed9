/*
 * Holds release numbers and identifying strings. name is built once at class load from major and
 * minor only, giving "Release 6.1".
 */
package com.zenvenix.imp;

public
class Version
{
    public static final int major=6;

    public static final int minor=1;
    public static final int maintenance=0;

    public static String name="Release " + major + "."+minor;



    public static String build="2003-07-14 16:26:22 on buildhost.example"
        ;

    /**
     *  Copyright notice.
     */
    public static String copyright="Copyright (c) 1996-2002 by Sample Vendor Ltd. All rights reserved.";

    public static long expires = 1070483179203L;


}

package com.belnomex.xlsdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        public final static int app_name = 0x7f0b000d;
    }
}

/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.ErrorCode), which no registry serves.
 * The codes this stand-in reports, with the real SDK's values.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** No speech was heard before the front end point (vad_bos) ran out. */
    public static final int MSP_ERROR_NO_DATA = 10118;
}

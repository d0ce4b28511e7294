/*
 * Checked subtype of the base exception for bad arguments, carrying only a message.
 */
package com.lorvato.exception;

public class RedHareIllegalArgumentException extends RedHareException {

    public RedHareIllegalArgumentException(String message) {
        super(message);
    }


}

/*
 * Checked subtype of the base exception for delivery failures, carrying only a message.
 */
package com.lorvato.exception;

public class RedHareDeliveryException extends RedHareException {

    public RedHareDeliveryException(String message) {
        super(message);
    }


}

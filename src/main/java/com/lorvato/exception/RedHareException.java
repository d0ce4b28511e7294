/*
 * Base checked exception of this family; it only passes its message to Exception.
 */
package com.lorvato.exception;

public class RedHareException extends Exception {

    public RedHareException(String message) {
        super(message);
    }



}

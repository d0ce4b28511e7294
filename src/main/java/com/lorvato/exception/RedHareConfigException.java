/*
 * Checked exception for configuration errors; main only builds one with a sample message and
 * prints it.
 */
package com.lorvato.exception;

public class RedHareConfigException extends RedHareException {

    public RedHareConfigException(String message) {
        super(message);
    }

    public static void main(String[] args){


        String msg = "创建消息失败!";
        System.out.println(new RedHareConfigException(msg));


    }
}

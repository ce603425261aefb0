/*
 * Checked exception with an optional message; the no-argument form leaves it null.
 */
package com.multi.translator.utilitis.exception;

public class AppException extends Exception {

    public AppException(){

    }

    public AppException(String message){
        super(message);
    }
}

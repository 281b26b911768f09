/*
 * Holds a username and reset token set together by the constructor; the no-argument constructor
 * leaves both null.
 */
package com.syroro.mobilem8.nativeapp;

public class ForgotPassword {

    public ForgotPassword(){

    }

    public ForgotPassword(String username, String resetToken){
        this.username = username;
        this.resetToken = resetToken ;
    }

    private String username;

    private String resetToken;

    public String getUserName(){
        return username;
    }

    public String getResetToken() {
        return resetToken;
    }

}

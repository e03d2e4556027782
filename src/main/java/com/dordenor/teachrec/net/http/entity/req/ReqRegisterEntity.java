/*
 * Bean with the email and pwd sent to register. It has the same shape as the HTTP login body but
 * is a separate class.
 */
package com.dordenor.teachrec.net.http.entity.req;

/**
 * Register request body.
 */

public class ReqRegisterEntity {

    private String email;
    private String pwd;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}

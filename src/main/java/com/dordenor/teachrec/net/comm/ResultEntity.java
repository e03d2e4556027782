package com.dordenor.teachrec.net.comm;

/**
 * Result of a server reply: resultCode 0 is success, the message explains any other code.
 */

public class ResultEntity {

    private int resultCode;
    private String message;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

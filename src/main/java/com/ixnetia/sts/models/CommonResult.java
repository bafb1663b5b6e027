package com.ixnetia.sts.models;

/**
 * Result of an SDK call: a code (1 is success) and its message. Java, so that both the property
 * form and getX()/setX() calls work from Kotlin on it and its subclasses.
 */
public class CommonResult {
    private int resultCode;
    private String resultMsg = "";

    public CommonResult() {
    }

    public CommonResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}

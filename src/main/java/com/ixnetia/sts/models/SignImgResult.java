/*
 * Adds signImg to CommonResult. Both constructors leave it empty, so the image is filled through
 * setSignImg.
 */
package com.ixnetia.sts.models;

/** Result carrying a signature image as base64. */
public class SignImgResult extends CommonResult {
    private String signImg = "";

    public SignImgResult() {
    }

    public SignImgResult(int resultCode, String resultMsg) {
        super(resultCode, resultMsg);
    }

    public String getSignImg() {
        return signImg;
    }

    public void setSignImg(String signImg) {
        this.signImg = signImg;
    }
}

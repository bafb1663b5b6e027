/*
 * Holds the text fields of a person applying for a certificate and carries them between Android
 * components as a Parcelable. The Parcel constructor reads the ten strings back in exactly the
 * order writeToParcel writes them. CREATOR is what the framework calls to rebuild instances from a
 * Parcel. Each field starts as an empty string until a setter or the Parcel constructor replaces
 * it, so a fresh object's getters return "" rather than null.
 */
package com.ixnetia.sts.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person applying for a certificate. Java, because callers use both the property form and
 * getX()/setX().
 */
public class StsUserInfo implements Parcelable {
    private String userName = "";
    private String cardType = "";
    private String cardNum = "";
    private String departmentNo = "";
    private String phoneNum = "";
    private String userCity = "";
    private String userEmail = "";
    private String certExt2 = "";
    private String certExt3 = "";
    private String certExt4 = "";

    public StsUserInfo() {
    }

    /**
     * Must read the fields in the same order writeToParcel writes them. The Parcel stores only
     * values, so swapping two reads would silently put, say, the card number into the card type.
     * readString can give null here if null was written, and that null replaces the empty-string
     * default.
     */
    protected StsUserInfo(Parcel in) {
        userName = in.readString();
        cardType = in.readString();
        cardNum = in.readString();
        departmentNo = in.readString();
        phoneNum = in.readString();
        userCity = in.readString();
        userEmail = in.readString();
        certExt2 = in.readString();
        certExt3 = in.readString();
        certExt4 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(cardType);
        dest.writeString(cardNum);
        dest.writeString(departmentNo);
        dest.writeString(phoneNum);
        dest.writeString(userCity);
        dest.writeString(userEmail);
        dest.writeString(certExt2);
        dest.writeString(certExt3);
        dest.writeString(certExt4);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a field of exactly this name; the framework calls it to rebuild single
     * instances and arrays when unparcelling.
     */
    public static final Creator<StsUserInfo> CREATOR = new Creator<StsUserInfo>() {
        @Override
        public StsUserInfo createFromParcel(Parcel in) {
            return new StsUserInfo(in);
        }

        @Override
        public StsUserInfo[] newArray(int size) {
            return new StsUserInfo[size];
        }
    };

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNum() { return cardNum; }
    public void setCardNum(String cardNum) { this.cardNum = cardNum; }
    public String getDepartmentNo() { return departmentNo; }
    public void setDepartmentNo(String departmentNo) { this.departmentNo = departmentNo; }
    public String getPhoneNum() { return phoneNum; }
    public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
    public String getUserCity() { return userCity; }
    public void setUserCity(String userCity) { this.userCity = userCity; }
    public String getUserEmail() { return userEmail; }
    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
    public String getCertExt2() { return certExt2; }
    public void setCertExt2(String certExt2) { this.certExt2 = certExt2; }
    public String getCertExt3() { return certExt3; }
    public void setCertExt3(String certExt3) { this.certExt3 = certExt3; }
    public String getCertExt4() { return certExt4; }
    public void setCertExt4(String certExt4) { this.certExt4 = certExt4; }
}

/*
 * Parcelable description of an available update. It covers a full package and a patch, each with a
 * checksum and size, plus the version name, the message text shown in the update dialog, and a
 * time string. The Parcel constructor and writeToParcel carry all eleven fields in one fixed order
 * of ints, longs and strings. CREATOR joins the two so Android can rebuild the object.
 */
package com.ixnetia.ecs.personal.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A new app version: full package (newApk*) or patch against the installed one (oldApk*, patch*).
 * updateType 1 full, 2 patch.
 */
public class UpdateInfo implements Parcelable {

    private int updateType;
    /**
     * Strings start empty, so a new object has no null string. Setters can still store null, and
     * writeString and readString carry it through unchanged.
     */
    private String oldApkMD5 = "";
    private long oldApkSize;
    private String patchURL = "";
    private String patchMD5 = "";
    private long patchSize;
    private String newApkMD5 = "";
    private long newApkSize;
    private String versionName = "";
    private String content = "";
    private String upDateTime = "";

    /**
     * Leaves updateType and every size at 0 and every string empty until setters fill them.
     */
    public UpdateInfo() {
    }

    /**
     * Must read exactly the types and order that writeToParcel writes. A new field has to be added
     * at the same position in both, or every later value is read from the wrong slot.
     */
    protected UpdateInfo(Parcel in) {
        updateType = in.readInt();
        oldApkMD5 = in.readString();
        oldApkSize = in.readLong();
        patchURL = in.readString();
        patchMD5 = in.readString();
        patchSize = in.readLong();
        newApkMD5 = in.readString();
        newApkSize = in.readLong();
        versionName = in.readString();
        content = in.readString();
        upDateTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(updateType);
        dest.writeString(oldApkMD5);
        dest.writeLong(oldApkSize);
        dest.writeString(patchURL);
        dest.writeString(patchMD5);
        dest.writeLong(patchSize);
        dest.writeString(newApkMD5);
        dest.writeLong(newApkSize);
        dest.writeString(versionName);
        dest.writeString(content);
        dest.writeString(upDateTime);
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Parcel finds this public static field by the name CREATOR; renaming or removing it breaks
     * unparceling.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size for Parcel to fill.
            return new UpdateInfo[size];
        }
    };

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getOldApkMD5() {
        return oldApkMD5;
    }

    public void setOldApkMD5(String oldApkMD5) {
        this.oldApkMD5 = oldApkMD5;
    }

    public long getOldApkSize() {
        return oldApkSize;
    }

    public void setOldApkSize(long oldApkSize) {
        this.oldApkSize = oldApkSize;
    }

    public String getPatchURL() {
        return patchURL;
    }

    public void setPatchURL(String patchURL) {
        this.patchURL = patchURL;
    }

    public String getPatchMD5() {
        return patchMD5;
    }

    public void setPatchMD5(String patchMD5) {
        this.patchMD5 = patchMD5;
    }

    public long getPatchSize() {
        return patchSize;
    }

    public void setPatchSize(long patchSize) {
        this.patchSize = patchSize;
    }

    public String getNewApkMD5() {
        return newApkMD5;
    }

    public void setNewApkMD5(String newApkMD5) {
        this.newApkMD5 = newApkMD5;
    }

    public long getNewApkSize() {
        return newApkSize;
    }

    public void setNewApkSize(long newApkSize) {
        this.newApkSize = newApkSize;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUpDateTime() {
        return upDateTime;
    }

    public void setUpDateTime(String upDateTime) {
        this.upDateTime = upDateTime;
    }
}

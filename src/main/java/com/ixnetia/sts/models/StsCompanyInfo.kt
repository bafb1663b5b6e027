/*
 * Ten string fields with empty defaults, parceled as one string array. Positions 0 to 9 follow
 * declaration order, and the private Parcel constructor reads them back by the same positions.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/** A company applying for a certificate, with the person acting for it. */
class StsCompanyInfo() : Parcelable {
    var companyName = ""
    var companyNo = ""
    var departmentNo = ""
    var userName = ""
    var cardNum = ""
    var phoneNum = ""
    var userEmail = ""
    var certExt2 = ""
    var certExt3 = ""
    var certExt4 = ""

    private constructor(parcel: Parcel) : this() {
        // Expects ten elements in writeToParcel's order, so a new field must take the same index
        // in both; v[5], for example, is phoneNum.
        val v = parcel.createStringArray()!!
        companyName = v[0]; companyNo = v[1]; departmentNo = v[2]; userName = v[3]; cardNum = v[4]
        phoneNum = v[5]; userEmail = v[6]; certExt2 = v[7]; certExt3 = v[8]; certExt4 = v[9]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(companyName, companyNo,
        departmentNo, userName, cardNum, phoneNum, userEmail, certExt2, certExt3, certExt4))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StsCompanyInfo> {
        override fun createFromParcel(parcel: Parcel) = StsCompanyInfo(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StsCompanyInfo>(size)
    }
}

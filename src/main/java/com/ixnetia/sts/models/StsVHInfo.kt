/*
 * Holds the name and distinguished-name fields of a certificate subject and parcels them as one
 * nine-entry string array. The private constructor reads that array back by position, in the order
 * writeToParcel builds it. Adding a field means extending both the array and the index list
 * together, or every later read shifts by one.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable

/** A "virtual person" (VH) certificate subject: a name and the organisation fields of its DN. */
class StsVHInfo() : Parcelable {
    var userName = ""
    var certO = ""
    var certOu = ""
    var certS = ""
    var certL = ""
    var certE = ""
    var certExt2 = ""
    var certExt3 = ""
    var certExt4 = ""

    private constructor(parcel: Parcel) : this() {
        val v = parcel.createStringArray()!!
        userName = v[0]; certO = v[1]; certOu = v[2]; certS = v[3]; certL = v[4]; certE = v[5]
        certExt2 = v[6]; certExt3 = v[7]; certExt4 = v[8]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(userName, certO, certOu,
        certS, certL, certE, certExt2, certExt3, certExt4))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StsVHInfo> {
        override fun createFromParcel(parcel: Parcel) = StsVHInfo(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StsVHInfo>(size)
    }
}

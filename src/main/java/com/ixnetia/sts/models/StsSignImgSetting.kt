/*
 * Signature drawing settings with defaults for every parameter, so a no-argument call works. The
 * default background 0 is fully transparent. Parceling writes the five integer settings as one int
 * array, then the stroke width as a float.
 */
package com.ixnetia.sts.models

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * Settings of the signature drawing screen. userOrientation: 2 landscape, 3 portrait, else
 * automatic; standardWidth/standardHeight 0 keep the drawn image uncropped.
 */
class StsSignImgSetting(
    var userOrientation: Int = 1,
    var paintStrokeWidth: Float = 10f,
    var imgBackgroundColor: Int = 0,
    var paintColor: Int = Color.BLACK,
    var standardWidth: Int = 0,
    var standardHeight: Int = 0
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeIntArray(intArrayOf(userOrientation, imgBackgroundColor, paintColor, standardWidth, standardHeight))
        dest.writeFloat(paintStrokeWidth)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StsSignImgSetting> {
        override fun createFromParcel(parcel: Parcel): StsSignImgSetting {
            val v = parcel.createIntArray()!!
            // The array order differs from the constructor's: the float is the second argument,
            // then v[1] to v[4] follow. The float must be read after the array, as it was written.
            return StsSignImgSetting(v[0], parcel.readFloat(), v[1], v[2], v[3], v[4])
        }

        override fun newArray(size: Int) = arrayOfNulls<StsSignImgSetting>(size)
    }
}

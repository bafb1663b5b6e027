/*
 * Parses the certificate JSON once, in the constructor, into read-only fields; DN and EXT objects
 * are built from their sub-objects. Only the source JSON is kept for parceling: writeToParcel
 * writes its text, and createFromParcel parses it again. Every field is therefore rebuilt rather
 * than copied.
 */
package com.ixnetia.sts.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The certificate details the server sends as signCertInfo / encCertInfo: a JSON object with
 * certSN, version, notBefore, notAfter, certAlgorithm and the objects issuerDN, subjectDN and
 * subjectEXT. Absent fields read as "".
 */
class StsCertInfo(private val json: JSONObject) : Parcelable {
    /**
     * optString gives "" for an absent key and the text form of a non-string value, so a numeric
     * version 3 reads as "3".
     */
    val certSN: String = json.optString("certSN")
    val version: String = json.optString("version")
    val notBefore: String = json.optString("notBefore")
    val notAfter: String = json.optString("notAfter")
    val certAlgorithm: String = json.optString("certAlgorithm")
    /**
     * optJSONObject returns null when the key is missing or is not an object. The empty substitute
     * then makes every DN field "".
     */
    val issuerDN = DN(json.optJSONObject("issuerDN") ?: JSONObject())
    val subjectDN = DN(json.optJSONObject("subjectDN") ?: JSONObject())
    val subjectEXT = EXT(json.optJSONObject("subjectEXT") ?: JSONObject())

    class DN(json: JSONObject) {
        val cn: String = json.optString("cn")
        val ou: String = json.optString("ou")
        val givenname: String = json.optString("givenname")
        val o: String = json.optString("o")
        val l: String = json.optString("l")
        val e: String = json.optString("e")
        val st: String = json.optString("st")
        val c: String = json.optString("c")
    }

    class EXT(json: JSONObject) {
        val certExt2: String = json.optString("certExt2")
        val certExt3: String = json.optString("certExt3")
        val certExt4: String = json.optString("certExt4")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(json.toString())

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StsCertInfo> {
        override fun createFromParcel(parcel: Parcel) = StsCertInfo(JSONObject(parcel.readString()!!))
        override fun newArray(size: Int) = arrayOfNulls<StsCertInfo>(size)
    }
}

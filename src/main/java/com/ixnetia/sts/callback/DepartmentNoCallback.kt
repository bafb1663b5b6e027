/*
 * Parses a department list reply into a GetDepartmentNoResult whose departmentList holds one
 * StsDepartment for each deptList entry. A non-success code passes through with the server's
 * message. A successful reply without entries is reported as rtnCode_service, the same code a JSON
 * parse error gets.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.logError
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.StsDepartment
import org.json.JSONException
import org.json.JSONObject

internal class DepartmentNoCallback(
    private val callback: (GetDepartmentNoResult) -> Unit,
    private val activity: Activity
) :
    HttpCallback {

    override fun onFailure(msg: String) {
        callback(GetDepartmentNoResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            if (rtnCode == StsCodeTable.rtnCode_success) {
                val jsonArray = if (jsonObject.has("deptList")) jsonObject.getJSONArray("deptList") else null
                // A success code with deptList absent or equal to [] is treated as a service
                // failure, so a success result never carries an empty list.
                if (jsonArray == null || jsonArray.length() <= 0) {
                    callback(
                        GetDepartmentNoResult(
                            StsCodeTable.rtnCode_service,
                            "服务异常"
                        )
                    )
                } else {
                    val result = GetDepartmentNoResult(rtnCode, rtnMsg)
                    result.departmentList = ArrayList()
                    val count = jsonArray.length()
                    for (i in 0 until count) {
                        // getJSONObject throws if an element is not an object, which sends the
                        // whole reply to the catch and discards the entries already read.
                        val dataObj = jsonArray.getJSONObject(i)
                        val deptName = if (dataObj.has("deptName")) dataObj.getString("deptName") else ""
                        val deptNo = if (dataObj.has("deptNo")) dataObj.getString("deptNo") else ""
                        // An entry that lacks deptName or deptNo still yields a department with ""
                        // in that slot, and the list keeps the array order, so two entries give a
                        // list of size two.
                        result.departmentList.add(StsDepartment(deptNo, deptName))
                    }
                    callback(result)
                }
            } else {
                callback(GetDepartmentNoResult(rtnCode, rtnMsg))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            callback(GetDepartmentNoResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}

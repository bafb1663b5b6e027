/*
 * Checks that StsApi, once initialised with a user id, talks to StandIn.certServer.
 * getDepartmentNo must succeed with result code 1 and list that server's departments.
 */
package com.ixnetia.ecs.personal

import android.app.Activity
import app.StandIn
import app.StandIn.await
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.models.GetDepartmentNoResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun theStartPointsTheSdkAtTheCertificateServerWithTheAppsKeys() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandIn.online()
        StsApi.initUseId(activity, "13900000050")
        var result: GetDepartmentNoResult? = null

        StsApi.getDepartmentNo(activity) { result = it }
        await { result != null }

        assertEquals(1, result!!.resultCode)
        // Mapping to deptNo compares the order of the list as well as its contents.
        assertEquals(StandIn.certServer.departments.keys.toList(), result!!.departmentList.map { it.deptNo })
    }
}

package com.ixnetia.sts.models

/** A department (organisation unit) a certificate can be applied under. */
class StsDepartment(var deptNo: String, var deptName: String)

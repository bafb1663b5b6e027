/*
 * Defines the result codes and matching Chinese messages that the sts package reports, as
 * compile-time constants. Each rtnCode_ integer has a rtnMsg_ string with the same suffix. The two
 * are linked only by that naming, so adding a result means adding both constants under the same
 * suffix.
 */
package com.ixnetia.sts

/**
 * Every value is a const val, so it is inlined into calling code at compile time, and changing a
 * number or text only takes effect once the callers are rebuilt. Success is 1, and all failures
 * are five-digit codes grouped by prefix: 101xx and 102xx for general, service and network
 * failures; 103xx for keyboard, PIN, fingerprint and cancel outcomes; 105xx for certificate,
 * parameter, address, QR and user-data problems. Codes are declared out of numeric order (10502
 * follows 10504, and 10505 follows 10514), but each number appears once, so a new code must avoid
 * 10501 to 10518.
 */
object StsCodeTable {
    /** 成功 */
    const val rtnCode_success = 1
    /** 失败*/
    const val rtnCode_failure = 10102
    /** 服务异常*/
    const val rtnCode_service = 10201
    /** 网络异常 */
    const val rtnCode_network = 10202
    /** 服务返回参数为空*/
    const val rtnCode_error = 10203
    /** 服务返回数据为空*/
    const val rtnCode_service_data_empty = 10204
    /** 失败，键盘只支持竖屏 */
    const val rtnCode_vertical_screen_only = 10301
    /** 失败，PIN码错误 */
    const val rtnCode_pin_error = 10302
    /** 失败，用户点击取消*/
    const val rtnCode_user_canceled = 10303
    /** 状态未更改，传入标识与之前重复*/
    const val rtnCode_repeated = 10304
    /** 指纹初始化异常*/
    const val rtnCode_fingerprint_init_failed = 10305
    /** 用户取消*/
    const val rtnCode_canceled = 10306
    /** 未设置PIN码*/
    const val rtnCode_not_set_pin = 10307
    /** 参数为空或数据不全 */
    const val rtnCode_no_data = 10501
    /** 证书已存在*/
    const val rtnCode_cert_exist = 10503
    /** 用户信息不全*/
    const val rtnCode_user_info_incomplete = 10504
    /** 证书不存在或已损坏*/
    const val rtnCode_cert_not_exist = 10502
    /** 审核中 */
    const val rtnCode_reviewing = 10506
    /** 参数有误 */
    const val rtnCode_parameter_error = 10507
    /** 未初始化服务地址*/
    const val rtnCode_url_not_init = 10508
    /** 服务器地址格式有误*/
    const val rtnCode_url_error = 10509
    /** SDK内部数据传输错误*/
    const val rtnCode_sdk_data_error = 10510
    /** 人脸识别未初始化*/
    const val rtnCode_face_not_init_error = 10511
    /** 二维码错误*/
    const val rtnCode_qr_code_error = 10512
    /** 项目编号为空*/
    const val rtnCode_pn_is_empty = 10513
    /** 用户拒绝*/
    const val rtnCode_user_refused = 10514
    /** 签名图片生成失败*/
    const val rtnCode_sign_img_error = 10505
    /** PIN码格式错误 */
    const val rtnCode_pin_num_error = 10515
    /** 旧PIN码不匹配 */
    const val rtnCode_pin_old_mismatch = 10516
    /** 用户唯一标识为空 */
    const val rtnCode_useid_is_empty = 10517
    /** 授权码为空 */
    const val rtnCode_key_is_empty = 10518

    /** 成功*/
    const val rtnMsg_success = "成功"
    /** 失败*/
    const val rtnMsg_failure = "失败"
    /** 服务异常 */
    const val rtnMsg_service = "服务异常"
    /** 网络异常 */
    const val rtnMsg_network = "网络异常"
    /** 服务返回参数为空*/
    const val rtnMsg_error = "服务返回参数为空"
    /** 服务返回数据为空*/
    const val rtnMsg_service_data_empty = "服务返回数据为空"
    /** 失败，键盘只支持竖屏 */
    const val rtnMsg_vertical_screen_only = "失败，键盘只支持竖屏"
    /** 失败，PIN码错误 */
    const val rtnMsg_pin_error = "失败，PIN错误"
    /** 失败，用户点击取消*/
    const val rtnMsg_user_canceled = "失败，用户点击取消"
    /** 状态未更改，传入标识与之前重复*/
    const val rtnMsg_repeated = "状态未更改，传入标识与之前重复"
    /** 指纹初始化异常*/
    const val rtnMsg_fingerprint_init_failed = "指纹异常"
    /** 用户取消*/
    const val rtnMsg_canceled = "用户取消"
    /** 未设置PIN码*/
    const val rtnMsg_not_set_pin = "未设置PIN码"
    /** 参数为空或数据不全 */
    const val rtnMsg_no_data = "参数不全或为空"
    /** 证书已存在*/
    const val rtnMsg_cert_exist = "证书已存在"
    /** 用户信息不全*/
    const val rtnMsg_user_info_incomplete = "用户信息不全"
    /** 证书不存在或已损坏*/
    const val rtnMsg_cert_not_exist = "证书不存在或已损坏"
    /** 审核中 */
    const val rtnMsg_reviewing = "请完成PIN码的重置"
    /** 参数有误 */
    const val rtnMsg_parameter_error = "参数有误"
    /** 未初始化服务地址*/
    const val rtnMsg_url_not_init = "未初始化服务地址"
    /** 服务器地址格式有误*/
    const val rtnMsg_url_error = "服务器地址格式有误"
    /** SDK内部数据传输错误*/
    const val rtnMsg_sdk_data_error = "SDK内部数据传输错误"
    /** 人脸识别未初始化*/
    const val rtnMsg_face_not_init_error = "未初始化人脸识别参数"
    /** 二维码错误*/
    const val rtnMsg_qr_code_error = "二维码错误"
    /** 项目编号为空*/
    const val rtnMsg_pn_is_empty = "项目编号为空"
    /** 用户拒绝*/
    const val rtnMsg_user_refused = "用户拒绝"
    /** 签名图片生成失败*/
    const val rtnMsg_sign_img_error = "签名图片生成失败"
    /** PIN码格式错误 */
    const val rtnMsg_pin_num_error = "PIN码格式错误"
    /** 旧PIN码不匹配 */
    const val rtnMsg_pin_old_mismatch = "旧PIN码不匹配"
    /** 用户唯一标识为空 */
    const val rtnMsg_useid_is_empty = "用户唯一标识为空"
    /** 授权码为空 */
    const val rtnMsg_key_is_empty = "授权码为空"
}

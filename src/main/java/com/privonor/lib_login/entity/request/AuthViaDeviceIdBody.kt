/*
 * Serializable request body pairing a device value with its device identifier under snake_case
 * keys.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthViaDeviceIdBody(
    @SerialName("device") val device: String,
    @SerialName("device_id") val deviceId: String
)

/*
 * Serializable request body sending a project id and a birthday, which is serialized under the key
 * dob.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckUserAgeBody(
    @SerialName("project_id") val projectId: String,
    @SerialName("dob") val birthday: String
)

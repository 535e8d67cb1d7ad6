/*
 * Request body wrapping a single code string, serialized under the key "code".
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.Serializable

@Serializable
data class GetCodeBySocialCodeBody(
    val code: String
)

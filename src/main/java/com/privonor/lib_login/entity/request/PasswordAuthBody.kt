/*
 * Internal serializable body holding a username and password, keyed by their property names.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordAuthBody(
    val username: String,
    val password: String
)

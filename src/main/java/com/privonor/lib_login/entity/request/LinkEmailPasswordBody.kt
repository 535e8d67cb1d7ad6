/*
 * Internal serializable body pairing an email and password with a username.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LinkEmailPasswordBody(
    val email: String,
    val password: String,
    @SerialName(value = "promo_email_agreement")
    val promoEmailAgreement: Int,
    val username: String
)

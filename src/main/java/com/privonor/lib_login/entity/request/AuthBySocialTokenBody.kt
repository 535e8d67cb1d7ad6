/*
 * Serializable request body carrying a social access token; the token secret and openid may be
 * null.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthBySocialTokenBody(
    @SerialName("access_token") val accessToken: String,
    @SerialName("access_token_secret") val accessTokenSecret: String?,
    @SerialName("openid") val openId: String?
)

package com.privonor.android.mobile;

/**
 * Marker of an authentication configuration, see {@link Config.Integration.Privonor.Authentication}.
 */
public interface IAuthentication {
}

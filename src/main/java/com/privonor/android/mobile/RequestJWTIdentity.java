/*
 * Builds a validated device identity, a name plus an id, for a JWT request. Each public factory
 * supplies a raw name and id and passes them to createIdentity. withCustomId pairs a fixed label
 * with the caller's id. withDeviceId uses the device manufacturer and model with the Android
 * secure ID. withUuid uses a random UUID with a random hex id. createIdentity trims and checks the
 * name first, then the id, and returns either the first Error or the finished identity.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.UUID;

final class RequestJWTIdentity {

  // region [Constructors]

  RequestJWTIdentity(@NonNull DeviceName deviceName, @NonNull DeviceId deviceId) {
    this.deviceName = deviceName;
    this.deviceId = deviceId;
  }

  // endregion [Constructors]

  // region [Fields]

  @NonNull
  public final DeviceName deviceName;

  @NonNull
  public final DeviceId deviceId;

  // endregion [Fields]

  // region [DeviceName]

  public static final class DeviceName {

    // region [Static API]

    static final int MAX_LENGTH = 100;

    @SuppressLint("DefaultLocale")
    public static Either<Error, DeviceName> parse(@NonNull String value) {
      // Trimming first means a whitespace-only name counts as empty, and surrounding spaces do not
      // count toward the 100-character limit.
      final String name = value.trim();
      if (name.isEmpty()) {
        return Either.left(Error.of("Device name cannot be empty"));
      }
      if (name.length() > MAX_LENGTH) {
        return Either.left(Error.of("Device name is too long (max=%d)", MAX_LENGTH));
      }
      return Either.right(new DeviceName(name));
    }

    // endregion [Static API]

    // region [Constructors]

    private DeviceName(@NonNull String name) {
      this.name = name;
    }

    // endregion [Constructors]

    // region [Fields]

    @NonNull
    public final String name;

    // endregion [Fields]

  }

  // endregion [DeviceName]

  // region [DeviceId]

  public static final class DeviceId {

    // region [Static API]

    static final int MIN_LENGTH = 16;
    static final int MAX_LENGTH = 36;

    @SuppressLint("DefaultLocale")
    public static Either<Error, DeviceId> parse(@NonNull String value) {
      final String id = value.trim();
      // Lengths are checked after trimming. A 16-digit id from randomDeviceId passes at exactly
      // MIN_LENGTH, and a 36-character UUID string passes at exactly MAX_LENGTH.
      if (id.length() < MIN_LENGTH) {
        return Either.left(Error.of("Device ID is too short (min=%d)", MIN_LENGTH));
      }
      if (id.length() > MAX_LENGTH) {
        return Either.left(Error.of("Device ID is too long (max=%d)", MAX_LENGTH));
      }
      return Either.right(new DeviceId(id));
    }

    // endregion [Static API]

    // region [Constructors]

    private DeviceId(@NonNull String id) {
      this.id = id;
    }

    // endregion [Constructors]

    // region [Fields]

    @NonNull
    public final String id;

    // endregion [Fields]

  }

  // endregion [DeviceId]

  // region [Internal API]

  private static @NonNull Either<Error, RequestJWTIdentity> createIdentity(
      @NonNull String deviceName,
      @NonNull String deviceId
  ) {
    Logger.debug("Creating an identity for JWT request:\n  DeviceName: %s\n  DeviceId: %s",
        deviceName,
        deviceId
    );
    // The id is parsed only after the name succeeds, so a bad name is the error reported even when
    // the id is also invalid.
    return DeviceName.parse(deviceName)
        .flatMapRight(
            name -> DeviceId.parse(deviceId)
                .mapRight(id -> new RequestJWTIdentity(name, id))
        )
        ;
  }

  @SuppressLint("DefaultLocale")
  private static @NonNull String randomDeviceId() {
    // %016x zero-pads the 64-bit value to 16 hex digits, so 255 prints as 00000000000000ff. A
    // negative long prints in its 16-digit two's-complement form, so the result is always exactly
    // DeviceId.MIN_LENGTH long.
    return String.format("%016x", new SecureRandom().nextLong());
  }

  // endregion [Internal API]

  // region [Public API]

  public static @NonNull Either<Error, RequestJWTIdentity> withCustomId(@NonNull String customId) {
    return createIdentity("EXTERNAL_CUSTOM_DEVICE_ID", customId);
  }

  @SuppressLint("HardwareIds")
  public static @NonNull Either<Error, RequestJWTIdentity> withDeviceId(@NonNull Context context) {
    return createIdentity(
        Build.MANUFACTURER + " " + Build.MODEL,
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
    );
  }

  public static @NonNull Either<Error, RequestJWTIdentity> withUuid() {
    // Here the 36-character UUID serves as the device name, within its 100 limit, and the random
    // hex string serves as the id.
    return createIdentity(UUID.randomUUID().toString(), randomDeviceId());
  }

  // endregion [Public API]

}

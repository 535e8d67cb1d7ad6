/*
 * Wraps a project number. parse accepts only values above zero and returns an error otherwise,
 * while the package-private constructor does no check.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class ProjectId {
    ProjectId(int value) {
        this.value = value;
    }

    @NonNull
    public static Either<Error, ProjectId> parse(int value) {
        return Either.ofBoolean(
            value > 0,
            () -> Error.of("Failed to parse project ID."),
            () -> new ProjectId(value));
    }

    public final int value;
}

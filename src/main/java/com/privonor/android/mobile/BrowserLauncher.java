package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;

/**
 * Launch contract for opening a URI from an activity or a fragment. Implementations report
 * failures through the returned future instead of throwing.
 */
@AnyThread
abstract class BrowserLauncher {
  /**
   * Should not throw but return errors asynchronously.
   */
  @NonNull
  public abstract CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Activity activity, @NonNull Uri uri);

  /**
   * Should not throw but return errors asynchronously.
   */
  @NonNull
  public abstract CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Fragment fragment, @NonNull Uri uri);
}

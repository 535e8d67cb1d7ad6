// Stand-in (stubs/) for the payments library: Pay Station page navigation events (ActivityPayStation sends
// LoadingFinished when it is first shown).
package com.privonor.android.payments.ui.utils;

public abstract class NavigationEvent {

    private NavigationEvent() {}

    public static final class LoadingFinished extends NavigationEvent {}

    public static final class LoadingFailed extends NavigationEvent {}

    public static final class LoadingAborted extends NavigationEvent {}
}

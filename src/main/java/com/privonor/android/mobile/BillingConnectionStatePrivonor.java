/*
 * Models the billing connection as a set of state objects. Disconnected, Connecting and Closed are
 * stateless singletons, and Connected carries a JWTCache. Authenticated wraps a Connected together
 * with an authentication future, the event, purchase and store managers, and an optional purchases
 * query future. Every state extends IBillingConnectionStatePrivonor and answers asConnecting,
 * which is non-empty only for Connecting, so callers can detect that state without casts. All
 * fields are final: Authenticated changes only through with-methods that copy every other field
 * into a new instance, so whoever holds the current state moves on by replacing its reference.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@AnyThread
final class BillingConnectionStatePrivonor {

    // region Internal classes
    public static abstract class IConnected extends IBillingConnectionStatePrivonor {
        @NonNull
        abstract JWTCache getJWTCache();
    }

    /**
     * Abstract view of the authenticated state. Callers can read its futures and managers, and
     * derive updated copies, without naming the concrete Authenticated class.
     */
    public static abstract class IAuthenticated extends IConnected {
        /**
         * Returns the joined-names constant from the Internal holder, which is computed once, the
         * first time that holder class is touched.
         */
        @NonNull
        public static String getStaticName() {
            return Internal.ALL_JOINED_NAMES;
        }

        @NonNull
        abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        @NonNull
        abstract Optional<PrivonorEventManager> getEventManager();

        @NonNull
        abstract PrivonorPurchaseManager getPurchaseManager();

        /**
         * Empty until a purchases query future has been attached with withPurchasesQueryFutureI.
         */
        @NonNull
        public abstract Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>>
        getPurchasesQueryFuture();

        @NonNull
        abstract PrivonorStoreManager getStoreManager();

        /**
         * Hands back the wrapped Connected itself, so leaving authentication keeps the same
         * JWTCache instead of creating a new one.
         */
        @NonNull
        abstract Connected toConnected();

        @NonNull
        @SuppressWarnings("UnusedReturnValue")
        abstract IAuthenticated withAuthFutureI(
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture);

        /**
         * Returns a copy with only the purchases query future replaced; passing null clears it,
         * and getPurchasesQueryFuture then reports Optional.empty().
         */
        @NonNull
        public abstract IAuthenticated withPurchasesQueryFutureI(
                @Nullable CompletableFuture<Either<BillingResult,
                        PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture);

        // region Lazy holder
        private static final class Internal {
            /**
             * Holder class: the JVM initialises these constants only when Internal is first
             * loaded, which happens on the first getStaticName call. The list holds exactly one
             * name, Authenticated's.
             */
            @NonNull
            public static final List<String> ALL_NAMES =
                    Collections.singletonList(Authenticated.getStaticName());

            /**
             * Reduces the names with a comma separator and wraps the result in square brackets
             * through the format string.
             */
            @NonNull
            public static final String ALL_JOINED_NAMES =
                    String.format("[%s]", ListUtils.reduceToString(ALL_NAMES, ", "));
        }
        // endregion
    }
    // endregion

    // region States
    public final static class Disconnected extends IBillingConnectionStatePrivonor {
        /**
         * Private constructor, so the InstanceHolder field is the only instance and getInstance
         * always returns the same object.
         */
        private Disconnected() {}

        @NonNull
        public static Disconnected getInstance() {
            // Lazy holder idiom: the instance is created when InstanceHolder is first loaded,
            // which happens on the first call here.
            return InstanceHolder.instance;
        }

        @NonNull
        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @NonNull
        @Override
        public String toString() {
            return Disconnected.class.getSimpleName();
        }

        // region Lazy holder
        private final static class InstanceHolder {
            @NonNull
            public final static Disconnected instance = new Disconnected();
        }
        // endregion
    }

    /**
     * Connecting singleton; it is the one state whose asConnecting returns a present value.
     */
    public final static class Connecting extends IBillingConnectionStatePrivonor {
        private Connecting() {}

        @NonNull
        public static Connecting getInstance() {
            return InstanceHolder.instance;
        }

        @NonNull
        public static String getStaticName() {
            return InstanceHolder.STATIC_NAME;
        }

        @NonNull
        @Override
        public Optional<Connecting> asConnecting() {
            // Returns itself so callers can branch on Optional.isPresent rather than instanceof.
            return Optional.of(this);
        }

        @NonNull
        @Override
        public String toString() {
            return getStaticName();
        }

        // region Lazy holder
        private static final class InstanceHolder {
            /**
             * A fixed literal here, whereas the other states build their names from getSimpleName
             * at call time.
             */
            @NonNull
            public final static String STATIC_NAME = "Connecting";

            @NonNull
            public final static Connecting instance = new Connecting();
        }
        // endregion
    }

    /**
     * Connected-but-not-authenticated state. Unlike the singletons, a new instance is created for
     * each JWTCache it carries.
     */
    public final static class Connected extends IConnected {
        @NonNull
        private final JWTCache jwtCache;

        Connected(@NonNull JWTCache jwtCache) {
            this.jwtCache = jwtCache;
        }

        @NonNull
        public static String getStaticName() {
            return Connected.class.getSimpleName();
        }

        @NonNull
        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @NonNull
        @Override
        JWTCache getJWTCache() {
            return jwtCache;
        }

        @NonNull
        @Override
        public String toString() {
            return getStaticName();
        }
    }

    /**
     * Closed singleton, built with the same lazy holder pattern as Disconnected.
     */
    public final static class Closed extends IBillingConnectionStatePrivonor {
        private Closed() {}

        @NonNull
        public static Closed getInstance() {
            return InstanceHolder.instance;
        }

        @NonNull
        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @NonNull
        @Override
        public String toString() {
            return Closed.class.getSimpleName();
        }

        // region Lazy holder
        private final static class InstanceHolder {
            @NonNull
            public final static Closed instance = new Closed();
        }
        // endregion
    }

    /**
     * Authenticated state. It is immutable, and each with-method builds a new instance that copies
     * all other fields.
     */
    public final static class Authenticated extends IAuthenticated {
        @NonNull
        public final Connected connected;
        @NonNull
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        /**
         * May be null; it is exposed only through getEventManager as an Optional.
         */
        @Nullable
        private final PrivonorEventManager eventManager;
        @NonNull
        private final PrivonorPurchaseManager purchaseManager;
        @NonNull
        private final PrivonorStoreManager storeManager;
        /**
         * Null when this state is built through the five-argument constructor, until
         * withPurchasesQueryFuture supplies a future.
         */
        @Nullable
        public final CompletableFuture<Either<BillingResult,
                PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

        Authenticated(@NonNull Connected connected, @NonNull CompletableFuture<
                Either<BillingResult, AuthPayload>> authFuture,
                @Nullable PrivonorEventManager eventManager,
                @NonNull PrivonorPurchaseManager purchaseManager,
                @NonNull PrivonorStoreManager storeManager) {
            // Delegates with a null purchases query future, so a freshly authenticated state
            // starts without a purchases query.
            this(
                    connected,
                    authFuture,
                    eventManager,
                    purchaseManager,
                    storeManager,
                    null
            );
        }

        private Authenticated(
                @NonNull Connected connected,
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                @Nullable PrivonorEventManager eventManager,
                @NonNull PrivonorPurchaseManager purchaseManager,
                @NonNull PrivonorStoreManager storeManager,
                @Nullable CompletableFuture<Either<BillingResult,
                        PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {
            this.connected = connected;
            this.authFuture = authFuture;
            this.eventManager = eventManager;
            this.purchaseManager = purchaseManager;
            this.storeManager = storeManager;
            this.purchasesQueryFuture = purchasesQueryFuture;
        }

        @NonNull
        public static String getStaticName() {
            return Authenticated.class.getSimpleName();
        }

        @NonNull
        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @NonNull
        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
            return this.authFuture;
        }

        @NonNull
        @Override
        Optional<PrivonorEventManager> getEventManager() {
            return Optional.ofNullable(this.eventManager);
        }

        @NonNull
        @Override
        JWTCache getJWTCache() {
            // Reads the cache through the wrapped Connected rather than keeping a second
            // reference.
            return this.connected.getJWTCache();
        }

        @NonNull
        @Override
        PrivonorPurchaseManager getPurchaseManager() { return this.purchaseManager; }

        @NonNull
        @Override
        public Optional<CompletableFuture<Either<BillingResult,
                PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
            return Optional.ofNullable(this.purchasesQueryFuture);
        }

        @NonNull
        @Override
        PrivonorStoreManager getStoreManager() { return this.storeManager; }

        @NonNull
        @Override
        Connected toConnected() {
            return this.connected;
        }

        @NonNull
        @Override
        public String toString() {
            return getStaticName();
        }

        /**
         * Replaces only the auth future; the purchases query future and managers carry over
         * unchanged.
         */
        @NonNull
        Authenticated withAuthFuture(
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture) {
            return new Authenticated(this.connected, newAuthFuture, this.eventManager,
                    this.purchaseManager, this.storeManager, this.purchasesQueryFuture);
        }

        @NonNull
        @Override
        IAuthenticated withAuthFutureI(
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture) {
            // Returns the concrete copy through the abstract type, so IAuthenticated callers get
            // the same result as withAuthFuture.
            return withAuthFuture(newAuthFuture);
        }

        @SuppressWarnings("unused")
        @NonNull
        public Authenticated withPurchasesQueryFuture(
                @Nullable CompletableFuture<Either<BillingResult,
                        PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture) {
            // Replaces only the purchases query future, keeping the same auth future and managers.
            return new Authenticated(this.connected, this.authFuture, this.eventManager,
                    this.purchaseManager, this.storeManager, newPurchasesQueryFuture);
        }

        @NonNull
        @Override
        public IAuthenticated withPurchasesQueryFutureI(
                @Nullable CompletableFuture<Either<BillingResult,
                        PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture) {
            return withPurchasesQueryFuture(newPurchasesQueryFuture);
        }
    }
    // endregion
}

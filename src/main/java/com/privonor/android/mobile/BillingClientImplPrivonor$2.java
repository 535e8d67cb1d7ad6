/*
 * Handles the proxy-activity side of a payment for an already-created order, described by
 * OrderInfo, and resolves the result future. On open it launches the payment screen with the
 * order's access token and display settings; on close it unregisters the flow's nonce and decides
 * how to settle the order. A COMPLETED result is settled locally through the purchase manager. A
 * cancelled, unknown or missing result instead leads to an order status query with the server,
 * using a retry policy and a canceller passed in by the caller. Both routes expand purchased
 * bundle SKUs through the same resolver, and the navigation listener added on open is removed on
 * close.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

class BillingClientImplPrivonor$2 implements ProxyActivity.IListener {
	
	final String paymentNonce;
	
	final BillingClientImplPrivonor billingClient;
	
	final OrderInfo orderInfo;
	
	final Optional maybeNavigationEventListener;
	
	final boolean sandboxEnabled;
	
	final ConfigWithoutIntegration.Payments paymentsConfig;
	
	final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
	
	final PrivonorPurchaseManager purchaseManager;
	
	/**
	 * Result future; its success side wraps the billing flow result in an Optional, which is empty
	 * when the purchase manager produced none.
	 */
	final CompletableFuture newFuture;
	
	final ConfigWithoutIntegration.Common commonConfig;
	
	final PrivonorStoreManager storeManager;
	
	final AsyncRetryScheduler.Canceller retryCanceller;
	
	BillingClientImplPrivonor$2(final BillingClientImplPrivonor billingClientImplPrivonor, final OrderInfo orderInfo, 
			final Optional navigationEventListener, final boolean sandboxEnabled, final ConfigWithoutIntegration.Payments payments, 
			final ConfigWithoutIntegration.Payments.EventListeners eventListeners, 
			final String paymentNonce, final PrivonorStoreManager storeManager, final ConfigWithoutIntegration.Common common, 
			final PrivonorPurchaseManager purchaseManager, 
			final CompletableFuture completableFuture, final AsyncRetryScheduler.Canceller canceller) {
		this.billingClient = billingClientImplPrivonor;
		this.orderInfo = orderInfo;
		this.maybeNavigationEventListener = navigationEventListener;
		this.sandboxEnabled = sandboxEnabled;
		this.paymentsConfig = payments;
		this.eventListeners = eventListeners;
		this.paymentNonce = paymentNonce;
		this.storeManager = storeManager;
		this.commonConfig = common;
		this.purchaseManager = purchaseManager;
		this.newFuture = completableFuture;
		this.retryCanceller = canceller;
	}
	
	@Override
	public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
		PaymentFlowRegistry.unregisterPayment(this.paymentNonce);
		boolean queryStatus = true;
		// Set when the asynchronous local completion owns the future, so the unresolved-future
		// guard below does not fire while that completion is still pending.
		boolean completionHandled = false;
		// Expected invoice ID; filled only from a CANCELLED result and handed to the order status
		// query.
		Long invoiceId = null;
		// Looks up a SKU's bundle composition; a lookup error is logged and turned into an empty
		// result, so the SKU is reported as a single product rather than failing the flow.
		final PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver = skuNe -> {
			final ConfigWithoutIntegration.Common common2 = this.billingClient.getConfig().getCommon();
			return FutureUtils.map(BillingClientImplPrivonor.resolveBundleContentsAsync(this.storeManager, common2, skuNe, this.billingClient.threadPool), either -> either.fold(error -> {
				Logger.warn("[BundleExplode] Couldn't resolve a purchased SKU's bundle composition, surfacing it as a" + " single product (sku=%s error=%s)", skuNe, error);
				return Maybe.none();
			}, maybe -> maybe), this.billingClient.threadPool.getExecutorService());
		};
		// Computed before the branches from the pending-order status override or the default
		// profile, and used only by the status query.
		final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(this.commonConfig.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride, RetryProfile::getDefault);
		// As in the token flow, a null result still leads to a server check, while a different
		// request code fails the flow immediately without one.
		if (result == null || result.getRequestCode() != BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT) {
			if (result != null) {
				Logger.errorD("Payments activity returned an unexpected request code " + 
						"(expected=%d actual=%d sku=%s order_id=%d)", 
						BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT, 
						result.getRequestCode(), 
						this.orderInfo.skuNe, 
						this.orderInfo.orderId
				);
				FutureUtils.completeAsLeft(
						this.newFuture, 
						Error.of("Payments activity closed " + 
								"unexpectedly (unexpected request code)")
						.toBillingResult()
				);
				queryStatus = false;
			} else {
				Logger.errorD(
						"Payments activity closed unexpectedly, checking order status with the " + 
						"server (sku=%s order_id=%d)..", 
						this.orderInfo.skuNe, 
						this.orderInfo.orderId
				);
			}
		} else {
			Logger.debug(
					"Proxy activity received a payment result " + 
					"(resultCode=%d resultData=%s)", 
					result.getCode(), 
					result.getData()
			);
			XPayments.Result paymentResult;
			try {
				paymentResult = XPayments.Result.fromResultIntent(result.getData());
			} catch (final Exception e) {
				Logger.errorD(
						e, 
						"Failed to parse the payment activity's result for a " + 
						"billing flow (sku=%s order_id=%d)", 
						this.orderInfo.skuNe, 
						this.orderInfo.orderId
				);
				// A parse failure is handled like an absent result and falls back to the server
				// query.
				paymentResult = null;
			}
			if (paymentResult == null) {
				Logger.debug(
						"Payment activity didn't return any result, will check order status " + 
						"with the server (sku=%s order_id=%d)..", 
						this.orderInfo.skuNe, 
						this.orderInfo.orderId
				);
			} else if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
				// The purchase manager builds the flow result from the payment result, the order
				// info and the bundle resolver; when it yields nothing, the future still succeeds,
				// with an empty Optional.
				FutureUtils.ifCompleted(
						this.purchaseManager.completeBillingFlow(
								paymentResult, 
								this.orderInfo, 
								bundleContentResolver, 
								(info, id, contents) -> BillingClientImplPrivonor.createBillingFlowResult(info, id, contents), 
								this.billingClient.threadPool
						), 
						(optional) -> {
							this.newFuture.complete(optional.map(either2 -> either2.mapRight(Optional::of)).orElseGet(() -> Either.right(Optional.empty())));
							Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", 
									this.orderInfo.skuNe.toString(), 
									this.orderInfo.orderId
								);
						}, 
						this.billingClient.threadPool.getExecutorService()
				);
				// A completed result needs no server double-check, so the query is skipped and the
				// guard is told the future is taken care of.
				completionHandled = true;
				queryStatus = false;
			} else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
				// A cancelled result is not taken as final; the invoice ID it carries, if any,
				// becomes the expected invoice for the server query.
				invoiceId = (Long) PrivonorUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);
				Logger.debug(
						"Payment activity has closed with `canceled`, but will double-check with the server " + 
						"(sku=%s order_id=%s expected_invoice_id=%s)", 
						this.orderInfo.skuNe, 
						this.orderInfo.orderId, 
						Optional.ofNullable(invoiceId).map(String::valueOf).orElse("n/a")
				);
			} else {
				Logger.debug("Payment activity has closed with an unknown result (status=%s), will check order " + "status with the server (sku=%s order_id=%d)..", paymentResult.getStatus().toString(), this.orderInfo.skuNe, this.orderInfo.orderId);
			}
		}
		if (queryStatus) {
			// The query receives the cancellation-reason flag and the bundle resolver, and its
			// success is wrapped in Optional.of so both completion routes produce the same future
			// type.
			FutureUtils.ifCompleted(
					BillingClientImplPrivonor.queryOrderStatusAsync(this.orderInfo, invoiceId, this.sandboxEnabled, this.paymentsConfig.isQueryCancellationReasonEnabled(), bundleContentResolver, retryPolicy, this.retryCanceller, this.billingClient.threadPool), 
					either -> this.newFuture.complete(either.mapRight(Optional::of)), 
					this.billingClient.threadPool.getExecutorService()
			);
		}
		else if (!completionHandled && !this.newFuture.isDone()) {
			Logger.errorD("Payment future was not resolved by any branch (sku=%s order_id=%d)", this.orderInfo.skuNe, this.orderInfo.orderId);
			FutureUtils.completeAsLeft(
					this.newFuture, 
					Error.of(
							"Payment flow ended in an unexpected state (sku=%s order_id=%d)", 
							this.orderInfo.skuNe, 
							this.orderInfo.orderId
					).toBillingResult()
			);
		}
		// Runs right away, before the asynchronous completion or query finishes.
		this.maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
	}
	
	/**
	 * Opens the payment screen with the order's access token and activity type;
	 * onProxyActivityClosed checks the request code used here.
	 */
	@Override
	public void onProxyActivityOpened(@NonNull final Activity activity) {
		Logger.debug("Starting a proxy activity for payment (order_id=%d activity=%s)", this.orderInfo.orderId, this.orderInfo.activityType);
		this.maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);
		final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity).accessToken(this.orderInfo.accessToken).isSandbox(this.sandboxEnabled);
		final BillingClientImplPrivonor.RedirectUrl paymentRedirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(activity, this.paymentsConfig);
		if (paymentRedirectUrl.scheme != null) {
			intentBuilder.setRedirectUriScheme(paymentRedirectUrl.scheme);
		}
		if (paymentRedirectUrl.host != null) {
			intentBuilder.setRedirectUriHost(paymentRedirectUrl.host);
		}
		intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(this.orderInfo.activityType));
		intentBuilder.setForceSystemBrowser(this.orderInfo.activityType.isSystem());
		// 0 locks portrait, 1 landscape; anything else, or no setting, passes null.
		intentBuilder.setActivityOrientationLock((ActivityOrientationLock) Optional.ofNullable(this.paymentsConfig.getActivityOrientationLock()).flatMap((Function) new Function() {
			@Override
			public Optional apply(final Object orientation) {
				switch ((int) orientation) {
					case 0: {
						return Optional.of(ActivityOrientationLock.PORTRAIT);
					}
					case 1: {
						return Optional.of(ActivityOrientationLock.LANDSCAPE);
					}
					default: {
						return Optional.empty();
					}
				}
			}
		}).orElse(null));
		intentBuilder.setTrustedWebActivityImage(this.orderInfo.activityType.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));
		// Unlike the token flow, this launch names one custom redirect parameter as allowed.
		intentBuilder.setAllowedRedirectCustomParams(Collections.singletonList("__xrn"));
		activity.startActivityForResult(intentBuilder.build(), BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT);
		// Posted to the main thread, and only when both the listeners and the opened callback
		// exist.
		if (this.eventListeners != null && this.eventListeners.getOpenedListener() != null) {
			this.billingClient.scheduleOnMainThread(new Runnable() {
				@Override
				public void run() {
					BillingClientImplPrivonor$2.this.eventListeners.getOpenedListener().onOpened();
				}
			});
		}
	}
}

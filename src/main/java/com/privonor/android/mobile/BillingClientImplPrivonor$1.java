/*
 * Runs the proxy-activity side of a token-based payment flow and turns its outcome into the result
 * future. When the proxy activity opens, the listener launches the payment screen with the
 * configured access token, sandbox flag, redirect and display options, then fires the opened
 * callback. When the activity closes, it unregisters the flow's nonce and then takes one of two
 * routes: it fails at once on a foreign request code, or it asks the server for the invoice status
 * under the shared retry policy and canceller. A completed invoice is resolved to purchases
 * through the order's details; without an order ID it yields a synthesized purchase or an empty
 * list, and every other status fails the future. The navigation listener is added on open and
 * removed on close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

class BillingClientImplPrivonor$1 implements ProxyActivity.IListener {
	
	/**
	 * Key under which this flow is registered in PaymentFlowRegistry; it is unregistered first
	 * thing on close, whatever the outcome.
	 */
	final String paymentNonce;
	
	final BillingClientImplPrivonor billingClient;
	
	final String token;
	
	final ConfigWithoutIntegration.Payments.Activity paymentActivity;
	
	final Optional maybeNavigationEventListener;
	
	final ConfigWithoutIntegration.Payments paymentsConfig;
	
	final AccessToken paymentToken;
	
	final boolean sandboxEnabled;
	
	final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
	
	/**
	 * Result future for the whole flow: the left side carries a billing result on failure, the
	 * right side a pair of the invoice and its purchase list on success.
	 */
	final CompletableFuture newFuture;
	
	final ConfigWithoutIntegration.Common commonConfig;
	
	/**
	 * Shared by the invoice status query and the order details retry loop, so cancelling it stops
	 * both.
	 */
	final AsyncRetryScheduler.Canceller retryCanceller;
	
	final BillingFlowTokenParams params;
	
	BillingClientImplPrivonor$1(final BillingClientImplPrivonor billingClientImplPrivonor, final String token, 
			final ConfigWithoutIntegration.Payments.Activity paymentsActivity, final Optional navigationEventListener, 
			final ConfigWithoutIntegration.Payments payments, 
			final AccessToken accessToken, final boolean sandboxEnabled, 
			final ConfigWithoutIntegration.Payments.EventListeners eventListeners, 
			final String paymentNonce, final CompletableFuture completableFuture, final ConfigWithoutIntegration.Common common, 
			final AsyncRetryScheduler.Canceller canceller, final BillingFlowTokenParams params) {
		this.billingClient = billingClientImplPrivonor;
		this.token = token;
		this.paymentActivity = paymentsActivity;
		this.maybeNavigationEventListener = navigationEventListener;
		this.paymentsConfig = payments;
		this.paymentToken = accessToken;
		this.sandboxEnabled = sandboxEnabled;
		this.eventListeners = eventListeners;
		this.paymentNonce = paymentNonce;
		this.newFuture = completableFuture;
		this.commonConfig = common;
		this.retryCanceller = canceller;
		this.params = params;
	}
	
	// Completes the billing flow with the first item of a completed order
	private static void completeWithOrderItem(final Long orderId, final AccessToken accessToken, 
			final BillingFlowTokenParams params, final ConfigWithoutIntegration.Payments.Activity activity, 
			final CompletableFuture future, final Server.OrderStatusInfo.Invoice invoice, 
			final Server.OrderDetails.Item item) {
		// Builds OrderInfo from the item's SKU and quantity plus the request's developer payload;
		// the success side is then paired with the invoice, while a failure passes through as is.
		future.complete(
				BillingClientImplPrivonor.createSingleBillingFlowResult(
						new OrderInfo(orderId, accessToken, item.getSkuNe(), item.getQuantity(), 
								params.getDeveloperPayload(), null, null, null, activity), 
						invoice.getInvoiceId()
				).mapRight(list -> Pair.create(invoice, list))
		);
	}
	
	@Override
	public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
		// Cleared only when the activity reports a foreign request code; in every other case the
		// server is asked for the invoice status, even when no result came back.
		boolean queryStatus = true;
		PaymentFlowRegistry.unregisterPayment(this.paymentNonce);
		// Expected invoice ID; it stays empty when the activity closed without a result or its
		// result could not be parsed, and the status query then runs without one.
		Maybe maybe = Maybe.none();
		// A null result means the activity closed without reporting, which still leads to a status
		// check; a non-null result with another request code belongs to a different launch and
		// fails the flow at once.
		if (result == null || result.getRequestCode() != BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT) {
			if (result != null) {
				Logger.errorD("Payments activity returned an unexpected request code " + 
						"(expected=%d actual=%d token=%s)", 
						BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT, 
						result.getRequestCode(), 
						this.token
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
						"Payments activity closed unexpectedly, checking invoice status with the " + 
						"server (token=%s)..", 
						this.token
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
						"billing flow with the token (token=%s)", 
						this.token
				);
				// A parse failure is logged and treated like a missing result, so the flow still
				// falls back to the server query instead of failing here.
				paymentResult = null;
			}
			maybe = Maybe.ofNullable(paymentResult).flatMap(PrivonorUtils::extractInvoiceIdFromResult);
		}
		if (queryStatus) {
			// Uses the pending-order status query override from the common retry policies when one
			// is set, else the default profile; the same policy also governs the order details
			// retry below.
			final AsyncRetryScheduler.RetryPolicy retryPolicy = 
					AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
							this.commonConfig.getRetryPolicies(), 
							RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride, 
							RetryProfile::getDefault
					);
			// Effectively final copy so the lambda below can capture it.
			final Maybe expectedInvoiceId = maybe;
			// Built lazily and used only when the status query gives up; it reports response code
			// 6 when cancellation reasons are enabled in config and 1 otherwise, printing "n/a"
			// for a missing expected invoice ID.
			final Supplier supplier = () -> Error.of(
					"Payment flow has failed because invoice status couldn't be queried " + 
					"(expected_invoice_id=%s token=%s)", 
					expectedInvoiceId.map((Function) String::valueOf).orElse("n/a"), 
					this.paymentToken
			).toBillingResult(this.paymentsConfig.isQueryCancellationReasonEnabled() ? 6 : 1);
			FutureUtils.voidFold(
					BillingClientImplPrivonor.queryInvoiceStatusAsync(
							this.paymentToken, 
							(Long) maybe.orElse(null), 
							this.sandboxEnabled, 
							retryPolicy, 
							this.retryCanceller, 
							supplier, 
							this.billingClient.threadPool
					), 
					billingResult -> {
						// Response code 1 is logged as a warning and any other code as an error;
						// either way the future fails with that billing result.
						if (billingResult.getResponseCode() != 1) {
							Logger.errorD(billingResult.toString());
						}
						else {
							Logger.warnD("Invoice status query failed: %s", billingResult.toString());
						}
						FutureUtils.completeAsLeft(this.newFuture, billingResult);
					}, 
					invoice -> {
						// Map the server's invoice status onto a payment status
						XPayments.Status status;
						// DONE maps to COMPLETED and CANCELED to CANCELLED; any other server
						// status becomes UNKNOWN, which, like CANCELLED, falls through to the
						// failure completions below.
						switch (invoice.getStatus()) {
							case DONE:
								status = XPayments.Status.COMPLETED;
								break;
							case CANCELED:
								status = XPayments.Status.CANCELLED;
								break;
							default:
								Logger.debug("Unexpected invoice status: " + invoice.getStatus());
								status = XPayments.Status.UNKNOWN;
								break;
						}
						if (status == XPayments.Status.COMPLETED) {
							// With a completed order ID, the order details are fetched under the
							// same retry policy and canceller, and only the first item completes
							// the flow.
							OptionalUtils.voidFold(
									invoice.getCompletedOrderId(), 
									orderId -> FutureUtils.voidFold(
											FutureUtils.runWithRetry(
													() -> FutureUtils.mapLeft(
															Server.queryOrderDetailsAsync(
																	orderId.intValue(), 
																	this.billingClient.integration.getAuthentication().getProjectId(), 
																	this.paymentToken, 
																	this.billingClient.threadPool.getExecutorService()
															), 
															Error::toBillingResult, 
															this.billingClient.threadPool.getExecutorService()
													), 
													retryPolicy, 
													this.retryCanceller, 
													this.billingClient.threadPool.getExecutorService()
											), 
											queryError -> {
												final Error error = Error.of(
														"Failed to query information for an order (token=%s):\n  %s", 
														this.token, 
														queryError.getDebugMessage()
												);
												Logger.errorD(error);
												FutureUtils.completeAsLeft(this.newFuture, error.toBillingResult());
											}, 
											details -> OptionalUtils.voidFold(
													details.getItems().stream().findFirst(), 
													item -> completeWithOrderItem(
															orderId, 
															this.paymentToken, 
															this.params, 
															this.paymentActivity, 
															this.newFuture, 
															invoice, 
															item
													), 
													() -> {
														final Error error = Error.of(
																"Payment status doesn't contain the item information (token=%s)", 
																this.token
														);
														Logger.errorD(error);
														FutureUtils.completeAsLeft(this.newFuture, error.toBillingResult());
													}
											), 
											this.billingClient.threadPool.getExecutorService()
									), 
									() -> {
										// The per-request override wins when non-null; otherwise
										// the payments config flag decides whether a missing order
										// ID still yields a purchase.
										if (Optional.ofNullable(this.params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
												.orElse(this.paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing())) {
											final long invoiceId = invoice.getInvoiceId();
											// The invoice ID is passed as both inputs; a null
											// signature fails the flow instead of creating the
											// purchase.
											final UUID signature = Purchase.generateSignature(invoiceId, invoiceId);
											if (signature != null) {
												// The synthesized purchase carries the invoice ID
												// and developer payload; if Purchase.create returns
												// an error, that error becomes the billing result.
												this.newFuture.complete(
														Purchase.create(null, 1, signature, invoiceId, -1L, 
																this.params.getDeveloperPayload(), 
																null, null, null, null, null, null)
														.mapBoth(
																Error::toBillingResult, 
																purchase -> Pair.create(invoice, Collections.singletonList(purchase))
														)
												);
												return;
											}
											FutureUtils.completeAsLeft(
													this.newFuture, 
													Error.of(
															"Failed to generate a purchase signature for a customized payment token " + 
															"without an order ID (invoice_id=%d token=%s)", 
															invoiceId, 
															this.token
													).toBillingResult()
											);
											return;
										}
										// With the flag off, a completed invoice without an order
										// ID still succeeds, but with an empty purchase list.
										FutureUtils.completeAsRight(this.newFuture, Pair.create(invoice, Collections.EMPTY_LIST));
									}
							);
							return;
						}
						// Code 6 with the server status is used only when cancellation reasons are
						// enabled and the invoice ID is not -1; for example, a CANCELED invoice 42
						// with the flag on gives code 6, while invoice -1 or the flag off gives
						// the plain cancellation with code 1.
						if (this.paymentsConfig.isQueryCancellationReasonEnabled() && invoice.getInvoiceId() != -1L) {
							FutureUtils.completeAsLeft(
									this.newFuture, 
									Error.of("Payment flow has failed (token=%s status=%s)", this.token, invoice.getStatus())
									.toBillingResult(6)
							);
							return;
						}
						FutureUtils.completeAsLeft(
								this.newFuture, 
								Error.of("Payment flow has been canceled (token=%s)", this.token).toBillingResult(1)
						);
					}, 
					this.billingClient.threadPool.getExecutorService()
			);
		}
		else if (!this.newFuture.isDone()) {
			Logger.errorD("Payment future was not resolved by any branch (token=%s)", this.token);
			FutureUtils.completeAsLeft(
					this.newFuture, 
					Error.of("Payment flow ended in an unexpected state (token=%s)", this.token)
					.toBillingResult()
			);
		}
		// Removed as soon as this callback returns, while the status and order queries may still
		// be running on the thread pool.
		this.maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
	}
	
	/**
	 * Launches the payment screen from the proxy activity; onProxyActivityClosed later relies on
	 * the request code used here.
	 */
	@Override
	public void onProxyActivityOpened(@NonNull final Activity activity) {
		Logger.debug(
				"Starting a proxy activity for payment (token=%s activity=%s)", 
				this.token, 
				this.paymentActivity
		);
		// Paired with the removal at the end of onProxyActivityClosed.
		this.maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);
		final BillingClientImplPrivonor.RedirectUrl paymentRedirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(
				activity, 
				this.paymentsConfig
		);
		final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity).accessToken(this.paymentToken).isSandbox(this.sandboxEnabled);
		// Scheme and host are set only when makePaymentRedirectUrl produced them.
		if (paymentRedirectUrl.scheme != null) {
			intentBuilder.setRedirectUriScheme(paymentRedirectUrl.scheme);
		}
		if (paymentRedirectUrl.host != null) {
			intentBuilder.setRedirectUriHost(paymentRedirectUrl.host);
		}
		intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(this.paymentActivity));
		intentBuilder.setForceSystemBrowser(this.paymentActivity.isSystem());
		// Orientation 0 locks portrait and 1 landscape; any other value, or none configured,
		// passes null.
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
		intentBuilder.setTrustedWebActivityImage(this.paymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));
		// The request code lets onProxyActivityClosed tell this launch's result from others.
		activity.startActivityForResult(intentBuilder.build(), BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT);
		// The opened callback is posted to the main thread, and only when both the listeners and
		// the callback are configured.
		if (this.eventListeners != null && this.eventListeners.getOpenedListener() != null) {
			this.billingClient.scheduleOnMainThread(new Runnable() {
				@Override
				public void run() {
					BillingClientImplPrivonor$1.this.eventListeners.getOpenedListener().onOpened();
				}
			});
		}
	}
}

package io.fabric.sdk.android.services.concurrency.internal;

/**
 * Retry policy of a retry state.
 */
public interface RetryPolicy {
}

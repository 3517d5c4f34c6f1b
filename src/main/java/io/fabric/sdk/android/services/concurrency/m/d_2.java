package io.fabric.sdk.android.services.concurrency.m;

/**
 * Retry policy of a retry state.
 */
public interface d_2 {
}

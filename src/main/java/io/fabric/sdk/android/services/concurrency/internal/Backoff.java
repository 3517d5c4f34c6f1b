package io.fabric.sdk.android.services.concurrency.internal;

/**
 * Backoff of a retry state: how long to wait before an attempt.
 */
public interface Backoff {
  long getDelayMillis(int attempt);
}

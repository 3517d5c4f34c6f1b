package io.fabric.sdk.android.services.concurrency.m;

/**
 * Backoff of a retry state: how long to wait before an attempt.
 */
public interface a_2 {
  long getDelayMillis(int attempt);
}

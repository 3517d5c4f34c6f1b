/*
 * Holds a retry attempt count along with a backoff and a retry policy. The fields are final, so
 * advancing or resetting returns a new instance and leaves this one unchanged. getRetryDelay asks
 * the backoff for the delay of the current count.
 */
package io.fabric.sdk.android.services.concurrency.internal;

public class RetryState {
  private final int retryCount;
  private final Backoff backoff;
  private final RetryPolicy retryPolicy;

  public RetryState(Backoff backoff, RetryPolicy policy) {
    // A new state starts at attempt 0, which is also what initialRetryState returns.
    this(0, backoff, policy);
  }

  public long getRetryDelay() {
    return this.backoff.getDelayMillis(this.retryCount);
  }

  public RetryState initialRetryState() {
    return new RetryState(this.backoff, this.retryPolicy);
  }

  /**
   * Moves to the next attempt, so getRetryDelay() returns the delay for attempt count + 1.
   */
  public RetryState nextRetryState() {
    return new RetryState(this.retryCount + 1, this.backoff, this.retryPolicy);
  }

  public RetryState(int attempt, Backoff backoff, RetryPolicy policy) {
    this.retryCount = attempt;
    this.backoff = backoff;
    this.retryPolicy = policy;
  }
}

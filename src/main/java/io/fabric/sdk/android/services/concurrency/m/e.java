package io.fabric.sdk.android.services.concurrency.m;

/**
 * Immutable retry state: an attempt count plus the backoff and policy it uses. Each step returns a
 * new instance instead of changing this one.
 */
public class e {
  private final int a;
  private final a_2 b;
  private final d_2 c;

  public e(a_2 backoff, d_2 policy) {
    this(0, backoff, policy);
  }

  public long a() {
    return this.b.getDelayMillis(this.a);
  }

  /**
   * Resets the attempt count to 0 and keeps the same backoff and policy.
   */
  public e b() {
    return new e(this.b, this.c);
  }

  /**
   * Moves to the next attempt, so a() returns the delay for attempt count + 1.
   */
  public e c() {
    return new e(this.a + 1, this.b, this.c);
  }

  public e(int attempt, a_2 backoff, d_2 policy) {
    this.a = attempt;
    this.b = backoff;
    this.c = policy;
  }
}

/*
 * Checks RetryState against a backoff of 1000 × (attempt + 1) ms: one step reaches attempt 1 and
 * 2000 ms, and a reset goes back to 1000 ms.
 */
package io.fabric.sdk.android.services.concurrency.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryStateTest {

    @Test
    public void nextAttemptAsksTheBackoffForItAndResetGoesBackToZero() {
        Backoff backoff = attempt -> 1000L * (attempt + 1);
        RetryState next = new RetryState(backoff, null).nextRetryState();

        assertEquals(2000L, next.getRetryDelay());
        assertEquals(1000L, next.initialRetryState().getRetryDelay());
    }
}

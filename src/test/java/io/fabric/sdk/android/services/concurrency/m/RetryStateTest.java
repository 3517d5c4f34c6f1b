package io.fabric.sdk.android.services.concurrency.m;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryStateTest {

    @Test
    public void nextAttemptAsksTheBackoffForItAndResetGoesBackToZero() {
        a_2 backoff = attempt -> 1000L * (attempt + 1);
        e next = new e(backoff, null).c();

        assertEquals(2000L, next.a());
        assertEquals(1000L, next.b().a());
    }
}

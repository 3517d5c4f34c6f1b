/*
 * Checks AppSession's shared-instance lifetime under Robolectric: getInstance returns one instance
 * while any caller still holds it, and only after every holder has disposed does getInstance build
 * a new one.
 */
package app.device;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void oneInstanceWhileAnyHolderHasItReleasedWithTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        AppSession first = AppSession.getInstance(context);
        AppSession second = AppSession.getInstance(context);
        assertSame(first, second);

        // Two getInstance calls came before this dispose, so one holder remains and the third call
        // must return the same instance.
        first.dispose();
        AppSession third = AppSession.getInstance(context);
        assertSame(second, third);
        second.dispose();
        third.dispose();

        // All three acquisitions have been disposed by now, so this call must build a fresh
        // instance.
        AppSession next = AppSession.getInstance(context);
        assertNotSame(first, next);
        next.dispose();
    }
}

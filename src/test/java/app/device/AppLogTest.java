/*
 * Checks that AppLog.describeCode returns the name for a known code and a single fallback name for
 * an unrecognised code.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppLogTest {

    @Test
    public void codesAreNamedAndUnknownOnesGetOneName() {
        assertEquals("CONNECTION_LOST_PEER_DISCONNECTED", AppLog.describeCode(0x0201));
        assertEquals("SHU_UNKNOWN_CODE", AppLog.describeCode(0x7777));
    }
}

/*
 * Checks that SessionVisitBuilder turns a stored iBeacon row and its session into a visit. The
 * beacon id joins the row's name, row count and column count with underscores. The beacon name
 * comes from the address, and the dwell time from the gap between the session's start and last
 * update.
 */
package jp.evvetro.android.session2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.data.entity.Shop;
import jp.evvetro.android.session.BeaconSession;

@RunWith(RobolectricTestRunner.class)
public class SessionVisitBuilderTest {

    // A stored iBeacon row (name = UUID, address = beacon name) rebuilt into a visit from its session.
    @Test
    public void rebuiltVisitKeepsUuidAndNameApart() {
        Shop row = new Shop();
        row.name = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
        row.rowCount = 7;
        row.columnCount = 42;
        row.address = "Entrance";
        BeaconSession session = new BeaconSession();
        session.beaconSessionId = "s-1";
        session.startSessionTime = "2026/12/15 09:00:00.000";
        session.lastUpdateSessionTime = "2026/12/15 09:02:00.000";

        PPiBeaconVisit visit = SessionVisitBuilder.toBeaconVisit(row, session);

        // Worked example: the name, then "_7" from rowCount and "_42" from columnCount, gives the
        // UUID followed by _7_42.
        assertEquals("B9407F30-F5F8-466E-AFF9-25556B57FE6D_7_42", visit.getPPiBeacon().getBeaconID());
        assertEquals("Entrance", visit.getPPiBeacon().getName());
        // The start and last update are two minutes apart, and the dwell time comes back as 120,
        // so it is counted in seconds.
        assertEquals(Long.valueOf(120), visit.getDwellTime());
    }
}

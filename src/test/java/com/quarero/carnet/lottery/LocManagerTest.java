/*
 * Feeds fixes to LocManager and checks which ones it reports to its LocStopListener. Without the
 * location permission it reports none; after that it reports only a fix that is slow and far
 * enough, converted to BD-09.
 */
package com.quarero.carnet.lottery;

import com.quarero.carnet.lottery.presenter.Config;
import com.quarero.carnet.lottery.presenter.LocManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocManagerTest extends AppTestBase {

    @Test
    public void reportsSlowFixPastThresholdsInBaiduCoordinates() throws Exception {
        final List<double[]> stops = new ArrayList<>();
        LocManager.LocStopListener listener = (latitude, longitude) -> stops.add(new double[]{latitude, longitude});
        new LocManager(app).requestLocation(listener);
        fix(39.9, 116.39, 0);
        assertTrue("no location permission, no updates", stops.isEmpty());

        grantPermissions();
        Config.timeThreshold = 0;
        new LocManager(app).requestLocation(listener);
        Thread.sleep(5);
        fix(39.9, 116.39, 0);
        fix(39.9, 116.40, 5);
        fix(39.9, 116.395, 0);
        assertTrue("too fast, or too near", stops.isEmpty());
        // 116.41 lies 0.02° of longitude east of the first fix, about 1.7 km at latitude 39.9, and
        // its third argument is 0.
        fix(39.9, 116.41, 0);
        assertEquals(1, stops.size());
        // WGS-84 (39.9, 116.41) is about 0.0074 north and 0.0126 east of it in BD-09.
        assertEquals(39.9074, stops.get(0)[0], 0.0005);
        assertEquals(116.4226, stops.get(0)[1], 0.0005);
    }
}

package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import app.profile.CoordinateFormatter;
import app.profile.TimeEncoding;
import app.util.MultiMap;
import app.wakeful.WakefulReceiver;

import com.zenrivio.locationprofiles.models.NetworkMode;
import com.zenrivio.locationprofiles.models.TriState;
import com.zenrivio.locationprofiles.service.ProfileService;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Collections;

public class HelpersTest extends AppTestBase {

    private static int at(int hours, int minutes) {
        return TimeEncoding.packTime(hours, minutes);
    }

    @Test
    public void timeWindowsIncludeStartExcludeStopWrapMidnightAndInvert() {
        assertEquals(13, TimeEncoding.getHours(at(13, 45)));
        assertEquals(45, TimeEncoding.getMinutes(at(13, 45)));
        assertEquals("07:05", TimeEncoding.formatTime(at(7, 5)));

        assertTrue(TimeEncoding.isTimeInRange(at(6, 0), at(20, 0), at(6, 0), false, false));
        assertFalse(TimeEncoding.isTimeInRange(at(6, 0), at(20, 0), at(20, 0), false, false));
        assertTrue(TimeEncoding.isTimeInRange(at(22, 0), at(7, 0), at(1, 0), false, false));
        assertFalse(TimeEncoding.isTimeInRange(at(22, 0), at(7, 0), at(12, 0), false, false));
        assertTrue(TimeEncoding.isTimeInRange(at(6, 0), at(20, 0), at(21, 0), false, true));
        assertFalse(TimeEncoding.isTimeInRange(at(6, 0), at(20, 0), at(12, 0), false, true));
        // relaxed: the bounds are rounded to the alarm slots
        assertTrue(TimeEncoding.isTimeInRange(at(6, 2), at(20, 0), at(6, 0), true, false));
    }

    @Test
    public void roundingToFiveMinutesCarriesIntoTheNextHourAndDay() {
        assertEquals(at(12, 0), TimeEncoding.roundToFiveMinutes(at(12, 2)));
        assertEquals(at(12, 5), TimeEncoding.roundToFiveMinutes(at(12, 3)));
        assertEquals(at(13, 0), TimeEncoding.roundToFiveMinutes(at(12, 58)));
        assertEquals(at(0, 0), TimeEncoding.roundToFiveMinutes(at(23, 59)));
    }

    @Test
    public void coordinatesShowHemisphereAndTwoDecimals() {
        assertEquals("51°46'11.28\" N", CoordinateFormatter.format(51.7698, 'N', 'S'));
        assertEquals("0°7'24.44\" W", CoordinateFormatter.format(-0.1234567, 'E', 'W'));
    }

    @Test
    public void multiMapKeepsUniqueValuesAndDropsEmptyKeys() {
        MultiMap<Integer, String> map = new MultiMap<>();
        assertEquals(Collections.emptyList(), map.get(1));
        assertTrue(map.addUnique(1, "a"));
        assertFalse(map.addUnique(1, "a"));
        map.put(1, "b");
        assertEquals(Arrays.asList("a", "b"), map.get(1));
        assertFalse(map.remove(1, "a"));
        assertTrue(map.remove(1, "b"));
        assertTrue(map.isEmpty());
    }

    @Test
    public void stateConversions() {
        assertEquals(TriState.Unchanged, TriState.fromBool(false, true));
        assertEquals(TriState.On, TriState.fromBool(true, true));
        assertEquals(TriState.Off, TriState.fromBool(true, false));
        assertFalse(TriState.Unchanged.toBool());
        assertEquals(NetworkMode.SecondGen, NetworkMode.indexToValue(true, 0));
        assertEquals(NetworkMode.FourthGen, NetworkMode.indexToValue(true, 2));
        assertEquals(NetworkMode.Unchanged, NetworkMode.indexToValue(false, 2));
    }

    @Test
    public void wakeLockIsReleasedOnceTheServiceCompletes() {
        Intent intent = new Intent(app, ProfileService.class);
        WakefulReceiver.startWakefulService(app, intent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(WakefulReceiver.completeWakefulIntent(intent));
        assertFalse(lock.isHeld());
        assertFalse(WakefulReceiver.completeWakefulIntent(new Intent()));
    }
}

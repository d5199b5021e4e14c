/*
 * Checks DatabaseHelper on the track table under Robolectric, with TestHost.storeTrack writing the
 * rows. An upgrade must leave the table empty but still writable, and a newly made helper's
 * runtime DAO must see rows written before the helper existed.
 */
package com.weldalin.musicpro.android.libs.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.db.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeDropsAndRecreatesTheTables() {
        TestHost.storeTrack(context, 1, "One", "Ann", 1);
        DatabaseHelper<TrackData> helper = new DatabaseHelper<TrackData>(context, TrackData.class);
        // onUpgrade is called by hand with the helper's own connection source. After it, the one
        // seeded track is expected gone, so the count drops from 1 to 0.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
        helper.close();
        assertEquals(0, DatabaseHelper.count(context, TrackData.class));

        // Storing again after the upgrade gives a count of 1, which shows the tables came back
        // rather than only being emptied.
        TestHost.storeTrack(context, 2, "Two", "Ann", 1);
        assertEquals(1, DatabaseHelper.count(context, TrackData.class));
    }

    @Test
    public void runtimeDaoWorksOnAFreshHelper() {
        TestHost.storeTrack(context, 1, "One", "Ann", 1);
        DatabaseHelper<TrackData> helper = new DatabaseHelper<TrackData>(context, TrackData.class);
        // countOf is 1 because the helper reads the same database that storeTrack wrote to.
        assertEquals(1, helper.getRuntimeDao().countOf());
        helper.close();
    }
}

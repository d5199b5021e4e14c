/*
 * Checks that TrackGroup equality goes by identifier alone: two groups numbered 7 with different
 * titles make one HashSet entry.
 */
package com.weldalin.musicpro.android.libs.media;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TrackGroupTest {

    @Test
    public void groupsWithOneIdentifierMakeOneKey() {
        Set<TrackGroup> groups = new HashSet<TrackGroup>();
        groups.add(new TrackGroup(7L, "Mix", null));
        groups.add(new TrackGroup(7L, "Renamed mix", null));
        assertEquals(1, groups.size());
    }
}

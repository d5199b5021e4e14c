package com.weldalin.musicpro.android.libs.api.youtube;

import com.weldalin.musicpro.android.libs.media.TrackItem;

/**
 * Adds nothing to TrackItem; instances behave exactly as a TrackItem.
 */
public class YouTubeItem extends TrackItem
{

}

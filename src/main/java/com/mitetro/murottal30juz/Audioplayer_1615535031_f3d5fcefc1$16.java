package com.mitetro.murottal30juz;

/**
 * Passes loaded track details for one item to its owner, and stores only some messages as the last
 * error.
 */
final class TrackLoadCallback implements TrackDetailsLoader.TrackCallback {
    final Audioplayer_1615535031_f3d5fcefc1 owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1615535031_f3d5fcefc1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        Audioplayer_1615535031_f3d5fcefc1.access$3300(owner, item, trackdetails);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 are kept as lastError; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            owner.lastError = message;
        }
    }
}

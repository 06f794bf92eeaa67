package com.mitetro.murottal30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1615535031_f3d5fcefc1 owner;

    TrackInfoErrorTask(Audioplayer_1615535031_f3d5fcefc1 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

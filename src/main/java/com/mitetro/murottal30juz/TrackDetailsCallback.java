/*
 * Passes the loaded details for one audio item to the activity and, on error, records the message
 * for some codes only.
 */
package com.mitetro.murottal30juz;

final class TrackDetailsCallback implements TrackDetailsLoader.TrackCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackDetailsCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        AudioplayerActivity.applyTrackDetails(this.player, this.item, details);
    }

    @Override
    public final void onError(String newErrMsg, int errCode) {
        // Any other error code is ignored and leaves the earlier message in place.
        if (errCode == -3 || errCode == -1) {
            this.player.lastErrorMessage = newErrMsg;
        }
    }
}

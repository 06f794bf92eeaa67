package com.mitetro.murottal30juz;

/**
 * Callback that passes loaded track details on to the activity.
 */
final class AudioplayerActivity$16 implements TrackDetailsLoader.TrackCallback {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        AudioplayerActivity.access$3300(activity, audioItem, trackDetails);
    }

    @Override
    public final void onStatus(String s, int i) {
        // keep the message only for these two status codes
        if (i == -3 || i == -1) {
            activity.statusMessage = s;
        }
    }
}

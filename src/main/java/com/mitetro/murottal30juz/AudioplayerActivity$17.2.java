package com.mitetro.murottal30juz;

/**
 * Fills the activity's track fields when track info arrives, then swaps dialog 3 for dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        activity.trackTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        AudioplayerActivity.access$5100(activity);
        // This is set only after every track field is filled, just before the dialog is shown.
        activity.trackInfoReady = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}

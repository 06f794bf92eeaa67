package com.mitetro.murottal30juz;

/**
 * Fallback that shows dialog 2 with only the title and URL, leaving the other track fields empty.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        AudioplayerActivity.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}

package com.mitetro.murottal30juz;

final class AudioplayerActivity$16 implements TrackDetailsLoader.TrackCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity this$0, AudioItem item) {
        this.player = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The fetched details go to the activity together with the item they were requested for.
        AudioplayerActivity.access$3300(this.player, this.item, details);
    }

    @Override
    public final void onError(String newErrMsg, int errCode) {
        // Only error codes -3 and -1 record the message; any other code is ignored without notice.
        if (errCode == -3 || errCode == -1) {
            this.player.lastErrorMessage = newErrMsg;
        }
    }
}

package com.mitetro.murottal30juz;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity this$0, AudioItem item) {
        this.player = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched fields.
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoGenre = trackInfo.genre;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with empty artist, album and genre fields.
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoGenre = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoComment = "";
        this.player.trackInfoUrl = this.item.url;
        AudioplayerActivity.access$5100(this.player);
        this.player.trackInfoDialogShown = true;
        AudioplayerActivity.access$5500(this.player);
        this.player.showDialog(2);
    }
}

/*
 * Takes the track info looked up for one audio item, copies it into the activity's track-info
 * fields, rebuilds the text and shows dialog 2.
 */
package com.mitetro.murottal30juz;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoDialogCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        AudioplayerActivity.releaseRetriever(this.player);
        this.player.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with only the item's title and URL and blank
        // artist, album, genre and year.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoGenre = trackInfo.genre;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoGenre = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoComment = "";
        this.player.trackInfoUrl = this.item.url;
        AudioplayerActivity.buildTrackInfoText(this.player);
        this.player.trackInfoDialogShown = true;
        // Unlike NoTrackInfoTask, the old track-info dialog is removed here only after the fields
        // and text are rebuilt.
        AudioplayerActivity.removeTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}

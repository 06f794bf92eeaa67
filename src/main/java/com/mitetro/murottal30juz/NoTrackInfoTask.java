/*
 * Runnable that fills the activity's track-info fields from the audio item alone and then shows
 * dialog 2; only the title and URL come from the item.
 */
package com.mitetro.murottal30juz;

final class NoTrackInfoTask implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    NoTrackInfoTask(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioplayerActivity.releaseRetriever(this.player);
        AudioplayerActivity.removeTrackInfoDialog(this.player);
        // Artist, album, genre, year and comment are set to empty strings, so no values from an
        // earlier track remain.
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoGenre = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoComment = "";
        this.player.trackInfoUrl = this.item.url;
        AudioplayerActivity.buildTrackInfoText(this.player);
        this.player.trackInfoDialogShown = true;
        this.player.showDialog(2);
    }
}

package com.mitetro.murottal30juz;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity this$0, AudioItem item) {
        this.player = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // When no track info is available, the dialog still opens with only the title and URL
        // filled in.
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        AudioplayerActivity.access$5500(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoGenre = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoComment = "";
        this.player.trackInfoUrl = this.item.url;
        AudioplayerActivity.access$5100(this.player);
        this.player.trackInfoDialogShown = true;
        this.player.showDialog(2);
    }
}

package com.mitetro.murottal30juz;

/**
 * Shows dialog 2 for an item with only title and file name, with the other fields empty.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1615535031_f3d5fcefc1 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1615535031_f3d5fcefc1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1615535031_f3d5fcefc1.access$5300(owner);
        Audioplayer_1615535031_f3d5fcefc1.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoFileName = item.fileName;
        Audioplayer_1615535031_f3d5fcefc1.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}

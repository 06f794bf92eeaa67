package com.mitetro.murottal30juz;

/**
 * Fills the owner's track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1615535031_f3d5fcefc1 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1615535031_f3d5fcefc1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1615535031_f3d5fcefc1.access$5300(owner);
        owner.infoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings so the dialog never
        // shows old values.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoFileName = item.fileName;
        Audioplayer_1615535031_f3d5fcefc1.access$5100(owner);
        // infoReady is set only after every info field is filled, just before dialog 2 is shown.
        owner.infoReady = true;
        Audioplayer_1615535031_f3d5fcefc1.access$5500(owner);
        owner.showDialog(2);
    }
}

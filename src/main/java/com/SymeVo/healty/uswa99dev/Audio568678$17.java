package com.SymeVo.healty.uswa99dev;

final class Audio568678$17 implements TrackInfoCallback {
    final Audio568678 outer;
    final AudioItem item;

    Audio568678$17(final Audio568678 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear at once.
        this.outer.removeDialog(3);
        Audio568678.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are blanked so values
        // from a previous track are not shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio568678.bindTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        Audio568678.updateTrackInfoState(this.outer);
        this.outer.showDialog(2);
    }
}

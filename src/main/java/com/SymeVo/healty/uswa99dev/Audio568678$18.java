package com.SymeVo.healty.uswa99dev;

final class Audio568678$18 implements Runnable {
    final Audio568678 outer;
    final AudioItem item;

    Audio568678$18(final Audio568678 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This has the same result as a null track info: only the item's title and description are
        // filled in, and every other field is blank.
        this.outer.removeDialog(3);
        Audio568678.clearTrackInfo(this.outer);
        Audio568678.updateTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio568678.bindTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

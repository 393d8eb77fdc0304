package com.SymeVo.healty.uswa99dev;

final class Audio568678$16 implements StreamMetadataTask.TrackCallback {
    final Audio568678 outer;
    final AudioItem item;

    Audio568678$16(final Audio568678 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata result) {
        this.outer.loadTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String remoteContent, final int errorCode) {
        // Only error codes -3 and -1 keep the remote content in lastBadHtml. Any other code is
        // dropped and leaves the field unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = remoteContent;
        }
    }
}

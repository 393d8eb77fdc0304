/*
 * Forwards a metadata lookup for one AudioItem back to the activity: a result goes to
 * loadTrackInfo along with that item, and for errors -3 and -1 the message is stored in lastHtml.
 */
package com.SymeVo.healty.uswa99dev;

final class AudioLoadCallback implements StreamMetadataTask.TrackCallback {
	final Audio568514 activity;
	final AudioItem track;

	AudioLoadCallback(Audio568514 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onResult(TrackMetadata track) {
		activity.loadTrackInfo(this.track, track);
	}

	@Override
	public final void onError(String msg, int error) {
		if (error == -3 || error == -1) {
			activity.lastHtml = msg;
		}
	}
}

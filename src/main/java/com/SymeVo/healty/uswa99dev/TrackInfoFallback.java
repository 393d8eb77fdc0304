/*
 * A Runnable that shows the activity's dialog 2 using only the AudioItem's own title and
 * description, with artist, album, year and the shoutcast field left empty.
 */
package com.SymeVo.healty.uswa99dev;

final class TrackInfoFallback implements Runnable {
	final Audio568514 activity;
	final AudioItem track;

	TrackInfoFallback(Audio568514 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio568514.clearTrackInfo(activity);
		// The state update runs before the fields are filled here, whereas TrackInfoLoadedCallback
		// runs it after binding.
		Audio568514.updateTrackInfoState(activity);
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.track.description;
		Audio568514.bindTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

/*
 * Fills the activity's track-info fields from the item's title and description plus the loaded
 * artist, album and year, binds them, and shows dialog 2.
 */
package com.SymeVo.healty.uswa99dev;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio568514 activity;
	final AudioItem track;

	TrackInfoLoadedCallback(Audio568514 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		Audio568514.clearTrackInfo(activity);
		activity.trackInfoTitle = track.title;
		// A null info gives empty strings rather than nulls for artist, album and year, so binding
		// never sees null values.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.track.description;
		Audio568514.bindTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio568514.updateTrackInfoState(activity);
		activity.showDialog(2);
	}
}

/*
 * A Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.SymeVo.healty.uswa99dev;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio568514 activity;

	TrackInfoFailure(Audio568514 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.SymeVo.healty.uswa99dev;

import android.widget.Toast;

final class Audio568678$19 implements Runnable {
    final Audio568678 outer;

    Audio568678$19(final Audio568678 activity) {
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dropped first, then a long toast reports the failure.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

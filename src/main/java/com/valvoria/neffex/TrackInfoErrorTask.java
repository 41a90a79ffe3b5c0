package com.valvoria.neffex;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorTask(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, 1)
                .show();
    }
}

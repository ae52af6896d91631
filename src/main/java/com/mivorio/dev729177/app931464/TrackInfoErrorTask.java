package com.mivorio.dev729177.app931464;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio496286 audio;

    TrackInfoErrorTask(final Audio496286 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Dismiss the fetch dialog.
        audio.removeDialog(3);

        // Tell the user that the track info could not be retrieved.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.mitetro.murottal30juz;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity this$0) {
        this.player = this$0;
    }

    @Override
    public final void run() {
        // The waiting dialog is removed before the failure toast, so the toast is not left hidden
        // behind it.
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}

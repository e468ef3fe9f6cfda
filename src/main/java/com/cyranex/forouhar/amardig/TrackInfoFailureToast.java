/*
 * Closes the track info progress dialog, then shows a long toast saying the track info could not
 * be got.
 */
package com.cyranex.forouhar.amardig;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{

    TrackInfoFailureToast(Audio524209 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(Audio524209.DIALOG_TRACK_INFO_PROGRESS);
        // Closes the progress dialog first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }

    private final Audio524209 audio;

}

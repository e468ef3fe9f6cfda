package com.cyranex.forouhar.amardig;

import android.widget.Toast;

final class Audio524209$19 implements Runnable
{

    Audio524209$19(Audio524209 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        
    }

    private final Audio524209 audio;

}

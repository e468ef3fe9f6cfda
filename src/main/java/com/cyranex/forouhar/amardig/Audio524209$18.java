package com.cyranex.forouhar.amardig;

final class Audio524209$18 implements Runnable
{    
    Audio524209$18(Audio524209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
    {
        // Fallback that opens dialog 2 with only the item's title and description; every other
        // track field is blanked.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio524209 audio;
	private final AudioItem item;

}

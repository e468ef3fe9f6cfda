package com.cyranex.forouhar.amardig;

final class TrackInfoFallback implements Runnable
{    
    TrackInfoFallback(Audio524209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
    {
        // Fallback that opens the track info dialog with only the item's title and description;
        // every other track field is blanked.
        audio.removeDialog(Audio524209.DIALOG_TRACK_INFO_PROGRESS);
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
        audio.showDialog(Audio524209.DIALOG_TRACK_INFO);
    }

    private final Audio524209 audio;
	private final AudioItem item;

}

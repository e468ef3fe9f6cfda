/*
 * Takes the track info result for one audio item, fills the host's track info fields from it and
 * from the item, then swaps the progress dialog for the track info dialog.
 */
package com.cyranex.forouhar.amardig;

final class TrackInfoDialogListener implements TrackInfoListener
{    
    TrackInfoDialogListener(Audio524209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio524209.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        
        // A null result still opens the dialog; artist, album and year are blanked so values left
        // from an earlier track are not shown.
        if (trackInfo != null) {
	        audio.trackInfoArtist = trackInfo.artist;
	        audio.trackInfoAlbum = trackInfo.album;
	        audio.trackInfoYear = trackInfo.year;
        } else {
        	  audio.trackInfoArtist = "";
        	  audio.trackInfoAlbum = "";
        	  audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio524209.DIALOG_TRACK_INFO);
    }

    private final Audio524209 audio;
    private final AudioItem item;

}

/*
 * Passes stream info for one item to the host's showTrackInfo.
 */
package com.cyranex.forouhar.amardig;

final class TrackInfoStreamListener implements StreamMetadataTask.TrackListener {
    
	TrackInfoStreamListener(Audio524209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Other statuses leave lastBadHtml unchanged, so it keeps the HTML from the latest -3 or
		// -1 status.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
	
	private final AudioItem item;
	private final Audio524209 audio;
}

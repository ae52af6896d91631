package com.mivorio.dev729177.app931464;

final class StreamInfoListener implements StreamInfoTask.Listener {

    final Audio496286 audio;
    final AudioItem item;

    StreamInfoListener(final Audio496286 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata trackMetadata) {

        // Delivers stream metadata to the owning Audio496286 for this item.
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the failing URL, so it is not asked again; other failures are ignored here.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}

/*
 * Passes one item's download events to its owner: a loaded track goes to showTrackInfo together
 * with that item.
 */
package com.calbelix.band.pharis;

/** Callback during track download. */
final class DownloadCallback implements DownloadListener.Callback
{
	final Audio520445 owner;
	final AudioItem item;

	DownloadCallback(Audio520445 owner, AudioItem item)
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata track)
	{
		this.owner.showTrackInfo(this.item, track);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		// Only statuses -3 and -1 keep the HTML, each overwriting the last; other statuses are
		// ignored.
		if (status == -3 ||
				status == -1)
		{
			this.owner.lastBadHtml = html;
		}
	}
}

//EOF

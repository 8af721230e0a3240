package com.calbelix.band.pharis;

/**
 * Runnable used to show the track info dialog without fetched track
 * details.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio520445 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio520445 owner, AudioItem item)
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as a null TrackInfo, but without a lookup; fields are blanked so values from
		// an earlier track never show.
		this.owner.removeDialog(3);

		// Title and description come from the item itself, so they show even with no tags.
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		// The flag is set before showDialog, so dialog 2's setup can read it.
		this.owner.showDialog(2);
	}
}

//EOF

/*
 * Closes the owner's dialog 3, fills its track fields from the received info plus the item's title
 * and description, then shows dialog 2.
 */
package com.calbelix.band.pharis;

/** Callback upon receiving track information. */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio520445 owner;
	final AudioItem item;

	TrackInfoCallback(Audio520445 owner, AudioItem item)
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);

		this.owner.trackTitle = this.item.title;

		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			this.owner.trackArtist	= info.artist;
			this.owner.trackAlbum	= info.album;
			this.owner.trackYear	= info.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}

		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

//EOF

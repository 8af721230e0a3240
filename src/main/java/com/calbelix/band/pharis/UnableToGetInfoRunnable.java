package com.calbelix.band.pharis;

import android.widget.Toast;

/**
 * Runnable that reports that track info could not be retrieved.
 */
final class UnableToGetInfoRunnable implements Runnable
{
	/**
	 * Holds the owner both for its dialog and as the toast's context.
	 */
	final Audio520445 owner;

	UnableToGetInfoRunnable(Audio520445 owner)
	{
		super();

		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes the waiting dialog before the toast so it does not stay open.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

//EOF

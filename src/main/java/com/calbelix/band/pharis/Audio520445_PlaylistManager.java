package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 *
 * It includes actions to Load (from disk), Expand (into new Playlist),
 * and Save (to disk).
 */
public class Audio520445_PlaylistManager extends IntentService
{
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to
	 * give a name to the IntentService's worker thread.
	 */
	public Audio520445_PlaylistManager()
	{
		super("Audio520445_PlaylistManager");
	}
	/**
	 * Action to load a playlist from a file. Extras are: String FILENAME
	 * and long MAX_AGE_MILLISECS.
	 */
	private static final String ACTION_LOAD = "com.calbelix.band.pharis.Audio520445.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist. Extras are: int
	 * FILES_RES_ID, int TRACK_TYPES_RES_ID, int TITLES_RES_ID, and int
	 * DESCRIPTIONS_RES_ID, all of which are resource ID's for String
	 * arrays, plus String FILENAME and boolean SAVE_AFTER_EXPANDING.
	 */
	private static final String ACTION_EXPAND = "com.calbelix.band.pharis.Audio520445.PlaylistManager.action.EXPAND";
	/**
	 * Action to save the current playlist to a file. Extra is: String
	 * FILENAME.
	 */
	private static final String ACTION_SAVE =
		"com.calbelix.band.pharis.Audio520445.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel whatever the IntentService is currently doing.
	 * Sent to its running instance with Context.startService().
	 */
	private static final String ACTION_CANCEL =
		"com.calbelix.band.pharis.Audio520445.PlaylistManager.action.CANCEL";

	/**
	 * Extra for an ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, or broadcast
	 * Intent, giving the playlist's filename.
	 */
	public static final String EXTRA_FILENAME =
		"com.calbelix.band.pharis.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for an ACTION_LOAD, giving the
	 * maximum age for a playlist to be loaded (in milliseconds).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.calbelix.band.pharis.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for an ACTION_EXPAND, giving the resource ID of the String
	 * array containing filenames or URL's.
	 *
	 * @see #TRACK_TYPES_RES_ID
	 * @see #TITLES_RES_ID
	 * @see #DESCRIPTIONS_RES_ID
	 */
	public static final String FILES_RES_ID =
		"com.calbelix.band.pharis.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for an ACTION_EXPAND, giving the resource ID of the String
	 * array containing the track types.
	 *
	 * @see #FILES_RES_ID
	 * @see #TITLES_RES_ID
	 * @see #DESCRIPTIONS_RES_ID
	 */
	public static final String TRACK_TYPES_RES_ID =
		"com.calbelix.band.pharis.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for an ACTION_EXPAND, giving the resource ID of the String
	 * array containing track titles, corresponding to those given by
	 * {@link #FILES_RES_ID}.
	 *
	 * @see #FILES_RES_ID
	 * @see #TRACK_TYPES_RES_ID
	 * @see #DESCRIPTIONS_RES_ID
	 */
	public static final String TITLES_RES_ID =
		"com.calbelix.band.pharis.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for an ACTION_EXPAND, giving the resource ID of the String
	 * array containing track descriptions, corresponding to those
	 * given by {@link #FILES_RES_ID}.
	 *
	 * @see #FILES_RES_ID
	 * @see #TRACK_TYPES_RES_ID
	 * @see #TITLES_RES_ID
	 */
	public static final String DESCRIPTIONS_RES_ID =
		"com.calbelix.band.pharis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for an ACTION_EXPAND: whether to save the expanded playlist to
	 * FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANSION =
		"com.calbelix.band.pharis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast if an error occurred in doing requested operation. Includes
	 * at least extra STATUS, and also possibly PLAYLIST_ID or FILENAME.
	 * A listener should check first for whether the action matches, then
	 * for whether the expected values (especially PLAYLIST_ID) match.
	 */
	public static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";

	/**
	 * Sent when a load ends with no playlist; carries STATUS and FILENAME, where STATUS tells
	 * NOT_FOUND, STALE or ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra indicating what the service's status (or result of a call) was.
	 * Broadcast with all errors, and also when {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
	 */
	public static final String EXTRA_STATUS =
		"com.calbelix.band.pharis.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast if the playlist was loaded from a file. Includes the
	 * FILENAME and PLAYLIST_ID extras.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast if the playlist was saved to a file. Includes the FILENAME
	 * extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast if the playlist was expanded, along with the expanded
	 * playlist's ID.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save is left to finish; marking it cancelled could drop a partly written file.
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null &&
				(this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING ||
						this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
		{
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expander != null &&
				(expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING ||
				expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);

					// A cancel from onStartCommand may arrive while loading, so it is checked
					// after the load returns and wins over any result.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							/* Send reply broadcast of success. */
							Intent reply = new Intent();

							reply.setAction(BROADCAST_PLAYLIST_LOADED);

							reply.addCategory(
									Intent.CATEGORY_DEFAULT);

							// Becomes current only on success; failures keep the previous
							// playlist.
							currentPlaylist = playlist;

							reply.putExtra(EXTRA_FILENAME, filename);
							reply.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

							this.broadcastManager.sendBroadcast(reply);
						}
					}
					else
					{
						/* Send reply broadcast of failure. */
						Intent reply = new Intent();

						reply.setAction(Audio520445_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra(Audio520445_PlaylistManager.EXTRA_STATUS, status.name());
						reply.putExtra(Audio520445_PlaylistManager.EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(reply);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist result = null;
				String filename = null;
				boolean saveAfterExpand = false;

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				final int resIDs[] = new int [4];

				if (playlist != null)
				{
					resIDs[0] = intent.getIntExtra(Audio520445_PlaylistManager.FILES_RES_ID, 0);
					resIDs[1] = intent.getIntExtra(Audio520445_PlaylistManager.TITLES_RES_ID, 0);
					resIDs[2] = intent.getIntExtra(Audio520445_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
					resIDs[3] = intent.getIntExtra(Audio520445_PlaylistManager.TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes here and
					// savePlaylist then reports the error.
					saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources == null)
						{
						}
						else
						{
							// The builder is kept in a field so that a cancel or onDestroy can
							// stop it from another thread.
							expander = (new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name));

							if (expander != null)
							{
								final String strings[][] = new String [4][];

								// Each extra defaults to 0, which is no valid resource, so a
								// missing extra makes getStringArray throw.
								strings[0] = resources.getStringArray(resIDs[0]);
								strings[1] = resources.getStringArray(resIDs[1]);
								strings[2] = resources.getStringArray(resIDs[2]);
								strings[3] = resources.getStringArray(resIDs[3]);

								expander.category = playlist.category;
								expander.message = playlist.message;
								expander.description = playlist.description;
								expander.extras = playlist.extras;

								result =
									expander
										.addTracks(strings[0], strings[1], strings[2], strings[3])
											.build();
							}
						}
					}

					// Cancellation is checked before the result, so a build finished after a
					// cancel is still reported as cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							/* Send reply broadcast of success. */
							Intent reply = new Intent();

							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;

							reply.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);

							this.broadcastManager.sendBroadcast(reply);
						}

						// Runs after the EXPANDED broadcast, so listeners hear of the expansion
						// before the save outcome.
						if (saveAfterExpand)
						{
							this.savePlaylist(result, filename);
						}
					}
					else if (result == null && !cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread, while onHandleIntent is busy on the worker, so a cancel can reach
	 * the running job; a queued CANCEL later does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Stays set for the life of the instance, so later LOAD and EXPAND requests in the
				// same instance are reported as cancelled.
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistFile();

		if (this.playlistFile != null)
		{
			try
			{
				final long start = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!(this.playlistFile.isCancelled() ||
						(this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)))
				{
					// A negative age, a file time later than the start, is treated as stale as
					// well as one older than maxAge; maxAge 0 or below accepts any age.
					final long age = start - this.playlistFile.timestamp;
					if (maxAge > 0 &&
							(age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// Kept apart from other IO errors so callers can tell that no saved playlist
				// exists.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A new file object replaces any loading one, so a later cancel only affects this
			// save.
			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (this.playlistFile == null)
			{
			}
			else
			{
				try
				{
					this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream aos = null;

					try
					{
						aos =
							new DataOutputStream(
								new BufferedOutputStream(
									this.openFileOutput(filename, Context.MODE_PRIVATE)));

						// SAVED is set only after write returns; any exception leaves FAILED.
						this.playlistFile.write(aos);
						this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
					}
					catch (final IOException e)
					{
						this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
					}
					finally
					{
						if (aos != null)
						{
							try
							{
								try
								{
									aos.flush();
								}
								finally
								{
									aos.close();
								}
							}
							catch (final IOException ex)
							{
								// A failing flush or close also ends as ERROR_SAVING, even after a
								// full write.
								throw ex;
							}

							finally
							{
								aos = null;
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					/* Send reply broadcast. */
					Intent reply = new Intent();

					reply.setAction(Audio520445_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(Audio520445_PlaylistManager.EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(reply);
					// Return skips the error reporting below, which is reached only through the
					// catch.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Saved with commit so that readStatus in other components sees it at once; the static helpers
	 * read this instead of the instance field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences("com.calbelix.band.pharis.Audio520445.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		/* Send reply broadcast of failure. */
		Intent reply = new Intent();

		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in effect now, so setStatus must come before every call.
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			reply.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(reply);
	}

	public static String getPrefix()
	{
		return "com.calbelix.band.pharis.Audio520445.PlaylistManager.";
	}

	/**
	 * UNKNOWN if nothing is saved yet. A saved name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.calbelix.band.pharis.Audio520445.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result =
						PlaylistStatus.valueOf(
								prefs.getString(
										"STATUS",
										PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static final boolean isCurrentlyExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with callers through the static
	 * accessors.
	 */
	private static volatile Playlist currentPlaylist;

	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	{
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context c, String filename)
	{
		Intent result =
				new Intent(
						Audio520445_PlaylistManager.ACTION_LOAD,
						null, //Uri
						c,
						Audio520445_PlaylistManager.class);

		result.putExtra(Audio520445_PlaylistManager.EXTRA_FILENAME, filename);
		// A zero age turns the staleness check off, so any saved playlist loads.
		result.putExtra(Audio520445_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}
}

//EOF

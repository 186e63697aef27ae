/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistLoader fills
 * a private Playlist from a JSON file or writes a given one back out, and the public constructor
 * then copies the loaded result. PlaylistExpander builds the track list from parallel arrays, and
 * toPlaylist copies it out with the expander's own metadata. Both helpers keep a volatile state
 * that another thread can set to CANCELLED, and they check it between chunks or tracks.
 */
package com.dravatec;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is stored as JSON in a file among the app's private
 * files by {@link PlaylistLoader}, and built from string-array resources by
 * {@link PlaylistExpander}.
 */
public class Playlist
{
	/**
	 * One track of a playlist.
	 */
	public static class Track
	{
		/**
		 * Only file is required when loading, through getString; the other three come through
		 * optString and are empty strings when absent.
		 */
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}


	public String id;
	public String title;
	public String description;
	public String author;
	public String imageName;
	public String category;
	/**
	 * Final, so copy appends into it; copies share the same Track objects, whose fields are all
	 * final.
	 */
	public final List<Track> tracks = new ArrayList<>();


	Playlist()
	{
	}


	/**
	 * Makes a playlist from a finished load.
	 * @param loader The loader that read the playlist file.
	 * @param context
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// The new playlist gets its own tracks list, so tracks added later to the loader's
		// playlist do not appear here.
		copy(loader.playlist, this);
	}


	private static void copy(Playlist from, Playlist to)
	{
		to.id = from.id;
		to.title = from.title;
		to.description = from.description;
		to.author = from.author;
		to.imageName = from.imageName;
		to.category = from.category;
		// Appends rather than replaces, so the target must start with no tracks; both callers pass
		// a freshly made Playlist.
		to.tracks.addAll(from.tracks);
	}


	/**
	 * Reads a playlist from, and writes it to, a file among the app's private files.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			FINISHED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		public volatile LoadState state = LoadState.PENDING;

		/**
		 * The time in milliseconds when the playlist was written.
		 */
		public long timestamp;

		private final Playlist playlist;


		/**
		 * A loader that loads a playlist.
		 */
		public PlaylistLoader()
		{
			this(new Playlist());
		}


		/**
		 * A loader that saves the specified playlist.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}


		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}


		/**
		 * Loads the playlist from the specified file.
		 * @throws java.io.FileNotFoundException if the file does not exist.
		 * @throws IOException if the file cannot be read or holds no playlist.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			// This overwrites a CANCELLED set before the call, so only a cancel made during the
			// load has any effect.
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(fileName))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads 8192-byte chunks until read returns -1 at end of stream, or until a cancel
				// is seen between chunks.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}

				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp, id and tracks are required and throw JSONException when missing,
				// while the metadata strings fall back to empty.
				timestamp = json.getLong("timestamp");
				playlist.id = json.getString("id");
				playlist.title = json.optString("title");
				playlist.description = json.optString("description");
				playlist.author = json.optString("author");
				playlist.imageName = json.optString("imageName");
				playlist.category = json.optString("category");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new Track(
						track.getString("file"),
						track.optString("title"),
						track.optString("description"),
						track.optString("type")));
				}
			}
			catch (JSONException e)
			{
				// JSON errors are rethrown as IOException so callers catch a single type, as the
				// method's contract states.
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}

			// After a cancel the method returns normally with whatever was read and leaves state
			// CANCELLED, so callers tell the outcomes apart by state.
			if (!isCancelled())
			{
				state = LoadState.FINISHED;
			}
		}


		/**
		 * Saves the playlist to the specified file, with the current time as its timestamp.
		 * @throws IOException if the file cannot be written.
		 */
		public void save(Context context, String fileName) throws IOException
		{
			state = LoadState.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
				{
					// JSONObject.put drops a key whose value is null, so a null title is omitted
					// here and load reads it back as an empty string.
					tracks.put(new JSONObject()
						.put("file", track.file)
						.put("title", track.title)
						.put("description", track.description)
						.put("type", track.type));
				}
				JSONObject json = new JSONObject()
					.put("timestamp", timestamp)
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("imageName", playlist.imageName)
					.put("category", playlist.category)
					.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
			// Save never checks for cancellation, so it ends FINISHED unless it throws.
			state = LoadState.FINISHED;
		}
	}


	/**
	 * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and types.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FINISHED
		}

		public volatile ExpandState state = ExpandState.PENDING;

		public String description;
		public String author;
		public String imageName;
		public String category;

		/**
		 * Holds id, title and the expanded tracks; the public metadata fields are kept apart and
		 * joined in only by toPlaylist.
		 */
		private final Playlist playlist = new Playlist();


		public PlaylistExpander(String id, String title)
		{
			playlist.id = id;
			playlist.title = title;
		}


		/**
		 * Makes one track for each file, taking its title, description and type at the same
		 * index of the other arrays. Stops early when cancelled.
		 * @return This expander, whose {@link #toPlaylist()} gives the expanded playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = ExpandState.RUNNING;
			// titles, descriptions and trackTypes must each be at least as long as files, or
			// ArrayIndexOutOfBoundsException is thrown; a second call appends after the tracks
			// already made.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled())
			{
				state = ExpandState.FINISHED;
			}
			return this;
		}


		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}


		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}


		/**
		 * Returns the expanded playlist, with the metadata set on this expander.
		 */
		public Playlist toPlaylist()
		{
			Playlist expanded = new Playlist();
			copy(playlist, expanded);
			// These overwrite the copied values, which are always null in the inner playlist, so
			// unset fields stay null; each call returns a new Playlist.
			expanded.description = description;
			expanded.author = author;
			expanded.imageName = imageName;
			expanded.category = category;
			return expanded;
		}
	}
}

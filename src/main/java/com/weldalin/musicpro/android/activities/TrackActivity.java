/*
 * Shows the tracks of the TrackGroup passed in the starting intent, and starts playback from the
 * tapped row through the shared MusicPlayer. For a custom playlist, an action bar button switches
 * to edit mode. setEditMode then swaps mTrackItems to the list MusicManager.getTrackItems returns,
 * turns on multiple choice and checks the rows whose identifier is already in the group. The save
 * button copies the checked rows into the group, has MusicManager store it, and then posts a
 * return to the normal list, which now shows the saved tracks. The adapter reads mTrackItems and
 * mEditPlaylistMode directly, so both must be updated before notifyDataSetChanged.
 */
package com.weldalin.musicpro.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackGroup;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of one TrackGroup. A tap plays the group from that track. A custom playlist can
 * be edited: edit mode lists every downloaded track with the playlist's tracks checked, and the
 * save action stores the checked tracks as the playlist.
 */
public class TrackActivity extends Activity {

	/**
	 * Used only to post the return from edit mode after a save, so that it runs on the UI thread
	 * once the current click has been handled.
	 */
	private Handler mHandler;

	/**
	 * Never null after onCreate: a missing "TrackGroup" extra gives an empty group.
	 */
	private TrackGroup mTrackGroup;

	/**
	 * From the "CustomPlaylistMode" extra. Only when it is true does the edit button appear and
	 * can edit mode be entered.
	 */
	private boolean mCustomPlaylistMode;

	/**
	 * Read by the click listener, the actions and the adapter to pick behaviour and row layout; it
	 * changes only in setEditMode.
	 */
	private boolean mEditPlaylistMode;

	/** The rows shown: the group's tracks, or all downloaded tracks in edit mode. */
	private List<TrackItem> mTrackItems;

	/**
	 * Reads mTrackItems through the outer instance, so a replaced list shows only after
	 * notifyDataSetChanged.
	 */
	private TrackAdapter mAdapter;

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);

		mHandler = new Handler();

		Intent intent = getIntent();
		mTrackGroup = (TrackGroup) intent.getSerializableExtra("TrackGroup");
		if (mTrackGroup == null) {
			mTrackGroup = new TrackGroup();
		}
		mCustomPlaylistMode = intent.getBooleanExtra("CustomPlaylistMode", false);
		// Honoured only together with CustomPlaylistMode; see the setEditMode call at the end.
		boolean editMode = intent.getBooleanExtra("EditPlaylistMode", false);

		// Set Actionbar
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar_track);
		actionbar.setTitle(mTrackGroup.getTitle() != null ? mTrackGroup.getTitle() : "");

		// Starts empty so the adapter never sees a null list before setEditMode fills it.
		mTrackItems = new ArrayList<TrackItem>();
		mAdapter = new TrackAdapter();
		mListView = (ListView) findViewById(R.id.track_listview);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// In edit mode the ListView toggles the row's check itself.
				if (!mEditPlaylistMode && mTrackGroup.trackCount() > position) {
					// In normal mode the rows are the group's own tracks, so the tapped position
					// is also the start index in the group; the trackCount check above keeps it in
					// range.
					MusicPlayer player = MusicPlayer.sharedInstance();
					player.setupTrackGroup(mTrackGroup, position);
					player.setRequestStatus(MusicPlayer.RequestStatus.PLAY);

					startActivity(new Intent(TrackActivity.this, MusicPlayerActivity.class));
				}
			}
		});
		mListView.setAdapter(mAdapter);

		// Runs last because it needs mListView and mAdapter. For example, EditPlaylistMode true
		// with CustomPlaylistMode false opens the plain list.
		setEditMode(mCustomPlaylistMode && editMode);
	}

	/**
	 * Switches between the playlist view and the track picker, and rebuilds the list and the
	 * actions to match.
	 */
	private void setEditMode(boolean editMode) {
		mEditPlaylistMode = editMode;

		if (mEditPlaylistMode) {
			// A null result becomes an empty list, so the adapter and the loops below never see
			// null.
			List<TrackItem> items = MusicManager.getTrackItems(this);
			mTrackItems = (items != null) ? items : new ArrayList<TrackItem>();
			// Multiple choice must be on before setItemChecked below, because the ListView keeps
			// no checks in CHOICE_MODE_NONE.
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			// Back to the group's tracks; after a save these are the tracks just chosen.
			mTrackItems = (mTrackGroup.getTrackItems() != null) ?
					mTrackGroup.getTrackItems() : new ArrayList<TrackItem>();
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		mAdapter.notifyDataSetChanged();

		if (mEditPlaylistMode) {
			// Check the tracks that are already in the playlist.
			for (int i = 0; i < mTrackItems.size(); i++) {
				// Checks by position, so this must follow the list swap. A group track that is not
				// in the full list has no row, so a save leaves it out.
				mListView.setItemChecked(i, containsTrack(mTrackItems.get(i)));
			}
		}

		// Swaps the edit button for the save button, or back.
		reloadActionBar();
	}

	/**
	 * Linear scan of the group for a track with the same identifier, skipping null entries. With n
	 * rows and m group tracks, setEditMode makes n times m comparisons.
	 */
	private boolean containsTrack(TrackItem item) {
		for (int i = 0; i < mTrackGroup.trackCount(); i++) {
			TrackItem track = mTrackGroup.getTrack(i);
			if (track != null && track.getIdentifier() == item.getIdentifier()) {
				return true;
			}
		}
		return false;
	}

	private void savePlaylist() {
		// Checked tracks, in the order of the downloaded list.
		List<TrackItem> chosen = new ArrayList<TrackItem>();
		// Positions match mTrackItems because the rows were built from that list in setEditMode.
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < mTrackItems.size(); i++) {
			// Positions that were never checked read as false; a null array gives an empty
			// playlist.
			if (checked != null && checked.get(i)) {
				chosen.add(mTrackItems.get(i));
			}
		}

		// The group's tracks are replaced before saving, so MusicManager stores the new list and
		// the later setEditMode(false) shows it.
		mTrackGroup.setTrackItems(chosen);
		MusicManager.saveCustomPlaylist(this, mTrackGroup);

		// Leave edit mode after the action's click has finished.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setEditMode(false);
			}
		});
	}

	/**
	 * Rebuilds the buttons from scratch each time, calling removeAllActions first so that
	 * switching modes never leaves two buttons. At most one button is present: save in edit mode,
	 * edit in custom playlist mode, none otherwise.
	 */
	private void reloadActionBar() {
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar_track);
		if (actionbar == null) {
			return;
		}
		actionbar.removeAllActions();

		if (mEditPlaylistMode) {
			actionbar.addAction(new Action() {

				@Override
				public void performAction(View view) {
					// The mode is checked again at click time, so a button tapped after the mode
					// has changed does nothing.
					if (mEditPlaylistMode) {
						savePlaylist();
					}
				}

				@Override
				public int getDrawable() {
					return R.drawable.ic_action_save;
				}
			});
		} else if (mCustomPlaylistMode) {
			actionbar.addAction(new Action() {

				@Override
				public void performAction(View view) {
					if (!mEditPlaylistMode) {
						setEditMode(true);
					}
				}

				@Override
				public int getDrawable() {
					return R.drawable.ic_action_edit;
				}
			});
		}
	}

	/**
	 * Adapter over mTrackItems with two row layouts: a checkable text row in edit mode and the
	 * track cell otherwise.
	 */
	private class TrackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mTrackItems != null) ? mTrackItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mTrackItems != null && mTrackItems.size() > position) ?
					mTrackItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, so ids do not survive a list swap.
			return (mTrackItems != null) ? position : -1L;
		}

		@Override
		public int getViewTypeCount() {
			// One view type per mode, so the ListView does not hand a row from one mode to the
			// other for reuse. Within a mode every row has the same type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mEditPlaylistMode ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TrackItem item = (TrackItem) getItem(position);
			View view = convertView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (mEditPlaylistMode) {
				// Checkable row: the ListView shows the check of CHOICE_MODE_MULTIPLE on it.
				if (!(view instanceof CheckedTextView)) {
					// Any recycled view that is not a CheckedTextView is replaced; this also
					// covers a null convertView.
					view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
				}

				if (item != null) {
					// Row text is "Title - Artist". For example, title "Song" and artist "Band"
					// give "Song - Band". An empty or null artist gives just "Song", and a null
					// title starts the text empty.
					String text = (item.getTitle() != null) ? item.getTitle() : "";
					if (item.getArtist() != null && item.getArtist().length() > 0) {
						text += " - " + item.getArtist();
					}
					((CheckedTextView) view).setText(text);
				}
			} else {
				// A missing view, or a recycled one without the title view, gets a fresh
				// list_track_cell.
				if (view == null || view.findViewById(R.id.list_track_title) == null) {
					view = inflater.inflate(R.layout.list_track_cell, parent, false);
				}

				// A null item leaves whatever text the recycled view already held.
				if (item != null) {
					TextView title = (TextView) view.findViewById(R.id.list_track_title);
					title.setText(item.getTitle());

					TextView artist = (TextView) view.findViewById(R.id.list_track_artist);
					artist.setText(item.getArtist());
				}
			}

			return view;
		}
	}
}

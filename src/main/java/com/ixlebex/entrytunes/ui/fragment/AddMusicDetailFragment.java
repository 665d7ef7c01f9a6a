/*
 * Shows one list of songs that can be added to a playlist, taken either from the user's downloaded
 * collection in the local database or from the device's media store. newInstance stores the page
 * and source in the arguments and the playlist and listener in static fields. onCreate restores
 * the page and source; onCreateView inflates the layout, builds the matching adapter in initVar
 * and sets the title from the source. The back button resets the activity title and passes the
 * playlist to the listener through onSwitchFromAddMusicDetailFragment.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.AddMusicFromCollectionAdapter;
import com.ixlebex.entrytunes.adapter.listview.AddMusicFromExternalAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class AddMusicDetailFragment extends Fragment implements View.OnClickListener {

	public static final String ARG_PAGE = "ARG_PAGE";
	public static final String ARG_SOURCE = "ARG_SOURCE";
	
	/**
	 * Only the page number and the source travel in the arguments bundle; onCreate reads the source
	 * back, so a fragment the system restores keeps it. These three are static fields set by
	 * newInstance, so the latest newInstance call decides them for every instance.
	 */
	static IPlaylistFragmentListener playlistFragmentListener;
	static PlaylistModel playlistModel;
	static PlaylistFragment.SourceMusic sourceMusic;
	
	private int mPage;
	LinearLayout backLL;
	ListView listMain;
	TextView pageTitleTv;
	
	AddMusicFromExternalAdapter adapter;
	AddMusicFromCollectionAdapter adapterCollection;
	
	public static AddMusicDetailFragment newInstance(int page, PlaylistModel model, PlaylistFragment.SourceMusic source,
			IPlaylistFragmentListener listener) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		args.putSerializable(ARG_SOURCE, source);
		AddMusicDetailFragment fragment = new AddMusicDetailFragment();
		fragment.setArguments(args);
		playlistFragmentListener = listener;
		playlistModel = model;
		sourceMusic = source;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt(ARG_PAGE);
		sourceMusic = (PlaylistFragment.SourceMusic) getArguments().getSerializable(ARG_SOURCE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_add_music_detail, container,
				false);
		
		initVar(view);
		initListener();
		
		// The menu is switched only when the activity reports page 1; setTitle runs in every case.
		if (((MainActivity) getActivity()).getPage() == 1) {
			((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.AddMusicDetail);
		}
		setTitle();
		
		return view;
	}

	public void setTitle() {
		
		String pageTitle = "";
		// sourceMusic must not be null here, since a switch on a null enum throws.
		switch(sourceMusic) {
		case Collection:
			pageTitle = "Add Music From My Collection";
			break;
		case External:
			pageTitle = "Add Music From SD Card Folder";
			break;
		case Internal:
			pageTitle = "Add Music From Internal Folder";
			break;
		}
		pageTitleTv.setText(pageTitle);

	}
	
	public void initVar(View view) {

		backLL = (LinearLayout) view.findViewById(R.id.back_button_ll);
		listMain = (ListView) view.findViewById(R.id.list_main_add_music_detail);
		pageTitleTv = (TextView) view.findViewById(R.id.page_title_tv);
		
		// Collection reads downloaded songs from the local database; External and Internal both
		// query the media store through getMusic, and the source only changes the path filter.
		if(sourceMusic == PlaylistFragment.SourceMusic.Collection) {
			adapterCollection = new AddMusicFromCollectionAdapter(getActivity(), getMusicCollection(), 
					playlistModel, playlistFragmentListener);
			listMain.setAdapter(adapterCollection);
		} else {
			adapter = new AddMusicFromExternalAdapter(getActivity(), getMusic(sourceMusic), 
					playlistModel, playlistFragmentListener);
			listMain.setAdapter(adapter);
		}
		
	}

	private void initListener() {

		backLL.setOnClickListener(this);
		
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back_button_ll:

			backPressed();
			break;
			
		}
		
	}
	
	public void backPressed() {
		((MainActivity) getActivity()).setTitle("Add Music");
		playlistFragmentListener.onSwitchFromAddMusicDetailFragment(playlistModel);
	}
	
	public ArrayList<SongModel> getMusic(PlaylistFragment.SourceMusic source) {
		// For External the clause ends up as is_music != 0 AND duration > 30000 AND _data NOT LIKE
		// '%emulated%', keeping music longer than 30 seconds whose path lacks emulated. Internal
		// switches it to LIKE, and any other source also takes that branch.
		String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + 
				MediaStore.Audio.Media.DURATION + " > 30000" + // Ignore samples
				" AND " + MediaStore.Audio.Media.DATA;
		where += (source == PlaylistFragment.SourceMusic.External) ? " NOT LIKE '%emulated%' " : " LIKE '%emulated%' ";
		String[] projection = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID
		};
		// managedQuery hands the cursor to the activity, which is why it is not closed here; rows
		// come back sorted by artist.
		Cursor c = getActivity().managedQuery(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, where, null, MediaStore.Audio.Media.ARTIST);
		ArrayList<SongModel> songModels = new ArrayList<SongModel>();
		SongModel songModel;
		// Column indexes follow the projection order (1 artist, 2 title, 3 data path, 6 album, 7
		// album id), so reordering the projection breaks these reads.
		while (c.moveToNext()) {
			songModel = new SongModel();
			// Every media-store song gets the same id -1 and the flag true; the media store _ID in
			// column 0 is not copied.
			songModel.setId(-1L);
			songModel.setSongName(c.getString(2));
			songModel.setSongArtist(c.getString(1));
			songModel.setSongAlbum(c.getString(6));			
			songModel.setSongLocalPath(c.getString(3));
			songModel.setIsDownload("true");
			songModel.setLocalAlbumId(c.getLong(7));
			songModels.add(songModel);
		}
		return songModels;
	}
	
	/**
	 * Any SQLException is printed and leaves the empty list to be returned.
	 */
	public ArrayList<SongModel> getMusicCollection() {
		
		ArrayList<SongModel> songModels = new ArrayList<SongModel>();
		try {
			songModels = new UserModel().getUserCollections(
					getActivity(), getUsername());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return songModels;
		
	}
	
	/**
	 * Reads the stored username through the Context overload, empty when none is stored.
	 */
	private String getUsername() {
		
		UserModel userModel = new UserModel();
		return userModel.getApiUserName(getActivity());
		
		
	}
}

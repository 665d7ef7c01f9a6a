/*
 * Lists the three sources music can be added from for one playlist: Collection, External and
 * Internal. newInstance puts only the page number in the arguments and keeps the playlist and
 * listener in static fields, which initVar hands to SelectFolderAdapter with the source list. The
 * back button resets the title and passes the playlist back through onSwitchFromAddMusicFragment.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.SelectFolderAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;

import java.util.ArrayList;
import java.util.List;

public class AddMusicFragment extends Fragment implements View.OnClickListener {

	public static final String ARG_PAGE = "ARG_PAGE";
	
	/**
	 * Static, so the latest newInstance call sets them for every instance, and a fragment the
	 * system rebuilds without newInstance sees whatever was last stored.
	 */
	static IPlaylistFragmentListener playlistFragmentListener;
	static PlaylistModel playlistModel;
	
	private int mPage;
	LinearLayout backLL;
	ListView listMain;
	
	SelectFolderAdapter adapter;
	
	public static AddMusicFragment newInstance(int page, PlaylistModel model, IPlaylistFragmentListener listener) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		AddMusicFragment fragment = new AddMusicFragment();
		fragment.setArguments(args);
		playlistFragmentListener = listener;
		playlistModel = model;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_add_music, container,
				false);
		
		initVar(view);
		initListener();
		
		// Title and menu change only when the activity reports page 1.
		if (((MainActivity) getActivity()).getPage() == 1) {
			((MainActivity) getActivity()).setTitle("Add Music");
			((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.AddMusic);
		}
		
		return view;
	}

	public void initVar(View view) {

		backLL = (LinearLayout) view.findViewById(R.id.back_button_ll);
		listMain = (ListView) view.findViewById(R.id.list_main_add_music);
		
		// The adapter receives the sources in this fixed order: Collection, External, Internal.
		List<PlaylistFragment.SourceMusic> sourceMusics= new ArrayList<PlaylistFragment.SourceMusic>();
		sourceMusics.add(PlaylistFragment.SourceMusic.Collection);
		sourceMusics.add(PlaylistFragment.SourceMusic.External);
		sourceMusics.add(PlaylistFragment.SourceMusic.Internal);
		adapter = new SelectFolderAdapter(getActivity(), 
				sourceMusics, playlistModel, playlistFragmentListener);
		listMain.setAdapter(adapter);
		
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
	
	/**
	 * Sets the same title onCreateView uses, then passes the playlist to the listener, which
	 * newInstance must have set or this call throws.
	 */
	public void backPressed() {
		((MainActivity) getActivity()).setTitle("Add Music");
		playlistFragmentListener.onSwitchFromAddMusicFragment(playlistModel);
	}
	
}

package com.quamerix.mipade.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActWall;
import com.quamerix.mipade.adapter.NewsArrayAdapter;

/**
 * Wall news list (a platform fragment: ActWall adds it through getFragmentManager()); the rows
 * run their own actions.
 */
public class NewsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_news, container, false);
		ActWall wall = (ActWall) getActivity();
		// NewsArrayAdapter displays images without initialising the loader itself.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(wall));
		list.setAdapter(new NewsArrayAdapter(wall, R.layout.vp_wall_news, wall.getNews()));
		return list;
	}
}

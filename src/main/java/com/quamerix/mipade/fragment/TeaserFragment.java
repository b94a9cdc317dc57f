package com.quamerix.mipade.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActWall;
import com.quamerix.mipade.adapter.ImageSlideAdapter;

/**
 * Wall teaser pager; with the argument "news" set to 1 it pages through the wall's news instead.
 */
public class TeaserFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_teaser, container, false);
		ActWall wall = (ActWall) getActivity();
		boolean news = getArguments() != null && getArguments().getInt("news") == 1;
		pager.setAdapter(new ImageSlideAdapter(wall, news ? wall.getNewsViewPager() : wall.getTeasers(), this));
		return pager;
	}
}

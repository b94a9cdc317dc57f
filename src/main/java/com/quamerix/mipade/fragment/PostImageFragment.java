package com.quamerix.mipade.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActIntro;

/**
 * Shows the post-splash image ActIntro downloaded; a tap goes on without waiting for the delay.
 */
public class PostImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView img = (ImageView) inflater.inflate(R.layout.fragment_post_image, container, false);
		img.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir() + "/postsplash.png"));
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActIntro) getActivity()).stopHandler();
			}
		});
		return img;
	}
}

package com.quamerix.mipade.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActWall;
import com.quamerix.mipade.engine.Service;

/**
 * Wall services: one cell (picture and title) per service, side by side; a tap runs its action.
 */
public class ServiceFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout list = (LinearLayout) inflater.inflate(R.layout.fragment_service, container, false);
		final ActWall wall = (ActWall) getActivity();
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(wall));
		int height = (int) (64 * getResources().getDisplayMetrics().density);

		for (final Service service : wall.getServices()) {
			LinearLayout cell = new LinearLayout(wall);
			cell.setOrientation(LinearLayout.VERTICAL);
			ImageView img = new ImageView(wall);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cell.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			TextView lbl = new TextView(wall);
			lbl.setGravity(Gravity.CENTER);
			lbl.setText(service.getName());
			cell.addView(lbl);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wall.launchAction(service);
				}
			});
			list.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			imageLoader.displayImage(service.getImageUrl(), img);
		}
		return list;
	}
}

/*
 * Shows photo URLs as grid cells. getView inflates the cell layout only when no recycled view is
 * given, and caches the cell's ImageView in a ViewHolder stored as the view's tag. It then loads
 * the URL with Picasso, resized to 400 by 400 and center-cropped. Each image gets a click listener
 * that opens FullScreenDisplay with that URL.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.util.FullScreenDisplay;

public class TabAlbumAdapter extends ArrayAdapter<String> {

	private Context context;
	private ArrayList<String> photoURLs = new ArrayList<String>();

	public TabAlbumAdapter(Context context, ArrayList<String> photoURLs) {
		// Resource id 0 is harmless because getView is overridden and does its own inflation.
		super(context, 0, photoURLs);
		this.context = context;
		this.photoURLs = photoURLs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The new holder is filled and tagged only on first inflation; a recycled view replaces it
		// with the holder already stored in its tag.
		ViewHolder holder = new ViewHolder();
		final String photoURL = photoURLs.get(position);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.profile_rowview_tab_album,
					parent, false);
			holder.imgv = (ImageView) convertView.findViewById(R.id.imgv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Load image
        Picasso.with(context)
               .load(photoURL)
               .resize(400, 400)
               .centerCrop()
               .into(holder.imgv);
        
        // When user click on one of the photo url, show fullscreen view 
        holder.imgv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				 // Pass photo url to Fullscreen view
				 Intent intent = new Intent(context, FullScreenDisplay.class);
				 // The key contains a space, and the receiving screen must read exactly this key.
				 intent.putExtra("photo url", photoURL);
				 context.startActivity(intent); 
			}
		});

		return convertView;
	}

	// View holder pattern, to declare all the widget, optimizing list
	// performance
	static class ViewHolder {
		ImageView imgv;
	}
}

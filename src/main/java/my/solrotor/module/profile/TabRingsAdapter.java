/*
 * Binds Ring items to list rows, each showing the ring's name and its icon. The icon is loaded by
 * Picasso from the ring's image link and cropped by PhotoCircleTransform. Row views are reused
 * through a ViewHolder stored in the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.module.setting.Ring;
import my.solrotor.util.PhotoCircleTransform;

////////////////////////////////////////////////
//			Rings
////////////////////////////////////////////////
public class TabRingsAdapter extends ArrayAdapter<Ring>{
	
	private ArrayList<Ring> rings = new ArrayList<Ring>();
	private Context context;

	public TabRingsAdapter(Context context, ArrayList<Ring> rings) {
		super(context, 0, rings);
		this.context = context;
		// The same list is handed to the superclass, so getCount and rings.get(position) agree.
		this.rings = rings;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		final Ring ring = rings.get(position);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_row_tab_rings, parent, false);

			holder.imgv_ring = (ImageView)convertView.findViewById(R.id.imgv_ring);
			holder.tv_ring = (TextView)convertView.findViewById(R.id.tv_ring);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final String imagelink = ring.getImageLink();
		holder.tv_ring.setText(ring.getItemName());
		// Every bind starts a new Picasso load into the holder's image view, so a reused row ends
		// up with the icon of the ring it now shows.
		Picasso.with(context).load(imagelink).transform(new PhotoCircleTransform()).into(holder.imgv_ring);
		
		return convertView;
	}
	
	private static class ViewHolder{
		ImageView imgv_ring;
		TextView tv_ring;
	}
}

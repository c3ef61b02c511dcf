/*
 * Turns the ring list into list rows. A header row shows the category name and its limit; an item
 * row shows a checkbox, the name and a round icon loaded by Picasso. Rows are read from the same
 * list handed to ArrayAdapter.
 */
package my.solrotor.module.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.util.PhotoCircleTransform;

public class RingChoserAdapter extends ArrayAdapter<Ring> {
	private Context context;
	private ArrayList<Ring> rings = new ArrayList<Ring>();
	private static final String TAG = "RingChoserListviewAdapter";
	
	public RingChoserAdapter(Context context, int resource, ArrayList<Ring> rings) {
		super(context, resource, rings);
		this.context = context;
		this.rings = rings;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so no listener or checked state
	 * carries over from a recycled row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		Ring ring = rings.get(position);
		
		if (ring.isHeader()) {
			rowView = inflater.inflate(R.layout.listview_row_profile_ring_header, parent, false);
			TextView tv_ring_category = (TextView) rowView.findViewById(R.id.tv_ring_category);
			TextView tv_num_of_selection = (TextView) rowView.findViewById(R.id.tv_num_of_selection);
			tv_ring_category.setText(ring.getCategory());
			// Example: a header with limit 5 shows "(select 5)".
			tv_num_of_selection.setText("(select "+Integer.toString(ring.getLimit())+")");
			
		} else {
			rowView = inflater.inflate(R.layout.listview_row_profile_ring_select, parent, false);
			ImageView imgv_ring = (ImageView) rowView.findViewById(R.id.imgv_ring);
			TextView tv_ring = (TextView) rowView.findViewById(R.id.tv_ring);
			CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
			// The checked state is set before the listener is attached, so drawing a row does not
			// fire onCheckedChanged. The context must be a RingChooser or the cast throws.
			checkbox.setChecked(ring.isSelected());
			checkbox.setOnCheckedChangeListener((RingChooser) context);
			
			tv_ring.setText(ring.getItemName());
			Picasso.with(context)
			.load(ring.getImageLink())
			.transform(new PhotoCircleTransform())
			.into(imgv_ring);
		}
	
		return rowView;
	}

}

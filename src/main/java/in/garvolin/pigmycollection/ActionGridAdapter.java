/*
 * Supplies the home screen's action grid with one cell per entry of a string-array resource,
 * pairing each label with the icon at the same index of a parallel typed-array resource. getCount
 * and getItem are bounded by the label array, and getView inflates a cell layout or reuses one,
 * fills in the text and icon, and gives corner cells rounded backgrounds.
 */
package in.garvolin.pigmycollection;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionGridAdapter extends BaseAdapter {

	private final Context context;
	private final String[] actionLabels;
	private final TypedArray actionIcons;

	public ActionGridAdapter(Context context) {
		actionLabels = context.getResources().getStringArray(R.array.actions);
		// Icons are read by the same index as labels, so this array needs at least as many entries
		// as the label array; getResourceId falls back to -1 where an entry holds no resource.
		actionIcons = context.getResources().obtainTypedArray(R.array.action_icons);
		this.context = context;
	}

	@Override
	public int getCount() {
		return null != actionLabels ? actionLabels.length : 0;
	}

	@Override
	public Object getItem(int position) {
		if (null != actionLabels && position >= 0 && position < actionLabels.length) {
			return actionLabels[position];
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup arg2) {

		View grid;
		if (null == view) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			grid = inflater.inflate(R.layout.home_grid_item, null);
		} else {
			grid = view;
		}

		// Corner backgrounds assume two columns: positions 0 and 1 form the top row and the last
		// two the bottom row. With 6 items, 0 gets top-left, 1 top-right, 4 bottom-left and 5
		// bottom-right. The last-item test runs before the i == 1 test, so with 2 items position 1
		// gets bottom-right.
		if (i == 0) {
			grid.setBackgroundResource(R.drawable.background_top_left_radius);
		} else if (i == getCount() - 1) {
			grid.setBackgroundResource(R.drawable.background_bottom_right_radius);
		} else if (i == 1) {
			grid.setBackgroundResource(R.drawable.background_top_right_radius);
		} else if (i == getCount() - 2) {
			grid.setBackgroundResource(R.drawable.background_bottom_left_radius);
		}

		TextView textView = (TextView) grid.findViewById(R.id.grid_item_text);
		textView.setText(actionLabels[i]);

		ImageView imageView = (ImageView) grid.findViewById(R.id.grid_item_icon);
		imageView.setImageResource(actionIcons.getResourceId(i, -1));

		return grid;
	}
}

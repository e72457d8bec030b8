/*
 * ArrayAdapter that inflates each row from the dropdown resource and gives the row at
 * selectedPosition a background color. The caller sets selectedPosition, where -1 means none, and
 * the list must be redrawn for a change to show.
 */
package zendenia.tubemate.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import zendenia.tubemate.v4.R;

import java.util.List;

public class SelectableAdapter<T> extends ArrayAdapter<T>
{
	private int itemLayout;
	private LayoutInflater inflater;
	public int selectedPosition = -1;

	public SelectableAdapter(Context context, int dropdownResourceId, int textViewResourceId, List<T> objects)
	{
		super(context, dropdownResourceId, textViewResourceId, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both constructors use the dropdown resource id as the row layout.
		itemLayout = dropdownResourceId;
	}

	public SelectableAdapter(Context context, int dropdownResourceId, List<T> objects)
	{
		super(context, dropdownResourceId, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemLayout = dropdownResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// a fresh row is always inflated; the recycled view is not reused
		convertView = inflater.inflate(itemLayout, null);
		// The base getView binds the item's text into the freshly inflated row because a non-null
		// view is passed in.
		convertView = super.getView(position, convertView, parent);
		// Only the selected row gets a background set; other rows keep the layout's own.
		if (position == selectedPosition) convertView.setBackgroundResource(R.color.bg_list_item_default);

		return convertView;
	}
}

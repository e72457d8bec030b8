/*
 * Presents a list of titled items in a grid, inflating the given layout for each cell and filling
 * in its label and icon, with item keys serving as row ids.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zendenia.tubemate.v2.model.TitledItem;
import zendenia.tubemate.v4.R;

import java.util.ArrayList;

public class ToolbarGridAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private ArrayList<TitledItem> items;
    private int layoutRes;

    public ToolbarGridAdapter(Context context, ArrayList<TitledItem> items, int layoutRes){
        super();
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        // The row id is the item's key rather than its position.
        return items.get(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        if (convertView == null){
            // Recycled views skip inflation; new views are inflated without a parent, so layout
            // params on the root of layoutRes are not applied.
            view = inflater.inflate(layoutRes, null);
        }
        ((TextView)view.findViewById(R.id.toolbar_grid_text)).setText(items.get(position).label);
        // An iconRes of -1 hides the image; any other value is set as the image resource.
        if (items.get(position).iconRes == -1){
            view.findViewById(R.id.toolbar_grid_image).setVisibility(View.GONE);
        } else {
            ((ImageView)view.findViewById(R.id.toolbar_grid_image)).setImageResource(items.get(position).iconRes);
        }
        return view;
    }
}

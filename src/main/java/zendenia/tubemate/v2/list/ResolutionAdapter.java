/*
 * Fills a resolution list from FormatEntry items, building on the rows that SelectableAdapter
 * produces. It adds each entry's size text and marks where one format group ends and the next
 * begins.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zendenia.tubemate.model.SelectableAdapter;
import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v4.R;

import java.util.List;

public class ResolutionAdapter extends SelectableAdapter<FormatEntry> {
    public ResolutionAdapter(Context context, int selectableViewResourceId, int nonSelectableViewResourceId, List<FormatEntry> objects) {
        super(context, selectableViewResourceId, nonSelectableViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent creates or reuses the row and picks a selectable or non-selectable layout.
        // This method only adds extra content to that row.
        View cv = super.getView(position, convertView, parent);
        TextView sizeHeader = (TextView)cv.findViewById(R.id.resolution_size);
        sizeHeader.setText(getItem(position).sizeText);

        // Show a divider where the group changes.
        if (position > 0 && getItem(position - 1).group != getItem(position).group) {
            View lineView = cv.findViewById(R.id.divider);
            lineView.setVisibility(View.VISIBLE);
            lineView.setBackgroundResource(R.color.colorPrimaryLight);
        }
        return cv;
    }
}

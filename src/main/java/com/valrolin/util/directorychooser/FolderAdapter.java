/*
 * Binds a list of folder-name strings to a RecyclerView, with one inflated row per entry whose
 * label shows the name. Row taps go to the registered listener along with the row's adapter
 * position. The listener must be set before rows are created, because onCreateViewHolder attaches
 * the click handler only when a listener exists. release empties and drops the list and drops the
 * RecyclerView reference.
 */
package com.valrolin.util.directorychooser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

class FolderAdapter extends RecyclerView.Adapter
		implements View.OnClickListener {

	ArrayList<String> items;
	private OnItemClickListener listener;
	private RecyclerView recyclerView;

	public FolderAdapter(RecyclerView recyclerView, ArrayList<String> items) {
		this.items = items;
		this.recyclerView = recyclerView;
	}

	public void release() {
		if (items != null) {
			items.clear();
			items = null;
		}
		recyclerView = null;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Empties the previous list object, which a caller may still hold, before replacing it, then
	 * redraws every row.
	 */
	public void setItems(ArrayList<String> items) {
		this.items.clear();
		this.items = items;
		notifyDataSetChanged();
	}

	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				ResourceIds.LayoutIds.folder_chooser_item, parent, false);

		if (listener != null) {
			view.setOnClickListener(this);
		}
		return new FolderViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
		folderViewHolder.label.setText(items.get(position)
				+ "                                                      ");
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The position comes from the RecyclerView at tap time, so it follows the row's
			// current place; while a layout is pending it can be RecyclerView.NO_POSITION (-1).
			int position = recyclerView.getChildAdapterPosition(v);
			listener.onItemClick(v, position);
		}
	}

	/**
	 * RecyclerView의 ViewHolder
	 */
	public class FolderViewHolder extends RecyclerView.ViewHolder {
		TextView label;

		public FolderViewHolder(View itemView) {
			super(itemView);
			label = (TextView) itemView
					.findViewById(ResourceIds.ViewIds.directory_chooser_item_text);
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View v, int position);
	}
}

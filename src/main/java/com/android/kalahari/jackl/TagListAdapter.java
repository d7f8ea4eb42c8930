package com.android.kalahari.jackl;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.ViewHolder> {

	private List<NotifierObject> tagList;

	/**
	 * Keeps the list it is given, not a copy. Removal edits MainActivity.tagList, which is the
	 * same list when built by TagFragment.
	 */
	TagListAdapter(List<NotifierObject> list) {
		this.tagList = list;
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
		holder.tagText.setText(tagList.get(position).getTagName());
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not the bound one, so it stays right after
				// earlier inserts and removals. A second tap before the next layout finds the row
				// already removed, with no position.
				if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}
				MainActivity.tagList.remove(holder.getAdapterPosition());
				notifyItemRemoved(holder.getAdapterPosition());
				NotifierFragment.saveTagList();
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list shows as empty.
		return tagList == null ? 0 : tagList.size();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_name_item, parent,
				false));
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView tagText;
		private ImageView removeButton;

		ViewHolder(View itemView) {
			super(itemView);
			this.tagText = itemView.findViewById(R.id.tag_name_text);
			this.removeButton = itemView.findViewById(R.id.remove_button);
		}
	}
}

/*
 * Shows each string of a list as a row with a remove button. BlacklistFragment builds it over
 * MainActivity.blList, so the list it shows and the list a tap edits are the same object. A tap
 * removes that entry, updates the row, saves the list and marks TagActivity for a refresh.
 */
package com.android.kalahari.jackl;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> {

    /**
     * Held by reference, so entries added elsewhere appear once the adapter is notified.
     */
    private List<String> tagList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tagText;
        private ImageView removeButton;

        ViewHolder(View view) {
            super(view);
            tagText = view.findViewById(R.id.tag_name_text);
            removeButton = view.findViewById(R.id.remove_button);
        }
    }

    BlacklistAdapter(List<String> srcList) {
        this.tagList = srcList;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_name_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int pos) {
        holder.tagText.setText(tagList.get(pos));
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time rather than using pos, because earlier removals
                // shift rows after this one was bound. A second tap before the next layout finds
                // the row already removed, with no position.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // Removing from the list does not move the holder's position until the adapter is
                // notified, so this read and the next one give the same index.
                MainActivity.blList.remove(holder.getAdapterPosition());
                notifyItemRemoved(holder.getAdapterPosition());
                // Saved on every removal, so the stored list matches the rows.
                NotifierFragment.saveTagList();
                TagActivity.refresh = true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty screen instead of an exception.
        if (tagList != null) {
            return tagList.size();
        } else {
            return 0;
        }
    }
}

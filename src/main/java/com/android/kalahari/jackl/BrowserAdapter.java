/*
 * Fills a grid from a list of BrowserObject entries. A non-null entry becomes a tile with a
 * thumbnail and a rating, and a null entry becomes a full-width loading row. Tiles load their
 * image with Glide over a placeholder, and a .swf entry gets a fixed Flash icon instead of its
 * preview. Tapping a tile opens FullscreenImageActivity with a derived image address and the post
 * link.
 */
package com.android.kalahari.jackl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class BrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BrowserObject> browserList;
    /**
     * The view-type values 0 and 1 are also used by literal in BrowserFragment's span lookup, so
     * the two must stay in step.
     */
    private final int ITEM_VIEW_TYPE_BASIC = 0;
    private final int ITEM_VIEW_TYPE_FOOTER = 1;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView imageText;

        ViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            imageText = v.findViewById(R.id.imageText);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    BrowserAdapter(List<BrowserObject> objects) {
        this.browserList = objects;
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Any type other than the basic one gets the progress row.
        if (type == ITEM_VIEW_TYPE_BASIC) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_item, parent, false);
            return new BrowserAdapter.ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar, parent, false);
            return new BrowserAdapter.ProgressViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int pos) {
        if (viewHolder instanceof BrowserAdapter.ViewHolder) {
            BrowserAdapter.ViewHolder holder = (BrowserAdapter.ViewHolder) viewHolder;
            ImageView image = holder.thumbnail;

            String previewAddress = browserList.get(pos).getImageAddress();
            String linkAddress = browserList.get(pos).getImageLink();

            // Everything from the last dot on, so an address ending "x.swf" gives ".swf".
            String extension = previewAddress.substring(previewAddress.lastIndexOf('.'));

            // Glide cannot draw a Flash file, so a bundled icon stands in while the click still
            // opens the file's address.
            if (extension.equals(".swf")) {
                // Load errors are printed and the tile keeps whatever it showed before.
                try {
                    GlideApp.with(image.getContext())
                            .load(R.drawable.flash_icon)
                            .centerCrop()
                            .thumbnail(GlideApp.with(image.getContext())
                                    .load(R.drawable.jackl_placeholder)
                                    .centerCrop())
                            .into(image);

                    // The rating text comes from the entry, which BrowserFragment fills through
                    // Util.formatRating.
                    holder.imageText.setText(browserList.get(pos).getRating());

                    setImageLinks(image, previewAddress, linkAddress);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    GlideApp.with(image.getContext())
                            .load(previewAddress)
                            .centerCrop()
                            .thumbnail(GlideApp.with(image.getContext())
                                    .load(R.drawable.jackl_placeholder)
                                    .centerCrop())
                            .into(image);

                    holder.imageText.setText(browserList.get(pos).getRating());

                    setImageLinks(image, previewAddress, linkAddress);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            ((BrowserAdapter.ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return browserList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot marks the loading footer, which BrowserFragment appends before each page
        // request.
        return browserList.get(position) != null ? ITEM_VIEW_TYPE_BASIC : ITEM_VIEW_TYPE_FOOTER;
    }

    private static void setImageLinks(final ImageView image, String previewAddress, final String linkAddress) {
        // Every occurrence of "preview" in the address becomes "sample", and that address is what
        // the full-screen view gets.
        final String address = previewAddress.replace("preview", "sample");

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FullscreenImageActivity.class);
                // The keys "URL" and "LINK" must match the names FullscreenImageActivity reads.
                intent.putExtra("URL", address).putExtra("LINK", linkAddress);
                v.getContext().startActivity(intent);
            }
        });
    }
}

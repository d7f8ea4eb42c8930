/*
 * Asks for the next page when the user scrolls within 12 items of the end. A load is allowed only
 * once the item count has grown since the last one, and only when the total is exactly 75 more
 * than at the last request.
 */
package com.android.kalahari.jackl;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Item count seen when the last load finished; a larger count means new items arrived.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    private int previousLastItem = 0;
    private int current_page = 1;
    private GridLayoutManager layoutManager;

    EndlessRecyclerOnScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Loading stays set until the item count rises past the last total, so one page's arrival
        // unlocks at most one new request.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // With 100 items and 12 on screen, the test passes once the first visible position is at
        // least 76.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 12)) {
            current_page++;
            // Starting from 0, a request fires at a total of 75, then at 150, and so on. Any other
            // total leaves previousLastItem unchanged.
            if(previousLastItem+75 == totalItemCount){
                previousLastItem = totalItemCount;
                onLoadMore(current_page);
            }
            loading = true;
        }
    }

    public abstract void onLoadMore(int current_page);
}

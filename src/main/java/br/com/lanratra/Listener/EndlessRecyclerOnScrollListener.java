/*
 * Drives paging from scroll events. Each onScrolled compares the current item count with the count
 * seen when the last page was asked for. Once the list has grown and the user is within
 * visibleThreshold items of the end, it calls onLoadMore with the next page number.
 */
package br.com.lanratra.Listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page (2, 3, ...) once each, when the list scrolls near its end. A page is
 * asked for again only after the previous one has grown the list.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many items may still be below the last visible one when the next page is asked for.
     */
    private int visibleThreshold = 5;
    /**
     * Item count when the last page was asked for; growth beyond it marks that request as
     * answered.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so the first page, which the caller loads, is waited for before any other page
     * is asked for.
     */
    private boolean loading = true;
    private int current_page = 1;

    private LinearLayoutManager layoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example: with 20 items, 6 visible and the first visible at position 10, 20 - 6 = 14 and
        // 10 + 5 = 15; since 14 <= 15, page 2 is asked for.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            current_page++;
            onLoadMore(current_page);
            loading = true;
        }
    }

    public abstract void onLoadMore(int current_page);
}

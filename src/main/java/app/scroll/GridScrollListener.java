/*
 * Triggers paging for a RecyclerView laid out as a grid. When the user starts a drag while the
 * last item is visible, it sets loadingMore and calls the subclass's loadMore once. The flag
 * blocks further calls until a caller clears it with setLoadingMore(false).
 */
package app.scroll;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GridScrollListener extends RecyclerView.OnScrollListener {

    private boolean isScrolling = false;
    private int lastVisibleItem, firstVisibleItem;
    private RecyclerView.LayoutManager layoutManager;
    private boolean scrolled=false;
    private boolean loadingMore=false;

    public GridScrollListener() {
    }

    public boolean isLoadingMore(){
        return loadingMore;
    }

    public boolean isScrolled() {
        return scrolled;
    }
    public void setLoadingMore(boolean loaded){
        loadingMore=loaded;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            isScrolling = true;
            scrolled=true;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager){
                layoutManager = recyclerView.getLayoutManager();
                // firstVisibleItem holds the total item count here, not a position, so the check
                // below compares the count with the last visible position.
                firstVisibleItem = layoutManager.getItemCount();
                lastVisibleItem =  ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                // load more once the last item has come into view
                if (!loadingMore && firstVisibleItem != lastVisibleItem && lastVisibleItem == firstVisibleItem - 1) {
                    // Example: with 20 items, a last visible position of 19 calls loadMore(20,
                    // 19), while position 18 does not.
                    setLoadingMore(true);
                    loadMore(firstVisibleItem,lastVisibleItem);
                }
            }
        } else {
            isScrolling = false;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    public abstract void loadMore(int firstItemIndex, int lastItemIndex);
}

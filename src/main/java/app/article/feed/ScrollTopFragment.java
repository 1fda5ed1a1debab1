/*
 * Base for list fragments that share one scroll-to-top button, found in the activity by
 * R.id.post_top. initScrollTop connects the button's click to scrollToTop and sets its first
 * visibility from the last recorded offset. It also installs a scroll listener on listView that
 * shows the button once the list is past its first row and hides it again at the top. Subclasses
 * must assign listView first, or only the click handler is installed.
 */
package app.article.feed;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.netease.nim.uikit.common.fragment.TFragment;
import com.zhengyi.library.PulmListView;
import com.caltato.cozyou.R;

public abstract class ScrollTopFragment extends TFragment {
    public PulmListView listView;
    private boolean userScrolling = false;
    /**
     * Index of the first visible row from the last onScroll, kept across rebinds so the button's
     * visibility can be restored when the page is selected again.
     */
    private int scrollOffset = 0;

    private void setupScrollListener() {
        final ImageView topButton = getActivity().findViewById(R.id.post_top);
        if (topButton == null)return ;
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        if (listView == null) return;
        // For example, an offset of 5 shows the button, while an offset of 0 on a list not stacked
        // from the bottom hides it.
        if (scrollOffset > 0)topButton.setVisibility(View.VISIBLE);
        else if (!listView.isStackFromBottom())topButton.setVisibility(View.GONE);
        else topButton.setVisibility(View.VISIBLE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        userScrolling = false;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        userScrolling = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        userScrolling = false;
                        // At idle, reaching the last row shows the button, but being on the first
                        // row then hides it and zeroes the offset. A list that fits entirely on
                        // screen therefore ends with the button hidden.
                        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                            topButton.setVisibility(View.VISIBLE);
                        }
                        if (listView.getFirstVisiblePosition() == 0) {
                            topButton.setVisibility(View.GONE);
                            scrollOffset = 0;
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > 0) {
                    topButton.setVisibility(View.VISIBLE);
                }
                scrollOffset = firstVisibleItem;
            }
        });
    }

    public void scrollToTop() {
        if (listView == null) return;
        // Stack-from-bottom is set to true and then back to false before the button is hidden and
        // the offset is reset, so the state matches a list shown from its first row.
        if (!listView.isStackFromBottom()){
            listView.setStackFromBottom(true);       // 设置从底部开始显示列表数据
        }
        listView.setStackFromBottom(false);      // 设置从顶部开始显示列表数据
        ImageView topButton = getActivity().findViewById(R.id.post_top);
        topButton.setVisibility(View.GONE);
        scrollOffset = 0;
    }

    public void initScrollTop() {
        setupScrollListener();
    }
}

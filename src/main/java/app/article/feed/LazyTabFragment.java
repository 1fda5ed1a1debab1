/*
 * Base for tab pages that first inflate a light container and load their real layout only when the
 * tab becomes current. One of the setters picks the layout resource from a tab enum, so it must be
 * called before the tab is first current. onCurrent then replaces the container's children with
 * that layout and calls the subclass's onInit exactly once.
 */
package app.article.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.nim.uikit.common.fragment.TabFragment;
import com.caltato.cozyou.R;

import app.interact.model.InteractTab;
import app.post.tab.PostTab;
import app.ui.pager.BasePagerAdapter;
import topic.tab.TopicTab;

public abstract class LazyTabFragment extends TabFragment {

    private PostTab tabType;
    private int layoutRes;
    private BasePagerAdapter state;
    private boolean initialized = false;

    /**
     * Returns false while the fragment has no view yet; onCurrent then leaves initialized false
     * and tries again on its next call.
     */
    private boolean loadRealLayout() {
        ViewGroup viewGroup = (ViewGroup) getView();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
            View.inflate(viewGroup.getContext(), layoutRes, viewGroup);
        }

        return viewGroup != null;
    }

    public abstract void onInit();

    public void setTabType(PostTab tabType) {
        this.tabType = tabType;
        this.layoutRes = tabType.layoutRes;
    }

    public void setTab(TopicTab tab) {
        this.layoutRes = tab.layoutRes;
    }

    public void setTab(InteractTab tab) {
        this.layoutRes = tab.layoutRes;
    }

    public void setState(BasePagerAdapter state) {
        this.state = state;
    }

    public boolean inited() {
        return initialized;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_tab_fragment_container, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCurrent() {
        super.onCurrent();

        // initialized turns true only after the layout is in place, so onInit runs at most once
        // and always with the real views already present.
        if (!initialized) {
            if (loadRealLayout()) {
                initialized = true;
                onInit();
            }
        }
    }
}

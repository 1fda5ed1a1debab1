/*
 * Fades pages by their distance from the center: offset 0.25 gives alpha 0.75, and a page a full
 * width away is invisible.
 */
package app.kit.ui.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 页面切换时淡入淡出
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}

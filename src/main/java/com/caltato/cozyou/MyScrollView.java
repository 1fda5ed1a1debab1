/*
 * A ScrollView that replaces its parent's height limit with a cap of the screen height less eleven
 * 13sp steps and 63dp.
 */
package com.caltato.cozyou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.feed.DisplayUtils;

public class MyScrollView extends ScrollView {
    private Context context;

    public MyScrollView(Context context) {
        this(context, null);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The context must be an Activity to reach its window manager; otherwise the cast fails,
        // the error is printed and the parent's spec is used unchanged.
        try{
            WindowManager wm = ((Activity)context).getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            Paint paint = new Paint();
            paint.setTextSize(20);
            Rect rect = new Rect();
            paint.getTextBounds("豆", 0, 1, rect);
            int height = rect.height();
            int t1 = 13;
            int t2 = 63;
            // AT_MOST lets content shorter than the cap stay short. Example: on a 1920 px screen
            // where 13sp converts to 39 px and 63dp to 189 px, the cap is 1920 − 429 − 189 = 1302
            // px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dm.heightPixels-DisplayUtils.sp2px(context, t1)*11-DisplayUtils.dip2px(context, t2), MeasureSpec.AT_MOST);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

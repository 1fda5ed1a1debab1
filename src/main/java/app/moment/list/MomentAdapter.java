/*
 * Fills a list view with rows for ArticleItem entries. Each row shows a web page loaded from the
 * item's mp3Url, a text line, one label and a time. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, and ViewHolder.bind then fills every child view from the item
 * at that position. When a finger lifts off the web view, VideoDetailActivity opens with the whole
 * item passed as the "video" extra. The item list is held by the ListAdapter base class, and
 * count, item and id all read from that shared list.
 */
package app.moment.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.R;
import com.caltato.cozyou.VideoDetailActivity;

import app.config.ListAdapter;
import app.common.JsonUtils;
import app.net.ArticleFeed2.ArticleItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentAdapter extends ListAdapter<ArticleItem> {
    private LayoutInflater inflater;
    private Context context;

    public MomentAdapter(Context context, List<ArticleItem> items) {
        super(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        View rowView = convertView;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // four child views are looked up once. The holder is stored as the tag so later reuse of
        // this row skips findViewById.
        if (rowView == null) {
            vh = new ViewHolder();
            rowView = inflater.inflate(R.layout.video_lv_item_layout, parent, false);
            vh.webView = rowView.findViewById(R.id.moment_web);
            vh.contentView = rowView.findViewById(R.id.moment_content);
            vh.labelsView = rowView.findViewById(R.id.moment_labels);
            vh.timeView = rowView.findViewById(R.id.moment_time);
            rowView.setTag(vh);
        } else {
            vh = (ViewHolder) rowView.getTag();
        }

        // Binding runs for both fresh and recycled rows, so every view state set in bind must be
        // set on each branch, or a recycled row would keep the previous item's text or visibility.
        vh.bind(items.get(position));
        return rowView;
    }

    public class ViewHolder {
        public WebView webView;
        public TextView contentView;
        public LabelsView labelsView;
        public TextView timeView;

        private ViewHolder() {}

        /**
         * Settings and listeners are reapplied on every call because the same WebView is reused
         * across items, and each bind starts a new page load.
         */
        public void bind(ArticleItem item) {
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true); // 启用本地存储
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBlockNetworkImage(false);

            // Returning true after loading the URL in the same view keeps link navigation inside
            // this row's WebView instead of handing it to another app.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            // 屏蔽长按事件
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            webView.loadUrl(item.mp3Url);
            webView.setClickable(false);
            webView.setLongClickable(false);

            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            // This listener decides which touches the WebView sees: a finger lift opens the detail
            // screen and a cancel is swallowed, both returning true, while down and move return
            // false so the WebView still handles them.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Intent intent = new Intent(context, VideoDetailActivity.class);

                            intent.putExtra("video", item);
                            context.startActivity(intent);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // 文本
            if (item.duration > -1 && item.duration <= 4) {
                // Reached when duration is 0 through 4. An empty content hides the view with GONE,
                // so it takes no space in the row.
                if (item.content.length() > 0) {
                    this.contentView.setText(item.content);
                    this.contentView.setVisibility(View.VISIBLE);
                } else {
                    this.contentView.setVisibility(View.GONE);
                }
            } else {
                // Any other duration, such as -1 or 5, shows tagNum instead, with the same
                // hide-on-empty rule.
                if (item.tagNum.length() > 0) {
                    this.contentView.setText(item.tagNum);
                    this.contentView.setVisibility(View.VISIBLE);
                } else {
                    this.contentView.setVisibility(View.GONE);
                }
            }
            // 标签
            if (item.title.length() > 0) {
                // Only the title becomes a label, so the LabelsView shows exactly one label
                // whenever it is visible.
                this.labelsView.setLabels(new ArrayList<String>() {{
                    add(item.title);
                }});
                this.labelsView.setVisibility(View.VISIBLE);
            } else {
                this.labelsView.setVisibility(View.GONE);
            }
            // 时间
            String timeText = "";
            try {
                // The literal "now" is formatted from the current clock, and any other value is
                // parsed as JSON with its "date" field read. Any exception here, including one
                // from a null time, leaves timeText empty.
                if (item.time.equals("now")) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    timeText = fmt.format(new Date());
                } else {
                    timeText = JsonUtils.parseJsonObject(item.time).getString("date");
                }
            } catch (Exception e) {
            }
            // At most the first 16 characters are kept, so a yyyy-MM-dd HH:mm:ss value shows as
            // yyyy-MM-dd HH:mm and shorter text passes through unchanged.
            this.timeView.setText(timeText.length() < 16 ? timeText : timeText.substring(0, 16));
        }
    }
}

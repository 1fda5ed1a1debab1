/*
 * Shows a list of article moments, one row per article. getView inflates a row layout once, caches
 * its child views in a MomentViewHolder stored as the view's tag, and on every call rebinds that
 * holder to the article at the position. Rows are recycled, so bind sets the visibility of each
 * optional view on both branches. That way nothing shown for an earlier article carries over to
 * the next one. The count and item lookups read the inherited items list directly.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.common.AppUtils;
import app.common.JsonUtils;
import app.config.ListAdapter;
import app.net.ArticleFeed;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MomentAdapter2 extends ListAdapter<ArticleFeed.Article> {

    private Context context;
    private LayoutInflater inflater;

    public MomentAdapter2(Context ctx, List<ArticleFeed.Article> newsList) {
        super(newsList);
        inflater = LayoutInflater.from(ctx);
        context = ctx;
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
        // Row ids are simply positions, so an id follows the slot and not the article when the
        // list changes.
        return position;
    }

    /**
     * Holds a row's child views, looked up once in getView, so binding does no view searches.
     */
    public class MomentViewHolder {
        public ImageView image;
        public TextView content;
        public LabelsView labels;
        public TextView time;
        public ImageView moreIcon;
        public RelativeLayout moreArea;
        public ImageView topIcon;

        public void bind(final ArticleFeed.Article article, final int position) {
            // Reset to visible first, because a recycled row may have had its image hidden by an
            // earlier article without pictures.
            image.setVisibility(View.VISIBLE);
            if (article.imgNum > 0) {
                // Only the first picture is loaded, even when imgNum is above 1.
                Glide.with(context).load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            // Both callbacks return false, so the listener consumes nothing and
                            // Glide handles failure and success as it would without it.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            // Publish types 0 through 4 show the full content text, and any other type, negative
            // ones included, falls back to the summary. In either case an empty string hides the
            // view.
            if (article.publishType > -1 && article.publishType <= 4) {
                if (article.content.length() > 0) {
                    content.setText(article.content);
                    content.setVisibility(View.VISIBLE);
                } else
                    content.setVisibility(View.GONE);
            } else if (article.summary.length() > 0) {
                content.setText(article.summary);
                content.setVisibility(View.VISIBLE);
            } else {
                content.setVisibility(View.GONE);
            }
            if (article.tagNum > 0) {
                labels.setLabels(article.tagList);
                labels.setVisibility(View.VISIBLE);
            } else {
                labels.setVisibility(View.GONE);
            }
            // Stays empty if anything below throws, so the time view is then blanked rather than
            // keeping a recycled row's time.
            String dateStr = "";
            try {
                // The literal "now" becomes the current local time. Any other value is parsed as
                // JSON whose "date" field holds the time string, and a parse error or a missing
                // key is swallowed.
                if (article.time.equals("now")) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateStr = df.format(new Date());
                } else {
                    JSONObject timeJson = JsonUtils.parseJsonObject(article.time);
                    dateStr = timeJson.getString("date");
                }
            } catch (Exception e) {
            }
            // Keeps the first 16 characters, which for the "yyyy-MM-dd HH:mm:ss" pattern above is
            // the date with hours and minutes, dropping ":ss". Shorter strings are shown whole.
            time.setText(dateStr.length() >= 16 ? dateStr.substring(0, 16) : dateStr);
            // The more icon and its tap area are hidden on every row of this adapter.
            moreIcon.setVisibility(View.GONE);
            moreArea.setVisibility(View.GONE);
            // Only isTop equal to 1 shows the top icon, and any other value hides it.
            if (article.isTop == 1) {
                topIcon.setVisibility(View.VISIBLE);
            } else {
                topIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MomentViewHolder holder;
        // First use of a row: the layout is inflated without attaching to the parent, its children
        // are looked up once, and the holder is kept as the tag for reuse.
        if (convertView == null) {
            holder = new MomentViewHolder();
            convertView = inflater.inflate(R.layout.my_moments_lv_item_layout, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.moment_image);
            holder.content = (TextView) convertView.findViewById(R.id.moment_content);
            holder.labels = (LabelsView) convertView.findViewById(R.id.moment_labels);
            holder.time = (TextView) convertView.findViewById(R.id.moment_time);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
            holder.moreArea = (RelativeLayout) convertView.findViewById(R.id.more_area);
            holder.topIcon = (ImageView)convertView.findViewById(R.id.top_icon);
            convertView.setTag(holder);
        } else {
            // Recycled row: its tag is the holder set in the branch above when the row was first
            // built.
            holder = (MomentViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position), position);

        return convertView;
    }
}

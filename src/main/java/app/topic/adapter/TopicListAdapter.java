/*
 * Feeds a ListView with topic rows. getView inflates the row layout only when no recycled view is
 * offered, caches the row's two text views in a ViewHolder stored as the view's tag, and binds the
 * title and counts for the item at that position.
 */
package app.topic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltato.cozyou.R;

import app.config.ListAdapter;
import app.net.TopicList;

import java.util.List;

public class TopicListAdapter extends ListAdapter<TopicList.Topic> {

    private Context context;
    private LayoutInflater inflater;

    public class ViewHolder{
        public TextView title;
        public TextView info;

        private ViewHolder(){
        }

        public void bindItem(TopicList.Topic content){
            title.setText(content.title);
            // The info line joins the article count and the browse count with their labels; for
            // example 5 and 120 give "5篇内容  120次浏览".
            info.setText(String.valueOf(content.articleNum)+"篇内容  "+String.valueOf(content.browseNum)+"次浏览");
        }
    }

    public TopicListAdapter(Context context,List< TopicList.Topic> listData){
        super(listData);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getHeaderCount() {
        // Counts one header whenever there is at least one item, and none when the list is empty.
        return getCount() == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        TopicListAdapter.ViewHolder holder = null;
        // A recycled view is expected to carry the holder in its tag, so setTag must stay in the
        // inflate branch or the else branch would get no holder.
        if(convertView == null) {
            holder = new TopicListAdapter.ViewHolder();
            view = this.inflater.inflate(R.layout.topic_item_layout, parent, false);
            holder.info = (TextView)view.findViewById(R.id.topic_info);
            holder.title = (TextView)view.findViewById(R.id.topic_title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TopicListAdapter.ViewHolder)convertView.getTag();
        }

        holder.bindItem(this.items.get(position));

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Any position above 0 is enabled. Position 0 is enabled only when the list is non-empty
        // and the superclass also enables it.
        return position > 0 || this.getHeaderCount() > 0 && super.isEnabled(position);
    }
}

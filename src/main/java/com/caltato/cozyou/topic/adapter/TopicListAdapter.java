/*
 * Fills a list view with topic rows, each showing the topic's title plus a line with its article
 * count and browse count. getView inflates the row layout only when no recycled view is passed in,
 * keeps the two looked-up text views in a holder stored as the view's tag, and reuses that holder
 * on later calls. Rows read straight from the items list held by the base adapter.
 */
package com.caltato.cozyou.topic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhengyi.library.ItemListAdapter;
import com.caltato.cozyou.R;
import com.caltato.cozyou.model.TopicList;

import java.util.List;

public class TopicListAdapter  extends ItemListAdapter<TopicList.Topic> {
	
  private LayoutInflater inflater;
  private Context context;
  
  public TopicListAdapter(Context context, List<TopicList.Topic> list) {
    super(list);
    inflater = LayoutInflater.from(context);
    this.context= context;
  }
  
  public int getHeadersCount() {
    // A nonempty list counts as one header; an empty list counts none.
    return getCount() == 0 ? 0 : 1;
  }

  @Override public boolean isEnabled(int position) {
    // Since && binds before ||, any position above 0 is enabled, while position 0 is enabled only
    // when the list is nonempty and the base adapter enables it.
    return position > 0 || getHeadersCount() > 0 && super.isEnabled(position);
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
    // Ids are just positions, so an item's id changes when it moves.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder;  
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.topic_item_layout, parent, false);
      holder.infoView = (TextView) convertView.findViewById(R.id.topic_info);
      holder.titleView = (TextView) convertView.findViewById(R.id.topic_title);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Binding runs on every call, because a recycled view still shows the text of the row it last
    // held.
    holder.bind(items.get(position));
    return convertView;
  }
  private class ViewHolder {
	  
	TextView titleView;
    TextView infoView;
    
    public void bind(TopicList.Topic topic) {
    	titleView.setText(topic.title);
    	// Article count and browse count are each followed by a unit label, with two spaces
    	// between the parts.
    	infoView.setText(String.valueOf(topic.articleNum)+"篇内容  "+String.valueOf(topic.browseNum)+"次浏览");
    }
  }

}

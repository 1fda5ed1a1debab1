/*
 * Backs a RecyclerView of avatars for one gender, where only the size of the item list matters and
 * AppUtils.setAvatar picks each row's image by position. setSelectedPosition moves a single
 * highlight, and clicks go to an optional listener with the current adapter position.
 */
package app.main.core.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.R;

import java.util.List;

import app.common.AppUtils;

/**
 * 头像选择列表：第 position 个条目显示该性别的第 position 个内置头像，选中的条目加底色。
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private final List<String> items;
    private final Activity activity;
    private final String gender;
    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private OnItemClickListener onItemClickListener;

    public AvatarAdapter(List<String> items, Activity activity, String gender) {
        this.items = items;
        this.activity = activity;
        this.gender = gender;
    }

    public void setSelectedPosition(int position) {
        // Both the old and the new row are redrawn so the highlight moves instead of doubling; no
        // old row is refreshed when the previous value was -1.
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_avatar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The string in items at this position is not read; the avatar follows position and
        // gender.
        AppUtils.setAvatar(position, holder.image, gender);
        // Every bind sets the background one way or the other, so a recycled view does not keep an
        // old highlight.
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.parseColor("#FAB148") : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at click time, so it stays correct after items move;
                    // the listener is also read then, so one set after binding still works.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.avatar_image);
        }
    }
}

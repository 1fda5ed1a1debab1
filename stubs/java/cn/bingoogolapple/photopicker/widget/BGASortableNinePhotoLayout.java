// Stand-in for BGAPhotoPicker's BGASortableNinePhotoLayout: only what this app calls; not the vendor's code.
// A row of photo thumbnails (file paths) plus an "add" cell while fewer than maxItemCount are held. A tap on
// a photo or on "add" and a long press on a photo (delete) go to the Delegate.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BGASortableNinePhotoLayout extends LinearLayout {

    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout layout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);

        /**
         * Nothing in this stub ever calls this, because photos cannot be dragged to reorder; in
         * the library a long press drags a photo to a new position.
         */
        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout layout, int fromPosition, int toPosition, ArrayList<String> models);
    }

    private ArrayList<String> data = new ArrayList<>();
    private int maxItemCount = 9;
    private Delegate delegate;

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        refresh();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setData(ArrayList<String> photos) {
        data = photos == null ? new ArrayList<String>() : photos;
        refresh();
    }

    public ArrayList<String> getData() {
        return data;
    }

    public int getItemCount() {
        return data.size();
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    public void setMaxItemCount(int count) {
        maxItemCount = count;
        refresh();
    }

    public void removeItem(int position) {
        data.remove(position);
        refresh();
    }

    private static android.graphics.Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void refresh() {
        removeAllViews();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImageBitmap(thumbnail(data.get(i), size));
            photo.setOnClickListener(v -> {
                if (delegate != null) delegate.onClickNinePhotoItem(this, v, position, data.get(position), data);
            });
            // A long press here reports a delete; the library instead reports a delete from a
            // small delete icon on each photo.
            photo.setOnLongClickListener(v -> {
                if (delegate != null) delegate.onClickDeleteNinePhotoItem(this, v, position, data.get(position), data);
                return delegate != null;
            });
            addView(photo, new LayoutParams(size, size));
        }
        if (data.size() < maxItemCount) {
            TextView add = new TextView(getContext());
            add.setText("+");
            add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            add.setTextColor(Color.GRAY);
            add.setGravity(Gravity.CENTER);
            add.setOnClickListener(v -> {
                if (delegate != null) delegate.onClickAddNinePhotoItem(this, v, data.size(), data);
            });
            addView(add, new LayoutParams(size, size));
        }
    }
}

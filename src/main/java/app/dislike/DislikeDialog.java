/*
 * Shows a list of reasons in a dialog. Each row shows a FilterWord's name, and tapping a row
 * passes the matching FilterWord to the callback and then closes the dialog. The callback is read
 * only at tap time, so it can be set after construction.
 */
package app.dislike;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.FilterWord;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告"不感兴趣"弹窗：列出广告给出的原因，选中后回调并关闭
 */
public class DislikeDialog extends Dialog {

    public interface DislikeCallback {
        void onSelected(FilterWord word);
    }

    private final List<FilterWord> words;
    private DislikeCallback callback;

    public DislikeDialog(Context context, List<FilterWord> words) {
        super(context);
        // The list is kept by reference, and row positions index into it, so it must not change
        // while the dialog is showing.
        this.words = words;
        List<String> names = new ArrayList<>();
        for (FilterWord word : words) {
            names.add(word.getName());
        }
        ListView listView = new ListView(context);
        // Rows follow list order, so position i maps to words.get(i).
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onSelected(DislikeDialog.this.words.get(position));
                }
                // The dialog closes whether or not a callback is set.
                dismiss();
            }
        });
        setContentView(listView);
    }

    public void setCallback(DislikeCallback callback) {
        this.callback = callback;
    }
}

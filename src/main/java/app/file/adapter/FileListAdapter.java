/*
 * Passes the context, data list and delegate unchanged to TAdapter, which does the list handling.
 * FileEntry pairs a file name with a url.
 */
package app.file.adapter;

import android.content.Context;

import com.netease.nim.uikit.common.adapter.TAdapter;
import com.netease.nim.uikit.common.adapter.TAdapterDelegate;

import java.util.List;

public class FileListAdapter extends TAdapter {

    public FileListAdapter(Context context, List<?> data, TAdapterDelegate delegate) {
        super(context, data, delegate);
    }

    /**
     * Fields are set once in the constructor and have no setters, so an entry never changes after
     * creation.
     */
    public static class FileEntry {

        private String name;

        private String url;

        public FileEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Maps a file name to a drawable by its extension, with one table for session icons and one for
 * detail icons. Both tables are filled once in static blocks when the class is first used, and are
 * only read after that. Each getter lowercases the extension before the lookup and falls back to
 * an "unknow" drawable when no key matches.
 */
package app.file.icon;

import com.netease.nim.uikit.common.util.file.FileUtil;
import com.caltato.cozyou.R;

import java.util.HashMap;
import java.util.Map;

public class FileIcons {

    /**
     * Keyed by lowercase extension without a dot. Several keys share one drawable: xls/xlsx,
     * htm/html, zip/7z and jpg/jpeg.
     */
    private static final Map<String, Integer> sessionIcons = new HashMap<>();
    /**
     * Holds the same keys as sessionIcons, mapped to the detail drawables. It is assigned in the
     * second static block, which runs after the first in textual order.
     */
    private static final Map<String, Integer> detailIcons;

    static {
        sessionIcons.put("xls", R.drawable.file_ic_session_excel);
        sessionIcons.put("ppt", R.drawable.file_ic_session_ppt);
        sessionIcons.put("doc", R.drawable.file_ic_session_word);

        sessionIcons.put("xlsx", R.drawable.file_ic_session_excel);
        sessionIcons.put("pptx", R.drawable.file_ic_session_ppt);
        sessionIcons.put("docx", R.drawable.file_ic_session_word);

        sessionIcons.put("pdf", R.drawable.file_ic_session_pdf);
        sessionIcons.put("html", R.drawable.file_ic_session_html);
        sessionIcons.put("htm", R.drawable.file_ic_session_html);
        sessionIcons.put("txt", R.drawable.file_ic_session_txt);
        sessionIcons.put("rar", R.drawable.file_ic_session_rar);
        sessionIcons.put("zip", R.drawable.file_ic_session_zip);
        sessionIcons.put("7z", R.drawable.file_ic_session_zip);
        sessionIcons.put("mp4", R.drawable.file_ic_session_mp4);
        sessionIcons.put("mp3", R.drawable.file_ic_session_mp3);
        sessionIcons.put("png", R.drawable.file_ic_session_png);
        sessionIcons.put("gif", R.drawable.file_ic_session_gif);
        sessionIcons.put("jpg", R.drawable.file_ic_session_jpg);
        sessionIcons.put("jpeg", R.drawable.file_ic_session_jpg);
    }

    static {
        detailIcons = new HashMap<>();
        detailIcons.put("xls", R.drawable.file_ic_detail_excel);
        detailIcons.put("ppt", R.drawable.file_ic_detail_ppt);
        detailIcons.put("doc", R.drawable.file_ic_detail_word);

        detailIcons.put("xlsx", R.drawable.file_ic_detail_excel);
        detailIcons.put("pptx", R.drawable.file_ic_detail_ppt);
        detailIcons.put("docx", R.drawable.file_ic_detail_word);

        detailIcons.put("pdf", R.drawable.file_ic_detail_pdf);
        detailIcons.put("html", R.drawable.file_ic_detail_html);
        detailIcons.put("htm", R.drawable.file_ic_detail_html);
        detailIcons.put("txt", R.drawable.file_ic_detail_txt);
        detailIcons.put("rar", R.drawable.file_ic_detail_rar);
        detailIcons.put("zip", R.drawable.file_ic_detail_zip);
        detailIcons.put("7z", R.drawable.file_ic_detail_zip);
        detailIcons.put("mp4", R.drawable.file_ic_detail_mp4);
        detailIcons.put("mp3", R.drawable.file_ic_detail_mp3);
        detailIcons.put("png", R.drawable.file_ic_detail_png);
        detailIcons.put("gif", R.drawable.file_ic_detail_gif);
        detailIcons.put("jpg", R.drawable.file_ic_detail_jpg);
        detailIcons.put("jpeg", R.drawable.file_ic_detail_jpg);
    }

    public static int getDetailIcon(String filename) {
        // Lowercasing makes "Report.DOCX" and "report.docx" hit the same key, provided the
        // extension comes back in the same dotless form as the keys.
        filename = FileUtil.getExtensionName(filename).toLowerCase();
        Integer icon = detailIcons.get(filename);
        // An extension with no entry, e.g. "csv", gets the generic detail drawable, so the
        // returned Integer is never null when it is unboxed.
        if (icon == null) {
            icon = R.drawable.file_ic_detail_unknow;
        }

        return icon;
    }

    public static int getSessionIcon(String filename) {
        // Same steps as getDetailIcon, run against the session table. "pptx" gives the ppt session
        // drawable and "csv" gives the unknown one.
        filename = FileUtil.getExtensionName(filename).toLowerCase();
        Integer icon = sessionIcons.get(filename);
        if (icon == null) {
            icon = R.drawable.file_ic_session_unknow;
        }

        return icon;
    }
}

/*
 * Static Android helpers for image loading options, input handling, validation, saving bitmaps,
 * avatars and dialogs. The dialog helpers check isActivityAlive first, so nothing is shown on a
 * finishing or destroyed activity. isFastClick keeps its last accepted time in a static field, so
 * one debounce window is shared by every caller.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.caltato.cozyou.R;
import com.caltato.cozyou.RegisterActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AppUtils {
  /**
   * Minimum gap in milliseconds that isFastClick requires between two accepted clicks.
   */
  private static final int CLICK_INTERVAL_MS = 1 * 1000;
  /**
   * Time of the last accepted click; it starts at 0, so the first call sees a huge gap and is
   * accepted.
   */
  private static long lastClickTime;

  /**
   * Fits the image inside the view and caches it in memory and on disk, with a placeholder while
   * loading and an error image on failure.
   */
  public static RequestOptions defaultOptions =
      new RequestOptions()
          .fitCenter()
          .error(R.mipmap.net_error)
          .placeholder(R.drawable.image_placeholder)
          .skipMemoryCache(false)
          .diskCacheStrategy(DiskCacheStrategy.ALL);

  /**
   * Integer.MIN_VALUE is Glide's marker for loading at the image's original size rather than the
   * view's size; the result is center-cropped.
   */
  public static RequestOptions originalSizeOptions =
      new RequestOptions()
          .centerCrop()
          .error(R.mipmap.net_error)
          .placeholder(R.drawable.image_placeholder)
          .skipMemoryCache(false)
          .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
          .diskCacheStrategy(DiskCacheStrategy.ALL);

  public static void hideKeyboard(Activity activity) {
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // 隐藏软键盘
    if (activity.getCurrentFocus() != null) {
      imm.hideSoftInputFromWindow(
          activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } else {
      // With no focused view, the decor view supplies the window token.
      imm.hideSoftInputFromWindow(
          activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Items are joined with commas inside brackets without quoting or escaping, so ["1","2"] becomes
   * [1,2] and an empty list gives [].
   */
  public static String toJsonArray(ArrayList<String> items) {
    if (items.size() > 0) {
      return "[" + TextUtils.join(",", items) + "]";
    } else {
      return "[]";
    }
  }

  /**
   * 是否快速点击
   */
  public static boolean isFastClick() {
    boolean flag = true;
    long currentClickTime = System.currentTimeMillis();
    long elapsedTime = currentClickTime - lastClickTime;
    // Inside one second of the last accepted click this reports a fast click and leaves
    // lastClickTime alone. For example, after a click accepted at 1000 ms, calls at 1500 and 1900
    // return true, while 2100 returns false and becomes the new reference. A zero or negative gap,
    // as after the clock moves backwards, counts as a new accepted click.
    if (0 < elapsedTime && elapsedTime < CLICK_INTERVAL_MS) flag = true;
    else {
      flag = false;
      lastClickTime = currentClickTime;
    }
    return flag;
  }

  public static boolean isPhoneNumber(String phone) {
    if (TextUtils.isEmpty(phone)) {
      return false;
    }
    // matches needs the whole string to fit, so only exactly 11 digits starting with 1 pass; a
    // plus sign, country code or spaces fail.
    String phoneRegex = "^[1]([0-9])[0-9]{9}$";
    // "[1]"代表第1位为数字 1，"([0-9])" 代表第二位可以为 0-9 中的一个，"[0-9]{9}$"代表后面跟着 9 位，0-9 的数
    return phone.matches(phoneRegex);
  }

  /**
   * Null counts as dead, and any non-Activity context such as an application context counts as
   * alive; an Activity counts as dead once it is finishing or destroyed.
   */
  public static boolean isActivityAlive(Context context) {
    if (context == null) return false;
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      if (activity.isDestroyed() || activity.isFinishing()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compresses the bitmap into a timestamp-named file inside filePath, also inserts it into the
   * system image store, and broadcasts a scan for the new file. It returns false if any step
   * throws.
   */
  public static boolean saveBitmapToGallery(Context mContext, String filePath, Bitmap bmp) {
    boolean saved = true;
    File file = new File(filePath);
    // A scan is also requested for the directory itself before anything is written to it.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(file));
    mContext.sendBroadcast(intent);
    if (!file.exists()) { // 判断文件是否存在的话，不存在则会新创建
      // mkdir creates only the last path segment; if it fails, opening the stream below throws and
      // the method returns false.
      file.mkdir();
    }
    try {
      String fileName = filePath + "/" + System.currentTimeMillis() + ".png";
      String fileName2 = System.currentTimeMillis() + "";
      File filea = new File(fileName);
      FileOutputStream outa = new FileOutputStream(filea.getPath());
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, outa);
      outa.close();

      // Adds a separate copy to the device's image store, with an empty title and description,
      // apart from the file written above.
      MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bmp, "", "");
      mContext.sendBroadcast(
          new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filea.getAbsolutePath())));
      saved = true;
    } catch (Exception e) {
      e.printStackTrace();
      saved = false;
    }
    return saved;
  }

  /**
   * 保存bitmap到本地
   */
  public static boolean saveBitmapPng(Context context, String filePath, Bitmap bm) {
    // Returns true only after the PNG is written and the scan broadcast is sent; an open or write
    // failure is logged and reported as false.
    boolean isSuccess = false;
    File file = new File(filePath);
    if (!file.exists()) { // 判断文件是否存在的话，不存在则会新创建
      file.mkdir();
    }
    String fileName = filePath + "/" + System.currentTimeMillis() + ".png";
    File filea = new File(fileName);
    try {
      FileOutputStream fos = new FileOutputStream(filea.getPath());
      bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
      fos.close();

      if (null != fos) {
        fos.close();
      }
      // The scan makes the new file show up in gallery apps.
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      Uri uri = Uri.fromFile(filea);
      intent.setData(uri);
      context.sendBroadcast(intent);
      isSuccess = true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      isSuccess = false;
    } catch (IOException e) {
      e.printStackTrace();
      isSuccess = false;
    }
    return isSuccess;
  }

  /**
   * Picks one of twelve drawables, index 0 to 11, per gender. "F" selects the girl set, and any
   * other value, null included, selects the boy set. An out-of-range index falls back to image 0.
   */
  public static void setAvatar(int avatarIndex, ImageView avatar, String gender) {
    if ("F".equals(gender)) {
      switch (avatarIndex) {
        case 0:
          avatar.setImageResource(R.drawable.girl_0);
          break;
        case 1:
          avatar.setImageResource(R.drawable.girl_1);
          break;
        case 2:
          avatar.setImageResource(R.drawable.girl_2);
          break;
        case 3:
          avatar.setImageResource(R.drawable.girl_3);
          break;
        case 4:
          avatar.setImageResource(R.drawable.girl_4);
          break;
        case 5:
          avatar.setImageResource(R.drawable.girl_5);
          break;
        case 6:
          avatar.setImageResource(R.drawable.girl_6);
          break;
        case 7:
          avatar.setImageResource(R.drawable.girl_7);
          break;
        case 8:
          avatar.setImageResource(R.drawable.girl_8);
          break;
        case 9:
          avatar.setImageResource(R.drawable.girl_9);
          break;
        case 10:
          avatar.setImageResource(R.drawable.girl_10);
          break;
        case 11:
          avatar.setImageResource(R.drawable.girl_11);
          break;
        default:
          avatar.setImageResource(R.drawable.girl_0);
      }
    } else {
      switch (avatarIndex) {
        case 0:
          avatar.setImageResource(R.drawable.boy_0);
          break;
        case 1:
          avatar.setImageResource(R.drawable.boy_1);
          break;
        case 2:
          avatar.setImageResource(R.drawable.boy_2);
          break;
        case 3:
          avatar.setImageResource(R.drawable.boy_3);
          break;
        case 4:
          avatar.setImageResource(R.drawable.boy_4);
          break;
        case 5:
          avatar.setImageResource(R.drawable.boy_5);
          break;
        case 6:
          avatar.setImageResource(R.drawable.boy_6);
          break;
        case 7:
          avatar.setImageResource(R.drawable.boy_7);
          break;
        case 8:
          avatar.setImageResource(R.drawable.boy_8);
          break;
        case 9:
          avatar.setImageResource(R.drawable.boy_9);
          break;
        case 10:
          avatar.setImageResource(R.drawable.boy_10);
          break;
        case 11:
          avatar.setImageResource(R.drawable.boy_11);
          break;
        default:
          avatar.setImageResource(R.drawable.boy_0);
      }
    }
  }

  /**
   * Shows a message with one button that only dismisses the dialog.
   */
  public static void showAlert(Context context, String msg, String buttonText) {
    if (!isActivityAlive(context)) {
      return;
    }
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(msg);
      builder.setPositiveButton(
              buttonText,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
      builder.create().show();
  }

  /**
   * The caller's listener handles the only button, and the dialog has no other buttons.
   */
  public static void showConfirmDialog(Context context, String text, String buttonText, DialogInterface.OnClickListener listener) {
    if (!isActivityAlive(context)) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(text);
    builder.setPositiveButton(buttonText, listener);
    builder.create().show();
  }

  /**
   * The negative button just dismisses; the positive button opens the registration screen from the
   * given context and then dismisses.
   */
  public static void showLoginDialog(Context context, String text) {
    if (!isActivityAlive(context)) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(text);
    builder.setNegativeButton("再用用看", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton("去注册", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent_close = new Intent(context, RegisterActivity.class);
        context.startActivity(intent_close);
        dialog.dismiss();
      }
    });
    builder.create().show();
  }
}

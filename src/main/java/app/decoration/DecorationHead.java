/*
 * Gives the head-decoration image for a decoration id through a single enum instance: ids 1 to 6
 * each map to one mipmap, and any other id yields 0.
 */
package app.decoration;

import com.caltato.cozyou.R;

public enum DecorationHead {
    INSTANCE;

    public int getHeadResId(int decorationId) {
        switch (decorationId) {
            case 1:
                return R.mipmap.coz_decoration_head_vip;
            case 2:
                return R.mipmap.coz_decoration_head_1;
            case 3:
                return R.mipmap.coz_decoration_head_2;
            case 4:
                return R.mipmap.coz_decoration_head_3;
            case 5:
                return R.mipmap.coz_decoration_head_4;
            case 6:
                return R.mipmap.coz_decoration_head_5;
            // 0 means no image.
            default:
                return 0;
        }
    }
}

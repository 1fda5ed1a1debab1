/*
 * Profile screen fragment: onCreateView inflates the layout, and bindClickListeners, run from both
 * onViewCreated and onResume, fills the user name and avatar from the LoginSession singleton and
 * attaches a click handler to each row. Most handlers first check whether the session is a visitor
 * and, if so, show a login dialog with a feature-specific message instead of opening the target
 * activity. The tips and store rows skip that check and only show dialogs, and the store dialog
 * hands off to the RatePrompt rating flow. Rebinding on each resume keeps the name and avatar
 * current with the session.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltato.cozyou.DiaryActivity;
import com.caltato.cozyou.MyCollectActivity;
import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.PointsRewardActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.SetAvatarActivity;
import com.caltato.cozyou.SettingsActivity;
import com.caltato.cozyou.VipCenterActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.match.activity.MatchRecordActivity;
import com.caltato.cozyou.music.ui.MusicCollectsActivity;
import com.caltato.cozyou.video.ui.VideoCollectActivity;

import app.common.AppUtils;
import app.net.LoginSession;
import lib.rating.prompt.RateConfig;
import lib.rating.prompt.RatePrompt;

public class ProfileFragment extends Fragment {
    private String TAG = "ProfileFragment";

    /**
     * Set in onCreateView; the lookups in bindClickListeners search the activity window instead of
     * this view.
     */
    private View rootView;
    /**
     * Every lookup goes through getActivity().findViewById, so it needs the fragment attached and
     * its views present in the activity's hierarchy; an id that is not found yields null, and the
     * later setText, showAvatar or setOnClickListener call then throws NullPointerException.
     */
    private void bindClickListeners() {

        RelativeLayout layout_moments = (RelativeLayout)getActivity().findViewById(R.id.profile_moments);
        RelativeLayout layout_match = (RelativeLayout)getActivity().findViewById(R.id.profile_match);
        RelativeLayout layout_diary = (RelativeLayout)getActivity().findViewById(R.id.profile_diary);


        RelativeLayout layout_collects = (RelativeLayout)getActivity().findViewById(R.id.profile_collects);

        RelativeLayout profile_collects_music = (RelativeLayout)getActivity().findViewById(R.id.profile_collects_music);
        RelativeLayout profile_collects_video = (RelativeLayout)getActivity().findViewById(R.id.profile_collects_video);

        RelativeLayout layout_settings = (RelativeLayout)getActivity().findViewById(R.id.profile_settings);
        RelativeLayout layout_tips = (RelativeLayout)getActivity().findViewById(R.id.cozu_tips);
        RelativeLayout layout_store = (RelativeLayout)getActivity().findViewById(R.id.cozu_store);

        RelativeLayout layout_img = (RelativeLayout)getActivity().findViewById(R.id.layout_img);

        RelativeLayout layout_vip = (RelativeLayout)getActivity().findViewById(R.id.vip_layout);
        RelativeLayout layout_points = (RelativeLayout)getActivity().findViewById(R.id.points_layout);

        TextView usrName = (TextView)getActivity().findViewById(R.id.username);
        // Read fresh from the session on each call, so a changed name or avatar shows up the next
        // time the screen resumes.
        usrName.setText(LoginSession.getInstance().getUserName());

        CozAvatarWithRing portrait = (CozAvatarWithRing) getActivity().findViewById(R.id.userimage);
        // The avatar is drawn from three session values: avatar id, sex and ring.
        portrait.showAvatar(LoginSession.getInstance().getAvatarId(), LoginSession.getInstance().getSex(), LoginSession.getInstance().getAvatarRing());

        // Visitor gate: a visitor session gets the login dialog and returns early, so the VIP
        // center opens only for non-visitor sessions.
        layout_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_vip));
                    return;
                }
                Intent intent = new Intent(getActivity(), VipCenterActivity.class);
                startActivity(intent);
            }
        });

        // Same gate and same error message as the VIP row, after which the points reward screen is
        // opened.
        layout_points.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_vip));
                    return;
                }
                Intent intent = new Intent(getActivity(), PointsRewardActivity.class);
                startActivity(intent);
            }
        });


        // The avatar edit icon uses the avatar-specific visitor message before opening
        // SetAvatarActivity.
        ImageView editPortrait = (ImageView) getActivity().findViewById(R.id.userimage_editor);
        editPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_avatar));
                    return;
                }
                Intent intent = new Intent(getActivity(), SetAvatarActivity.class);
                startActivity(intent);
            }
        });


        // Moments and match records share the zone message for visitors, and each row opens its
        // own activity.
        layout_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_zone));
                    return;
                }
                Intent intent = new Intent(getActivity(), MyMomentsActivity.class);
                startActivity(intent);
            }
        });

        layout_match.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_zone));
                    return;
                }
                Intent intent = new Intent(getActivity(), MatchRecordActivity.class);
                startActivity(intent);
            }
        });

        // This row and the music and video collect rows all use the collect message and differ
        // only in the activity they open.
        layout_collects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_collect));
                    return;
                }
                Intent intent = new Intent(getActivity(), MyCollectActivity.class);
                startActivity(intent);
            }
        });

        // Non-visitors see a notice dialog first; DiaryActivity starts only from its positive
        // button, so closing the dialog any other way opens nothing.
        layout_diary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(),  getString(R.string.error_visitor_diary));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("日记仅有自己能够看到，长按可删除");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), DiaryActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        profile_collects_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_collect));
                    return;
                }
                Intent intent = new Intent(getActivity(), MusicCollectsActivity.class);
                startActivity(intent);
            }
        });

        profile_collects_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_collect));
                    return;
                }
                Intent intent = new Intent(getActivity(), VideoCollectActivity.class);
                startActivity(intent);
            }
        });

        // Settings are gated like the other rows, with their own visitor message.
        layout_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginSession.getInstance().isVisitor()) {
                    AppUtils.showLoginDialog(getActivity(), getString(R.string.error_visitor_setting));
                    return;
                }
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        // No visitor check here, so anyone can read the tips; the body comes from a string
        // resource while the title is written inline, and the button only closes the dialog.
        layout_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.cozu_tips);
                builder.setTitle("Cozyou使用小贴士");
                builder.setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // Also ungated; the negative button just closes the dialog, while the positive button
        // hands off to the RatePrompt library.
        layout_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("你的好评对Cozyou非常重要，如果你喜欢Cozyou，给一个好评吧，小C在此谢过了~");
                builder.setNegativeButton("再用用看", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("朕帮你一把", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A newly built RateConfig is passed to setConfig before showDialog on
                        // each press, and this confirmation dialog is closed afterwards.
                        RatePrompt.setConfig(new RateConfig());
                        RatePrompt.showDialog(getActivity());
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume to refresh the name and avatar; setOnClickListener replaces any
        // earlier listener, so repeated binding does not stack handlers.
        bindClickListeners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first display therefore binds twice, here and again in onResume; the second pass
        // just replaces the same listeners and refills the same values.
        bindClickListeners();
    }
}

/*
 * Shows a tabbed plaza of groups. A ViewPager2 holds one GroupTabFragment per entry of tabConfigs,
 * and a TabLayoutMediator keeps the tab strip in sync with the pager, labelling each tab from the
 * same array. The array order therefore decides both the tab order and the page content. The
 * mediator attached in initView is detached in onDestroy.
 */
package com.caltato.cozyou.group;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.gyf.immersionbar.ImmersionBar;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.fragment.GroupTabFragment;
import com.caltato.cozyou.group.model.GroupTabConfig;

public class GroupPlazaActivity extends AppCompatActivity {
  @BindView(R.id.tab_layout)
  public TabLayout tabLayout;
  
  @BindView(R.id.view_pager)
  public ViewPager2 viewPager;
  
  private TabLayoutMediator tabLayoutMediator;
  
  /**
   * Index i feeds page i and tab i, so adding or reordering entries changes both together.
   */
  private final GroupTabConfig[] tabConfigs = new GroupTabConfig[] { GroupTabConfig.HOT, GroupTabConfig.RECENT, GroupTabConfig.VIDEO, GroupTabConfig.MUSIC, GroupTabConfig.READ, GroupTabConfig.ERCIYUAN, GroupTabConfig.LIFE, GroupTabConfig.STUDY, GroupTabConfig.EMOTION, GroupTabConfig.GAME };
  
  private void initView() {
    // The layout is set before binding so that tabLayout and viewPager can be found.
    setContentView(R.layout.activity_group_plaza);
    ButterKnife.bind(this);
    setCustomActionBar();
    // -1 is ViewPager2's default limit, which leaves off-screen page creation to RecyclerView's
    // own caching.
    this.viewPager.setOffscreenPageLimit(-1);
    this.viewPager.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {
          @Override
          @NonNull
          public Fragment createFragment(int position) {
            // A new fragment is built for each position on demand; the state adapter may destroy
            // and recreate it as pages scroll away and back.
            return GroupTabFragment.newInstance(GroupPlazaActivity.this.tabConfigs[position]);
          }
          
          @Override
          public int getItemCount() {
            return GroupPlazaActivity.this.tabConfigs.length;
          }
        });
    // attach fills the tabs from the adapter's item count, so the adapter must be set before this
    // point.
    this.tabLayoutMediator = new TabLayoutMediator(this.tabLayout, this.viewPager, (tab, position) -> configureTab(tab, position));
    this.tabLayoutMediator.attach();
  }
  
  private void setCustomActionBar() {
    Toolbar topBar = (Toolbar)findViewById(R.id.toolbar);
    topBar.setPadding(0, 0, 0, 0);
    topBar.setContentInsetsAbsolute(0, 0);
    setSupportActionBar(topBar);
    if (Build.VERSION.SDK_INT > 19)
      ImmersionBar.with(this).statusBarDarkFont(true, 0.2F).init(); 
    TextView title = (TextView)findViewById(R.id.title);
    title.setText("小组广场");
    ImageView left = (ImageView)findViewById(R.id.left);
    left.setOnClickListener(v -> onBackClick(v));
  }
  
  private void configureTab(TabLayout.Tab tab, int position) {
    tab.setText(this.tabConfigs[position].getName());
  }
  
  private void onBackClick(View v) {
    Intent intent = new Intent();
    setResult(-1, intent);
    finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
  }
  
  @Override
  public void onDestroy() {
    // Detaching unregisters the mediator's callbacks from the pager and adapter before the
    // activity goes away.
    this.tabLayoutMediator.detach();
    super.onDestroy();
  }
}

// Stand-in for the NetEase NIM UIKit base activity UI: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.activity;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.netease.nim.uikit.common.fragment.TFragment;

public abstract class UI extends AppCompatActivity {

    /**
     * Adds the fragment to its container id. If that container already holds a TFragment (e.g. after a
     * restore), that one is kept and returned instead.
     */
    public TFragment addFragment(TFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentById(fragment.getContainerId());
        if (existing instanceof TFragment) {
            return (TFragment) existing;
        }
        fm.beginTransaction().add(fragment.getContainerId(), fragment).commitAllowingStateLoss();
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int resId) {
        return (T) findViewById(resId);
    }

    /** Whether the action bar shows the "up" arrow once a toolbar is set. */
    public boolean displayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled());
        }
    }

    /** The "up" arrow goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

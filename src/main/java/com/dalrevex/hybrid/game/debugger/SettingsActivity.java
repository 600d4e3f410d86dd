/*
 * Settings screen on BaseActivity: it supplies the layout and title resources, treats the up
 * button as back, and fills the content container with a SettingFragment that gets an empty
 * argument bundle.
 */
package com.dalrevex.hybrid.game.debugger;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import game.debugger.support.app.common.BaseActivity;
import game.debugger.ui.SettingFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.action_settings;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // show the settings fragment in the content container
    @Override
    public void addContentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SettingFragment();
        fragment.setArguments(new Bundle());
        // replace removes any fragment already in the container before the settings fragment is
        // added.
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

}

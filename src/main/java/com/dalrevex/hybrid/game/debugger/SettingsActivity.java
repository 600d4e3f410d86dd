package com.dalrevex.hybrid.game.debugger;

import a.k.a.k;
import a.k.a.r;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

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
    public boolean j() {
        f_3.a();
        return true;
    }

    // show the settings fragment in the content container
    @Override
    public void addContentFragment() {
        r transaction = new a.k.a.a_2((k) f());
        Fragment fragment = new SettingFragment();
        fragment.e(new Bundle());
        transaction.a(R.id.content, fragment);
        transaction.a();
    }

}

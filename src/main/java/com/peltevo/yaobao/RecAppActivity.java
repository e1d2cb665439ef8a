/*
 * Hosts a RecAppFragment as this activity's screen, supplied through the base class's fragment
 * hook.
 */
package com.peltevo.yaobao;

import android.support.v4.app.Fragment;

import com.peltevo.yaobao.fragment.RecAppFragment;

public class RecAppActivity extends ActivityForFragmentNormal {
    @Override
    public Fragment initFragment() {
        return new RecAppFragment();
    }
}

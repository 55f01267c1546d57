/*
 * Starts the app for one module: it colours the action bar from the theme settings and, on a first
 * start, adds the account fragment with the intent's module id. Sign-in and sign-up results that
 * come back to this activity are passed on to that fragment, and refreshMenu lets callers rebuild
 * the options menu.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: hosts the forum account screen for the module named by the starting intent. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationContext app = (ApplicationContext) getApplication();
        // The setting must be a colour string Color.parseColor accepts, such as "#202020".
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(app.settings.theme.ActionBarBgColor)));
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing extra gives module 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            Fragment fragment = new ForumAccountFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in (3) and sign-up (7) are started from here; the fragment reloads on 111.
        if (requestCode == 3 || requestCode == 7) {
            getFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, resultCode, data);
        }
    }
}

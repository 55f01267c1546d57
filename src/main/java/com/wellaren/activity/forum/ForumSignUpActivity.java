package com.wellaren.activity.forum;

import android.app.Activity;

/** A forum screen; it opens with its title. */
public class ForumSignUpActivity extends Activity {
}

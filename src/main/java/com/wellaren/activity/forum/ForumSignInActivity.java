/*
 * Saves what the user typed as the module's credentials and finishes with RESULT_OK without asking
 * the server; the screen that started it logs in on its reload, so a wrong password shows up there
 * as a guest card.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.info.sport.xehqzbkiypvukq.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumSession;

/** Takes a user name and password and stores them as the module's credentials. */
public class ForumSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(v -> {
            ApplicationContext app = (ApplicationContext) getApplication();
            // Without the extra this is module 0's session; only its moduleId is used, to key the
            // stored values.
            ForumSession session = app.forumSessionStore.getSession(getIntent().getLongExtra("ARG_MODULE_ID", 0));
            app.credentials.setUserName(session, ((EditText) findViewById(R.id.user_name)).getText().toString());
            app.credentials.setPassword(session, ((EditText) findViewById(R.id.password)).getText().toString());
            setResult(RESULT_OK);
            finish();
        });
    }
}

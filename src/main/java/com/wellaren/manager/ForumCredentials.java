/*
 * Keeps each module's user name and password in a private preferences file keyed by module id, so
 * module 3's name sits under "userName.3". Getters return null when nothing is stored, and putting
 * null removes the key. apply() writes in the background, but later reads in this process see the
 * value at once.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumSession;

/** The user name and password of each module's forum, kept on the device. */
public class ForumCredentials {
    private final SharedPreferences preferences;

    public ForumCredentials(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        return preferences.getString("userName." + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return preferences.getString("password." + session.moduleId, null);
    }

    public void setUserName(ForumSession session, String userName) {
        preferences.edit().putString("userName." + session.moduleId, userName).apply();
    }

    public void setPassword(ForumSession session, String password) {
        preferences.edit().putString("password." + session.moduleId, password).apply();
    }
}

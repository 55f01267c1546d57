/*
 * Builds the shared state once per process: the raw settings resource is loaded into Properties,
 * then come the settings, the session store that reads them, and the credential store. Because the
 * store keeps this same Settings object, a later change to settings.forumUrl applies to every
 * request after it.
 */
package com.wellaren.context;

import android.app.Application;

import com.info.sport.xehqzbkiypvukq.R;
import com.wellaren.manager.ForumCredentials;
import com.wellaren.manager.ForumSessionStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: reads the settings shipped in res/raw/settings.properties and holds the
 * forum session store and the stored credentials that the screens share.
 */
public class ApplicationContext extends Application {
    public Settings settings;
    public ForumSessionStore forumSessionStore;
    public ForumCredentials credentials;

    @Override
    public void onCreate() {
        super.onCreate();
        Properties properties = new Properties();
        try (InputStream in = getResources().openRawResource(R.raw.settings)) {
            properties.load(in);
        } catch (IOException ex) {
            // An unreadable resource stops the app at start rather than leaving settings null.
            throw new IllegalStateException("settings can't be read", ex);
        }
        settings = new Settings(properties);
        forumSessionStore = new ForumSessionStore(settings);
        credentials = new ForumCredentials(this);
    }
}

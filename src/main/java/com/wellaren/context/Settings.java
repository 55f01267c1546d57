/*
 * Copies the theme colours and the forum address out of the loaded properties; a missing key
 * leaves its field null, and the fields stay writable afterwards.
 */
package com.wellaren.context;

import java.util.Properties;

/** The app's settings: the theme and the forum server's address. */
public class Settings {
    public final Theme theme = new Theme();
    public String forumUrl;

    public Settings(Properties properties) {
        theme.PrimaryBgColor = properties.getProperty("theme.PrimaryBgColor");
        theme.ActionBarBgColor = properties.getProperty("theme.ActionBarBgColor");
        forumUrl = properties.getProperty("forum.url");
    }

    public static class Theme {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }
}

/*
 * Holds what the server reported for one module, the forum's flags and the signed-in user, and
 * answers permission questions from them. A flag counts only when it is exactly "1"; "0", null,
 * "true" and a forum or user not yet loaded all read as false.
 */
package com.wellaren.entity.forum;

/**
 * One module's forum session: the forum as the server describes it and the signed-in user.
 * The rules read the "1"/"0" flags that the server sends.
 */
public class ForumSession {
    public final long moduleId;
    public Forum forum;
    public User user;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    /** A user is there; sign-out sets it to null. */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearch() {
        return forum != null && "1".equals(forum.searchEnabled);
    }

    /**
     * Before loadForum has run, forum is null, so neither search nor the restriction applies.
     */
    public boolean isRestricted() {
        return forum != null && "1".equals(forum.restricted);
    }

    public boolean canMessage() {
        return user != null && "1".equals(user.canMessage);
    }

    public boolean canConversation() {
        return user != null && "1".equals(user.canConversation);
    }

    public static class Forum {
        public String signUpEnabled;
        public String peopleEnabled;
        public String searchEnabled;
        public String restricted;
    }

    public static class User {
        public String userName;
        public String userId;
        public String avatarUrl;
        public String canMessage;
        public String canConversation;
    }
}

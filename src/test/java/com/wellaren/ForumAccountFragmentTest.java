/*
 * Drives the account screen end to end: each test starts MainActivity through Robolectric for a
 * module id, lets the background loads reach the local ForumServer, and pumps the main looper
 * until the cards show the result. The server's data properties are edited between starts to
 * change what it reports. Each new start uses a fresh module id, so its ForumSession in the app's
 * shared store begins empty, while the server session that the store holds carries over between
 * modules within a test.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.info.sport.xehqzbkiypvukq.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The account screen's jobs, from MainActivity as the app starts, against the stand-in forum
 * server on this machine, to which the app's settings are pointed.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * These are the account card's rows, in order, for a guest and for a user allowed to message
     * and hold conversations.
     */
    private static final List<String> GUEST_ITEMS = Arrays.asList("Sign in", "Sign up");
    private static final List<String> USER_ITEMS = Arrays.asList("Messages", "Conversations", "Profile", "Sign out");

    private ApplicationContext app;
    private ForumServer server;
    private boolean serving;

    @Before
    public void bindServer() throws Exception {
        // The session store holds this same Settings object, so changing forumUrl here redirects
        // every request the app makes in this test.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The server is built but not started; serve() starts it, which lets tests look at the app
        // before any answer.
        server = new ForumServer(0, ForumServer.DATA_FILE);
        app.settings.forumUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsProgressUntilTheFirstLoadEndsThenBothCards() {
        // Until the server answers, the first load is held back.
        MainActivity activity = open(5);
        // The module id travels from the launch intent through MainActivity into the fragment's
        // arguments.
        assertEquals(5L, activity.getFragmentManager().findFragmentById(android.R.id.content).getArguments().getLong("ARG_MODULE_ID"));
        View progress = activity.findViewById(R.id.progress);
        CardViewNative account = card(activity, R.id.card_account);
        CardViewNative forum = card(activity, R.id.card_forum);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, account.getVisibility());
        assertEquals(View.GONE, forum.getVisibility());

        serve();
        waitFor(() -> forum.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, account.getVisibility());
        // The progress view goes only after a further second of main-looper time, so it is checked
        // after idleFor rather than together with the cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, progress.getVisibility());
        // Prints the loaded cards to the test output; nothing is asserted on it.
        System.out.println("The app shows: " + title(account) + " " + rows(account) + ", " + title(forum) + " " + rows(forum));
    }

    @Test
    public void loadSignsInWithTheStoredCredentialsAndShowsTheItemsTheUserMayUse() {
        storeCredentials(0, "alice", "secret");
        CardViewNative account = card(start(0), R.id.card_account);
        assertEquals("alice", title(account));
        assertEquals(USER_ITEMS, rows(account));
        // Exactly one server session shows that the stored credentials were used for one login.
        assertEquals(1, server.sessions.size());

        server.data.setProperty("user.alice.canMessage", "0");
        server.data.setProperty("user.alice.canConversation", "0");
        // Module 1 has no stored credentials yet is signed in, because the load reuses the server
        // session opened for module 0; with both flags now "0", Messages and Conversations drop
        // out.
        assertEquals(Arrays.asList("Profile", "Sign out"), rows(card(start(1), R.id.card_account)));
    }

    @Test
    public void loadFailureIsLoggedAndTheCardsAreStillBuilt() {
        // Each request now goes under "/missing", so the load fails.
        app.settings.forumUrl = server.url() + "/missing";
        MainActivity activity = start(0);
        // With no forum or user loaded every flag reads false, which leaves only the rows that
        // depend on none.
        assertEquals(Arrays.asList("Sign in"), rows(card(activity, R.id.card_account)));
        assertEquals(Arrays.asList("Statistics"), rows(card(activity, R.id.card_forum)));
        assertFalse(ShadowLog.getLogsForTag(ErrorLogger.TAG).isEmpty());
    }

    @Test
    public void signedOutCardOffersSignUpOnlyWhereTheForumAllowsIt() {
        MainActivity activity = start(1);
        CardViewNative account = card(activity, R.id.card_account);
        assertEquals("Account", title(account));
        assertEquals(GUEST_ITEMS, rows(account));
        // Sign-up goes through startActivityForResult with code 7, one of the codes MainActivity
        // forwards to the fragment on return.
        click(account, "Sign up");
        IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(1L, signUp.intent.getLongExtra("ARG_MODULE_ID", -1));

        server.data.setProperty("forum.signUpEnabled", "0");
        // Module 2 gets a fresh session, so the changed flag comes from a new load.
        assertEquals(Arrays.asList("Sign in"), rows(card(start(2), R.id.card_account)));
    }

    @Test
    public void forumCardListsPeopleByTheRestrictedFlagItsOwnFlagAndSignIn() {
        CardViewNative forum = card(start(1), R.id.card_forum);
        assertEquals("Forum", title(forum));
        // The forum card has no header icon; the account card's icon holds the avatar.
        assertEquals(View.GONE, forum.findViewById(R.id.card_header_ico).getVisibility());
        assertEquals(Arrays.asList("People", "Statistics"), rows(forum));

        server.data.setProperty("forum.peopleEnabled", "0");
        assertEquals(Arrays.asList("Statistics"), rows(card(start(2), R.id.card_forum)));
        // A signed-in user sees People even with the flag off.
        storeCredentials(3, "alice", "secret");
        assertEquals(Arrays.asList("People", "Statistics"), rows(card(start(3), R.id.card_forum)));
        // The restricted flag then takes People away again.
        server.data.setProperty("forum.restricted", "1");
        assertEquals(Arrays.asList("Statistics"), rows(card(start(4), R.id.card_forum)));
    }

    @Test
    public void rowsOpenTheirScreensWithTheModule() {
        // Module 4 is needed because assertOpens expects that id in every intent.
        storeCredentials(4, "alice", "secret");
        MainActivity activity = start(4);
        CardViewNative account = card(activity, R.id.card_account);
        CardViewNative forum = card(activity, R.id.card_forum);
        assertOpens(account, "Messages", ForumMessageActivity.class);
        assertOpens(account, "Conversations", ForumConversationActivity.class);
        Intent profile = assertOpens(account, "Profile", ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The user id comes from the server's answer for alice.
        assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
        assertOpens(forum, "People", ForumPeopleActivity.class);
        assertOpens(forum, "Statistics", ForumStatisticsActivity.class);
    }

    @Test
    public void signInStoresTheCredentialsAndTheReloadSignsInWithThem() {
        MainActivity activity = start(0);
        CardViewNative account = card(activity, R.id.card_account);
        Card before = account.getCard();
        signIn(activity, "alice", "wrong");
        // The reload builds a new Card object, so a changed reference shows that it has ended even
        // though the rows stay the same.
        waitFor(() -> account.getCard() != before);
        assertEquals(GUEST_ITEMS, rows(account));
        // The refused login leaves no session on the server.
        assertTrue(server.sessions.isEmpty());

        // The right password overwrites the wrong one that the first attempt stored.
        signIn(activity, "alice", "secret");
        waitFor(() -> title(account).equals("alice"));
        assertEquals(USER_ITEMS, rows(account));
    }

    @Test
    public void signOutAsksFirstThenClearsTheUserCredentialsAndSession() {
        storeCredentials(0, "alice", "secret");
        MainActivity activity = start(0);
        CardViewNative account = card(activity, R.id.card_account);
        ForumSession session = app.forumSessionStore.getSession(0);

        click(account, "Sign out");
        // The negative button cancels, so the user and the rows stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(session.isSignedIn());
        assertEquals(USER_ITEMS, rows(account));

        click(account, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(account).equals(GUEST_ITEMS));
        assertEquals("Account", title(account));
        // A confirmed sign-out also removes the stored credentials and the store's server session,
        // so the next load stays a guest.
        assertNull(app.credentials.getUserName(session));
        assertNull(app.credentials.getPassword(session));
        assertNull(app.forumSessionStore.sessionId);
        assertNull(app.forumSessionStore.cookies);
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void refreshReloadsTheCards() {
        MainActivity activity = start(0);
        CardViewNative account = card(activity, R.id.card_account);
        assertEquals("Account", title(account));
        // Credentials stored after the first load take effect only at the next load, here the one
        // the refresh item starts.
        storeCredentials(0, "alice", "secret");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> title(account).equals("alice"));
    }

    @Test
    public void submittedSearchOpensTheSearchScreenAndCollapses() {
        // Before the forum is loaded nothing allows search; the end of the load shows it.
        MainActivity activity = open(6);
        // The item's visibility comes from the session, which stays empty until the held-back
        // first load ends.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        serve();
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        // Expanding and then calling setQuery with true submits the query as the keyboard's search
        // key would.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("avatars", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(6L, intent.getLongExtra("ARG_MODULE_ID", -1));
        assertEquals("avatars", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // Submitting also collapses the search view.
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void searchIsShownToAGuestOnlyWhereTheForumAllowsIt() {
        server.data.setProperty("forum.searchEnabled", "0");
        // Guests see search only with the forum flag on; a signed-in user sees it even with the
        // flag off.
        assertFalse(shadowOf(start(1)).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        storeCredentials(2, "alice", "secret");
        assertTrue(shadowOf(start(2)).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void themePicksLayoutsTitleColourAndIconsThatContrastWithTheBar() {
        // #F0F0F0 has brightness 240, at least 128, so the bar's icons are black.
        app.settings.theme.ActionBarBgColor = "#F0F0F0";
        assertTheme(start(0), false, R.color.theme_light_title, R.drawable.ic_refresh_black_24dp, R.drawable.ic_search_black_24dp);
        // "DARK" picks the dark layouts and title colour, and #202020 gives brightness 32, below
        // 128, so the icons are white.
        app.settings.theme.PrimaryBgColor = "DARK";
        app.settings.theme.ActionBarBgColor = "#202020";
        assertTheme(start(1), true, R.color.theme_dark_title, R.drawable.ic_refresh_white_24dp, R.drawable.ic_search_white_24dp);
    }

    @Test
    public void headerShowsTheThemesDefaultAvatarOrTheUsersImage() {
        // With no credentials the header shows the theme's default avatar resource.
        assertEquals(R.drawable.default_avatar_light, shadowOf(avatar(1).getDrawable()).getCreatedFromResId());
        app.settings.theme.PrimaryBgColor = "DARK";
        assertEquals(R.drawable.default_avatar_dark, shadowOf(avatar(2).getDrawable()).getCreatedFromResId());

        // The stand-in server serves stubs/forumserver/avatar.png, a 40 by 40 image.
        storeCredentials(3, "alice", "secret");
        ImageView avatar = avatar(3);
        // The image arrives after the card is built, so the test waits for a bitmap.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    /** Lets the server answer; until then the app's requests wait. */
    private void serve() {
        // This guard keeps the server from being started twice, since tests call serve() both
        // directly and through start().
        if (!serving)
            server.start();
        serving = true;
    }

    /** Starts the app as Android does, for the given module. */
    private MainActivity open(long moduleId) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        // setup() takes the activity through create, start and resume to visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app with the server answering and waits for the first load to end. */
    private MainActivity start(long moduleId) {
        serve();
        MainActivity activity = open(moduleId);
        // The forum card turning visible marks the end of the first load; the account card is
        // shown with it.
        waitFor(() -> card(activity, R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The loop runs up to 500 rounds of 10 ms, about five seconds: each round runs what
        // background threads posted to the main looper, such as onPostExecute, and then sleeps so
        // the network thread can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // The condition is checked once more, so one that never held fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Stores the module's credentials, as the sign-in screen does. */
    private void storeCredentials(long moduleId, String userName, String password) {
        // Both values are keyed only by the module id, so the session passed here just names the
        // module.
        app.credentials.setUserName(app.forumSessionStore.getSession(moduleId), userName);
        app.credentials.setPassword(app.forumSessionStore.getSession(moduleId), password);
    }

    /** Opens the sign-in screen from the account card, fills it in and hands its result back. */
    private void signIn(MainActivity activity, String userName, String password) {
        click(card(activity, R.id.card_account), "Sign in");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        // Builds the real sign-in screen from the intent MainActivity sent, so the typed values
        // pass through its own click handler.
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText(userName);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Hands the result to MainActivity under request code 3, which it forwards to the fragment
        // as 111 to reload.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private Intent assertOpens(CardViewNative card, String label, Class<?> screen) {
        click(card, label);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Fixed to module 4, the only module rowsOpenTheirScreensWithTheModule uses.
        assertEquals(4L, intent.getLongExtra("ARG_MODULE_ID", -1));
        return intent;
    }

    /** Dark layouts have a dark background and light text, light layouts the reverse. */
    private void assertTheme(MainActivity activity, boolean dark, int titleColor, int refreshIcon, int searchIcon) {
        CardViewNative account = card(activity, R.id.card_account);
        // Colours are classed by ColorUtils' contrast rather than compared exactly: a dark
        // background has white as its contrast colour.
        int background = ((ColorDrawable) ((View) account.getParent()).getBackground()).getColor();
        assertEquals(dark ? Color.WHITE : Color.BLACK, ColorUtils.getContrastColor(background));
        // Child 0 is the header, so child 1 is the first row.
        TextView row = account.getChildAt(1).findViewById(R.id.row_label);
        assertEquals(dark ? Color.BLACK : Color.WHITE, ColorUtils.getContrastColor(row.getCurrentTextColor()));
        TextView header = account.findViewById(R.id.card_header_title);
        assertEquals(activity.getColor(titleColor), header.getCurrentTextColor());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(refreshIcon, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(searchIcon, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
    }

    private ImageView avatar(long moduleId) {
        return card(start(moduleId), R.id.card_account).findViewById(R.id.card_header_ico);
    }

    private static CardViewNative card(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String title(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /** The labels of the card's rows, in order. */
    private static List<String> rows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < card.getChildCount(); i++) {
            // The header has no row_label and is skipped, so list index i is child i + 1.
            TextView label = card.getChildAt(i).findViewById(R.id.row_label);
            if (label != null)
                labels.add(label.getText().toString());
        }
        return labels;
    }

    private static void click(CardViewNative card, String label) {
        int index = rows(card).indexOf(label);
        assertTrue(label + " not in " + rows(card), index >= 0);
        // This relies on the header being the only child without a label and coming first.
        card.getChildAt(index + 1).performClick();
    }
}

/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state, and one with forum-wide entries. onCreate caches the application context,
 * onCreateView inflates a themed layout, and onActivityCreated reads the module id, fetches the
 * session and starts LoadAccountTask. That task makes sure the forum and user are loaded, logging
 * in with stored credentials when needed, then builds and shows both cards on the UI thread and
 * fades out the progress bar. The refresh menu item, activity result 111 and sign-out each run the
 * task again. moduleId, forumState and appContext are shared by the inner card, item and task
 * classes.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.web.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumSessionStore;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.info.sport.xehqzbkiypvukq.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listeners itself, so the search box in the options menu reports
 * submits and closes back to this fragment; deprecation warnings are suppressed class-wide, which
 * covers calls such as Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Read from the ARG_MODULE_ID argument and passed to every store call and every launched
     * activity, so all screens act on the same forum module.
     */
    protected long moduleId;
    private CardViewNative accountCardView;
    private CardViewNative forumCardView;
    /**
     * Holds the most recently started load; the refresh handler checks its status so that two
     * loads never run at once from that path.
     */
    private LoadAccountTask loadTask;
    
    /**
     * Fetched once in onActivityCreated and read by the menu, both cards and both tasks; it is
     * null before then.
     */
    private ForumSession forumState;
	protected ApplicationContext appContext;
	/**
	 * Set in onCreateOptionsMenu so that onQueryTextSubmit can collapse the search box after a
	 * search is launched.
	 */
	protected MenuItem searchMenuItem = null;
	private SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);

		// Cached here because onCreateView reads the theme from it right after, and every later
		// step uses it to start activities and reach the session store.
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view;
        // Only the exact string "DARK" selects the dark layout; any other theme value falls
        // through to the light one.
        if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
            view = inflater.inflate(R.layout.forum_account_dark, null);
        else
            view = inflater.inflate(R.layout.forum_account_light, null);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Bundle.getLong returns 0 when the argument is absent, so a caller that forgets
        // ARG_MODULE_ID gets the session for module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        
        forumState = appContext.forumSessionStore.getSession(moduleId);
        
        // Get Card View
        accountCardView = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until LoadAccountTask.onPostExecute fills and shows them; they
        // are looked up through the activity, so the inflated layout must already be in its view
        // hierarchy at this point.
        accountCardView.setVisibility(View.GONE);
        forumCardView = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCardView.setVisibility(View.GONE);
        
        // Start load task
        loadTask = new LoadAccountTask();
        // Runs on every creation, so the cards are always built from a freshly checked session.
        loadTask.execute();
        
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu.
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		// Failures here, such as an unparsable action bar color or a session that is not set yet,
		// are only logged, so menu inflation still finishes.
		try {
			// get refresh menu item
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

			searchMenuItem = menu.findItem(R.id.menu_search);
			// Search is offered when the forum allows it or the user is signed in, and only inside
			// MainActivity, whose refreshMenu lets the load and sign-out paths rebuild this menu
			// after the session changes.
			if ((forumState.canSearch() || forumState.isSignedIn()) && getActivity() instanceof MainActivity)
			{
				searchMenuItem.setVisible(true);
				searchView = (SearchView) searchMenuItem.getActionView();
				try {
					// The box starts as an icon and expands only when tapped; its setup errors are
					// caught separately, so the icon tinting below still runs.
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					
	                final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
	                if (null != searchManager) {
	                    // Searchable info is taken from the host activity's component, so
	                    // suggestions and search configuration follow what that activity declares.
	                    SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
	                    searchView.setSearchableInfo(searchableInfo);
	                }
	                searchView.setOnQueryTextListener(this);
	                searchView.setOnCloseListener(this);

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
				

				// When white is the readable color on the action bar background, white icons are
				// used, otherwise black; the icons are only switched in this branch, where search
				// is shown.
				if (ColorUtils.getContrastColor(Color.parseColor(appContext.settings.theme.ActionBarBgColor)) == Color.WHITE)
				{
					refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
				}
				else
				{
					refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			}
			else
			{
				// Hidden when the session allows neither search nor sign-in, or when the host is
				// not MainActivity.
				searchMenuItem.setVisible(false);
			}
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		int i = item.getItemId();
		if (i == R.id.menu_refresh) {
	        // A new load starts only when there is none yet or the last one has finished; tapping
	        // refresh during a running load does nothing.
	        if(loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED){
	        	loadTask = new LoadAccountTask();
	        	loadTask.execute();
	        }
        }

		// The super result is returned even for refresh, so the item is not reported as consumed
		// here.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// intent to search activity
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
		// The search screen gets both the module and the typed query, so it can run the search
		// itself.
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		// Collapsing closes the expanded search box, so it is back to an icon when the user
		// returns.
		searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling, such as showing
		// suggestions.
		return false;
	}

	@Override
	public boolean onClose() {
		// Returning false keeps the default close behavior of clearing the text and iconifying the
		// box.
		return false;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload the account cards
        if(requestCode == 111){
        	loadTask = new LoadAccountTask();
        	loadTask.execute();
        }
    }

    /**
     * Card listing account actions; its header and rows are both chosen from forumState at init
     * time, so a new card must be built to reflect a change in sign-in state.
     */
    public final class AccountCard extends CardWithList
    {
        private List<ListObject> items;
        
        public AccountCard(Context context)
        {
            super(context);
        }
        
		@Override
		protected CardHeader initCardHeader() {
            // The user name and avatar are shown only when signed in with a non-empty name;
            // otherwise the generic title is used and avatarUrl stays null, which makes the header
            // show the theme's default avatar.
            AccountCardHeader header = new AccountCardHeader(getContext());
            if (forumState.isSignedIn() && !TextUtils.isEmpty(forumState.user.userName))
            {
            	header.setTitle(forumState.user.userName);   
            	header.avatarUrl = forumState.user.avatarUrl;
            }
            else
            	header.setTitle(getString(R.string.account));      
            return header;
		}

		@Override
		protected void initCard() {
			// With the empty view off, a card with no rows shows no placeholder.
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
            // Rows are added in a fixed order; for example a signed-out user on a forum with
            // signUpEnabled "1" sees Sign in then Sign up, while a signed-in user with messaging
            // and conversations sees Messages, Conversations, Profile and Sign out.
            items = new ArrayList<ListObject>();

            if (!forumState.isSignedIn())
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.sign_in);
	            item.action = "SIGNIN";
	            item.iconRes = R.drawable.ic_person_grey600_18dp;
	            items.add(item);
            }
            
            // signUpEnabled is compared as the string "1"; a missing forum, a null flag or any
            // other value hides sign-up.
            if (!forumState.isSignedIn() && forumState.forum != null && forumState.forum.signUpEnabled != null && forumState.forum.signUpEnabled.equals("1"))
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.sign_up);
	            item.action = "SIGNUP";
	            item.iconRes = R.drawable.ic_person_grey600_18dp;
	            items.add(item);
            }

            // Messaging and conversations each need both a signed-in user and the session's own
            // permission check.
            if (forumState.isSignedIn() && forumState.canMessage())
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.messages);
	            item.action = "MESSAGE";
	            item.iconRes = R.drawable.ic_message_grey600_18dp;
	            items.add(item);
            }

            if (forumState.isSignedIn() && forumState.canConversation())
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.conversations);
	            item.action = "CONVERSATION";
	            item.iconRes = R.drawable.ic_message_grey600_18dp;
	            items.add(item);
            }
            
            if (forumState.isSignedIn())
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.profile);
	            item.action = "PROFILE";
	            item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
	            items.add(item);
            }
            
            if (forumState.isSignedIn())
            {
	            AccountCardItem item = new AccountCardItem(this);
	            item.label = getString(R.string.sign_out);
	            item.action = "SIGNOUT";
	            item.iconRes = R.drawable.ic_person_grey600_18dp;
	            items.add(item);
            }
            
            return items;
		}
        
		@Override
        public int getChildLayoutId()
        {
            // Same theme rule as the fragment layout: only "DARK" selects the dark row layout.
            if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public View setupChildView(ListObject object, View convertView) {
            TextView title = (TextView) convertView.findViewById(R.id.row_label);
            TextView data = (TextView) convertView.findViewById(R.id.row_value);
            // The row layout must contain views with row_label, row_value and this icon id,
            // otherwise these lookups return null and the setters below throw.
            ImageView icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

            AccountCardItem item = (AccountCardItem) object;
            title.setText(item.label);
            // value is not assigned by initChildren, so the value column shows empty text for
            // these rows.
            data.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Every row icon gets the same semi-transparent blue tint, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        /**
         * One row of the account card; the action string picks the destination when the row is
         * clicked.
         */
        public final class AccountCardItem extends DefaultListObject
        {
        	public int iconRes;
        	public String action;
        	public String label;
        	public String value;
        	
            public AccountCardItem(Card parentCard)
            {
                super(parentCard);

                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                    	AccountCardItem item = (AccountCardItem) object;
                        // action is set on every item built by initChildren, so these equals calls
                        // do not meet a null action for rows added there.
                        if (item.action.equals("MESSAGE"))
                        {
	                        Intent intent = new Intent(appContext, ForumMessageActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                        else if (item.action.equals("CONVERSATION"))
                        {
	                        Intent intent = new Intent(appContext, ForumConversationActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                        else if (item.action.equals("SETTINGS"))
                        {
	                        Intent intent = new Intent(appContext, ForumSettingsActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                        else if (item.action.equals("PEOPLE"))
                        {
	                        Intent intent = new Intent(appContext, ForumPeopleActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                        else if(item.action.equals("PROFILE")){
                        	// Re-checked at click time because the profile needs the current
                        	// user's name and id from forumState.user.
                        	if (forumState.isSignedIn())
                        	{
		                        Intent intent = new Intent(appContext, ForumProfileActivity.class);
		                        intent.putExtra("ARG_MODULE_ID", moduleId);
		                        intent.putExtra("ARG_USER_NAME", forumState.user.userName);
		                        intent.putExtra("ARG_USER_ID", forumState.user.userId);
		                        appContext.startActivity(intent);                        		
                        	}
                        }
                        else if(item.action.equals("SIGNIN")){
	                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        // Sign-in and sign-up start through the host activity with request
	                        // codes 3 and 7, so their results arrive at the activity's
	                        // onActivityResult, not directly at this fragment.
	                        getActivity().startActivityForResult(intent, 3);
                        }
                        else if (item.action.equals("SIGNUP"))
                        {
	                        Intent intent = new Intent(appContext, ForumSignUpActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        getActivity().startActivityForResult(intent, 7);                        	
                        }
                        else if(item.action.equals("SIGNOUT")){
    		    			// Sign-out asks for confirmation first; the No button has a null
    		    			// listener, so it just dismisses the dialog.
    		    			AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
    		    			adb.setIcon(android.R.drawable.ic_dialog_alert);
    		    			adb.setMessage(getString(R.string.sign_out_prompt));
    		    			adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		    				@Override
    		    				public void onClick(DialogInterface dialog, int which) {
		                        	// The user and the stored credentials for this session are
		                        	// cleared before SignOutTask starts, so the reload that task
		                        	// triggers finds forumState.user null.
		                        	forumState.user = null;
    			        			appContext.credentials.setUserName(forumState, null);
    			        			appContext.credentials.setPassword(forumState, null);
    			        			
    			        			new SignOutTask().execute();
    		        		        ((MainActivity)getActivity()).refreshMenu();
    		    				}
    		    			});
    		    			adb.setNegativeButton(getString(R.string.no), null);
    		    			adb.show();
                        }
                    }   
                });
            }
        }
        
        /**
         * Card header whose icon shows the user's avatar from avatarUrl, or the theme's default
         * avatar when avatarUrl is empty.
         */
        public final class AccountCardHeader extends CardHeader
        {
        	public String avatarUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
                //Retrieve elements
                if (view!=null){

                    //Retrieve elements
                	SimpleDraweeView avatarView= (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                	if(avatarView!=null)
                	{
            			try {
	                		// Three cases: no URL with the dark theme, no URL with the light
	                		// theme, and a URL; each builds a Fresco controller for the chosen
	                		// source.
	                		if (TextUtils.isEmpty(avatarUrl))
	                		{
	                			// No avatar: show the default one for the theme
	                			if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
	                			{
	                				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	                						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
	                				builder.d_3 = false;
	                				// Passing the view's current controller lets Fresco reuse it
	                				// rather than allocate a new one each time the header is
	                				// bound.
	                				avatarView.setController(builder.setOldController(avatarView.getController()).build());
	                			}
	                			else
	                			{
	                				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	                						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
	                				builder.d_3 = false;
	                				avatarView.setController(builder.setOldController(avatarView.getController()).build());
	                			}
	                		}
	                		else
	                		{
	                			AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	                					.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
	                			builder.d_3 = false;
	                			avatarView.setController(builder.setOldController(avatarView.getController()).build());
	                		}
            			} 
            			catch (Exception e) {
                			ErrorLogger.log(e);
            			}
                	}
                    
                    TextView mTitleHeaderView = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleHeaderView != null)
                    {
                    	// mTitle is the text given to setTitle in initCardHeader; the color then
                    	// follows the theme, as elsewhere.
                    	mTitleHeaderView.setText(mTitle);
                    	if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
	                        mTitleHeaderView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
	                        mTitleHeaderView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));						
                    }
                }
			}            
        }
    }
    
    /**
     * Card with forum-wide entries; unlike the account card it always has at least the Statistics
     * row.
     */
    public final class ForumCard extends CardWithList
    {
        private List<ListObject> items;
        
        public ForumCard(Context context)
        {
            super(context);
        }
        
		@Override
		protected CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(getContext());
            header.setTitle(getString(R.string.forum));            
            return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
        
            // People are listed when the forum allows it or the user is signed in
            if (forumState.forum != null && !forumState.isRestricted()
            		&& ((forumState.forum.peopleEnabled != null && forumState.forum.peopleEnabled.equals("1")) || forumState.isSignedIn()))
            {
	            ForumCardItem item = new ForumCardItem(this);
	            item.label = getString(R.string.people);
	            item.action = "PEOPLE";
	            item.iconRes = R.drawable.ic_group_grey600_48dp;
	            items.add(item);
            }
            
            {
	            // Statistics is added unconditionally, so the forum card never ends up empty.
	            ForumCardItem item = new ForumCardItem(this);
	            item.label = getString(R.string.statistics);
	            item.action = "STATISTICS";
	            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
	            items.add(item);
            }
            
            
            return items;
		}
        
		@Override
        public int getChildLayoutId()
        {
            if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public View setupChildView(ListObject object, View convertView) {
            TextView title = (TextView) convertView.findViewById(R.id.row_label);
            TextView data = (TextView) convertView.findViewById(R.id.row_value);
            // Same row layout and id rules as the account card's setupChildView.
            ImageView icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

            ForumCardItem item = (ForumCardItem) object;
            title.setText(item.label);
            // As on the account card, value is never assigned here, so the value column stays
            // empty.
            data.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        public final class ForumCardItem extends DefaultListObject
        {
        	public int iconRes;
        	public String action;
        	public String label;
        	public String value;
        	
            public ForumCardItem(Card parentCard)
            {
                super(parentCard);

                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                    	ForumCardItem item = (ForumCardItem) object;
                    	
                        // Only STATISTICS and PEOPLE are handled; any other action makes a click
                        // do nothing.
                        if (item.action.equals("STATISTICS"))
                        {
	                        Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                        else if (item.action.equals("PEOPLE"))
                        {
	                        Intent intent = new Intent(appContext, ForumPeopleActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);                        	
                        }
                    }
                });                
            }
        }

        public final class ForumCardHeader extends CardHeader
        {
        	/**
        	 * initCardHeader sets only the title, so avatarUrl stays null and
        	 * setupInnerViewElements hides the icon.
        	 */
        	public String avatarUrl;

			public ForumCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
                //Retrieve elements
                if (view!=null){

                    //Retrieve elements
                	SimpleDraweeView avatarView= (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                	if(avatarView!=null)
                	{
                		if (TextUtils.isEmpty(avatarUrl))
                		{
                			// Setting the icon view to GONE frees its space in the header, so the
                			// title takes the full width.
                			avatarView.setVisibility(View.GONE);
                		}
                		else
                		{
	            			try {
	            				AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
	            						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
	            				builder.d_3 = false;
	            				avatarView.setController(builder.setOldController(avatarView.getController()).build());
	            			} 
	            			catch (Exception e) {
	                			ErrorLogger.log(e);
	            			}
                		}
                	}
                    
                    TextView mTitleHeaderView = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleHeaderView != null)
                    {
                    	mTitleHeaderView.setText(mTitle);
                    	if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
	                        mTitleHeaderView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
	                        mTitleHeaderView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));						
                    }
                }
			}   
        }
    }
    
    /**
     * Background load that makes sure the forum and the user are available before the cards are
     * rebuilt on the UI thread.
     */
    private final class LoadAccountTask extends
	    BackgroundTask {

		@Override
		protected Object doInBackground() {			
			// The result is a Boolean from loadAccount, but onPostExecute does not read it.
			return loadAccount();
		}
		
		private Boolean loadAccount() {
			try
			{
		        // The forum is loaded only when the session does not have it yet, so repeated
		        // refreshes skip that step.
		        if (forumState.forum == null)
		        {
		        	appContext.forumSessionStore.loadForum(moduleId);
		        }
				
				// User loading runs only while no user is set, for example on first load or after
				// sign-out has cleared it.
				if (forumState.user == null)
				{
					// A login with the stored user name and password for this session happens only
					// when the store reports no active login, before loadUser asks for the user.
					if (!appContext.forumSessionStore.isLoggedIn())
					{
						String userName = appContext.credentials.getUserName(forumState);
						String password = appContext.credentials.getPassword(forumState);
						appContext.forumSessionStore.login(userName, password);
					}
					
					appContext.forumSessionStore.loadUser(moduleId);
				}							
			}
			catch (Exception ex)
			{
				// Any failure is logged and reported as false; the cards are still rebuilt
				// afterwards from whatever state the session holds.
				ErrorLogger.log(ex);		
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			// getView() may be null here; the resulting exception is caught and logged, and the
			// load still runs without a visible progress bar.
			try
			{
				((ProgressBar)getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);	
			}
		}

		@Override
		protected void onPostExecute(Object result) {		
			// The fragment can be detached before the background work ends; without this check
			// getActivity() below would be null.
			if (!isAdded())
				return;
			
			{
	            // Create a Card
	            AccountCard card = new AccountCard(appContext);
	
	            // Initialise the card
	            card.init();
	            
	    		// The first load attaches the card, and later loads swap it out, so refreshing
	    		// does not stack cards.
	    		if (accountCardView.getCard() == null)
	    		{
	    			accountCardView.setCard(card);
	    		}
	    		else
	    		{
	    			accountCardView.replaceCard(card);
	    		}
	    		
	    		// Shown only now, after init, so the hidden cards from onActivityCreated never
	    		// appear half-built.
	    		accountCardView.setVisibility(View.VISIBLE);
			}
			
			{
	            // Create a Card
	            ForumCard card = new ForumCard(appContext);
	
	            // Initialise the card
	            card.init();
	            
	    		if (forumCardView.getCard() == null)
	    		{
	    			forumCardView.setCard(card);
	    		}
	    		else
	    		{
	    			forumCardView.replaceCard(card);
	    		}
	    		
	    		// The forum card is rebuilt on every load as well, so its People row follows the
	    		// current sign-in state.
	    		forumCardView.setVisibility(View.VISIBLE);
			}

			// The loaded session decides whether search is offered
			((MainActivity)getActivity()).refreshMenu();

    		// start fading out progress
        	try {
        		// The fade runs only when the fragment still has a view; any failure here is
        		// logged and the bar stays visible.
        		if (getView() != null)
        		{
	    			ProgressBar pb = ((ProgressBar)getView().findViewById(R.id.progress)); 
	    	   		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
	    	   		// A finished fade-out does not change the view's visibility on its own, so the
	    	   		// listener hides the bar when the animation ends.
	    	   		fadeOutAnimation.setAnimationListener(new HideProgressListener(pb));
	    	   		pb.startAnimation(fadeOutAnimation);
        		}
        	} catch (Exception ex) {
        		ErrorLogger.log(ex);
        	}
		}

		@Override
		protected void onCancelled() {
		}
	}
    
    // Hides the progress bar once the fade-out ends
	final class HideProgressListener implements Animation.AnimationListener {
	    /**
	     * The bar to hide; it is the one whose fade-out this listener follows.
	     */
	    private ProgressBar progressBar;
	    public HideProgressListener(ProgressBar progressBar) {
	        this.progressBar = progressBar;
	    }
	
	    @Override public void onAnimationStart(Animation animation) {
	    }
	
	    @Override public void onAnimationRepeat(Animation animation) {
	    }
	
	    @Override public void onAnimationEnd(Animation animation) {
	        // GONE rather than INVISIBLE, so the bar also stops taking layout space.
	        progressBar.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Background sign-out that then reloads the account cards; it runs after the dialog has
	 * already cleared the user and credentials.
	 */
	private final class SignOutTask extends
	    BackgroundTask {
		private boolean signOutDone;

		@Override
		protected Object doInBackground() {			
			// The store's sign-out result is kept in signOutDone, but the session id and cookies
			// below are cleared whatever it returned.
			signOutDone = appContext.forumSessionStore.signOut(moduleId);
			// Drop the stored session
			ForumSessionStore store = appContext.forumSessionStore;
			// Clearing these fields on the shared store means later requests through it carry no
			// session id or cookies.
			store.sessionId = null;
			store.cookies = null;
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {		
			boolean added;
			try {
				// isAdded is read inside a try, so a failure there is logged and the reload is
				// skipped.
				added = isAdded();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return;
			}
			if (!added)
				return;
			// Reload the account cards, so the signed-out items show again
			loadTask = new LoadAccountTask();
			// The reload rebuilds both cards, so with forumState.user cleared the account card can
			// show the signed-out rows again.
			loadTask.execute();
		}

		@Override
		protected void onCancelled() {
		}
	}

}

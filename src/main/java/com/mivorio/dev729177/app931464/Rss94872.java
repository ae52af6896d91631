/*
 * Shows one RSS feed as a plain list rather than cards, in a swipe-to-refresh container, by
 * filling in the configuration hooks of RSSActivityBase. The feed URL, title, theme, menu and
 * layout come from resources, and the fixed values below set decoration and span limits. A pull on
 * the refresh control calls refreshFeed(true), and the base class shows and hides the spinner
 * through startRefreshing and stopRefreshing.
 */
package com.mivorio.dev729177.app931464;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * Activity for showing RSS feed displayed as a formatted list,
 * with a pull-to-refresh option.
 */
public class Rss94872 extends RSSActivityBase {

	// Checker to ensure reachability of parent and return intent for parent
	private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();
	
	// Item binding
	private static DefaultItemBindingUtils itemBinding;
	
	// Refresh control
	private SwipeRefreshLayout swipeRefresh;

	// Should enable swipe to refresh?
	private boolean refreshEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call super
		super.onCreate(savedInstanceState);
		
		// Set title
		setToolbarTitle(R.string.Rss94872_activity_title);
		
		// Set refresh event-handler
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The layout may have no swipe_container view; the field then stays null and both refresh
		// UI methods do nothing.
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// Pulling down asks the base class to fetch the feed again, passing true.
					Rss94872.this.refreshFeed(true);
				}
			});
		}
	}

	@Override
	protected final Intent createActivityIntent() {
		// Builds the intent that opens this same activity class.
		return IntentHelper.createIntent(this, Rss94872.class);
	}
	
	@Override
	protected final Class<?> getContentActivityClass() {
		return RSSClassicContentActivity.class;
	}	
	
	/**
	 * Creates the adapter for the feed items
	 */
	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The refreshEnabled flag is passed to the adapter so that it and isRefreshEnabled work
		// from the same value.
		return new ItemAdapter(this, this, this, refreshEnabled, "16:9");
	}	
	
	@Override
	public final int getThemeResId() {
		return R.style.ActivityTheme_Rss94872;
	}
	
	@Override
	protected final boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	@Override
	protected final boolean shouldUseCards() {
		// Returning false here is what makes the feed render as a plain list rather than as cards.
		return false;
	}
	
	@Override
	protected final String getSourceType() {
		return "RSS";
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss94872_rss_feed_url);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss94872_activity_title);
	}

	@Override
	protected final void stopRefreshing() {
		// Stop refresh UI
		if (swipeRefresh != null) {
		    // Null-guarded because swipeRefresh is null when the layout has no swipe_container.
		    swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void startRefreshing() {
		// Start refresh UI
		if (swipeRefresh != null) {
		    swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected final int getActivityKind() {
		// activityKind is an instance field declared further down and set to the DEFAULT kind.
		return activityKind;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	/**
	 * Initialised when the instance is constructed, before onCreate, so getActivityKind never sees
	 * an unset value.
	 */
	int activityKind = RSSActivityBase.ActivityKind.DEFAULT;

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the "material" key along with this
		// activity.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent candidates come from a string-array resource, so changing them needs no code
		// change here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// Menu items are inflated before the superclass call, so the base class can adjust them.
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}	

	/**
	 * Returns the binding utilities to use to render item views
	 */
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created once and held in a static field, so every instance of this activity shares one
		// binding helper.
		if (itemBinding == null) {
			itemBinding = new DefaultItemBindingUtils();
		}
		return itemBinding;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// These three overrides only delegate, so all saved state is handled by RSSActivityBase.
		super.onRestoreInstanceState(savedInstanceState);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
	}	
}

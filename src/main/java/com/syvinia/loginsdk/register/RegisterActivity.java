package com.syvinia.loginsdk.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;

import generalClass.GameSDK;
import generalClass.MResource;
import generalClass.SmartFragmentStatePagerAdapter;

/**
 * Hosts the three register tabs. The page shown first comes from the redirect type in GameSDK.
 */
public class RegisterActivity extends FragmentActivity {

	private ViewPager vpPager;
	private SmartFragmentStatePagerAdapter adapterViewPager;
	private GameSDK gameSDK = GameSDK.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar returns null when the theme has no action bar, and this line would then
		// throw.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(MResource.getIdByName(getApplication(), "layout", "reg_register"));
		vpPager = (ViewPager) findViewById(MResource.getIdByName(getApplication(), "id", "vpPager"));
		PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(MResource.getIdByName(getApplication(), "id", "pageHeader"));

		//Register Tab Page Adapter
		adapterViewPager = new PagerAdapter(getSupportFragmentManager());
		vpPager.setAdapter(adapterViewPager);
		// A limit of 2 keeps all three pages alive, so each fragment's view and listeners last
		// while the user switches tabs.
		vpPager.setOffscreenPageLimit(2);
		// set current tab
		vpPager.setCurrentItem(gameSDK.getRedirect().getRegisterRedirectType());
		// PagerSlidingTabStrip
		tabsStrip.setViewPager(vpPager);

		//Tab page change listener
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

			// This method will be invoked when the current page is scrolled
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// This method will be invoked when a new page becomes selected.
			@Override
			public void onPageSelected(int position) {
				// GameSDK is pointed at the fragment the pager shows on the selected page (after a
				// recreation, the one restored from saved state), so clicks and replies go to the
				// visible tab.
				gameSDK.setContext(RegisterActivity.this);
				gameSDK.setFragment((Fragment) adapterViewPager.instantiateItem(vpPager, position));
			}

			// Called when the scroll state changes:
			// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
			@Override
			public void onPageScrollStateChanged(int state) {
			}

		};

		// Attach the listener to the tab strip
		tabsStrip.setOnPageChangeListener(pageChangeListener);
		// Each tab points GameSDK at itself as the pager creates them all; once they are created,
		// point it at the page shown.
		vpPager.post(new Runnable() {
			@Override
			public void run() {
				pageChangeListener.onPageSelected(vpPager.getCurrentItem());
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MResource.getIdByName(getApplication(), "menu", "back_menu"), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	public static class PagerAdapter extends SmartFragmentStatePagerAdapter {
		/**
		 * Must match the length of pageHeader. getPageTitle indexes that array directly.
		 */
		private static int NUM_ITEMS = 3;
		private String[] pageHeader = { "註冊遊戲帳號", "遊客模式", "升級遊客帳號" };

		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		// Returns total number of pages
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int pageIndex) {
			Fragment mFragment = null;
			switch (pageIndex) {
				case 0:
					mFragment = RegisterNormalAcc.newInstance();
					break;
				case 1:
					mFragment =  RegisterVistorAcc.newInstance();
					break;
				case 2:
					mFragment = LoginWithUpgradeVistor.newInstance();
					break;
				// The pager only asks for indices 0 to 2, because getCount returns 3.
				case 3:
					mFragment = LoginWithUpgradeVistor.newInstance();
					break;
			}
			return mFragment;
		}

		// Returns the page title for the top indicator
		@Override
		public CharSequence getPageTitle(int pageIndex) {
			return pageHeader[pageIndex];
		}

		public String getPageHeader(int position) {
			return pageHeader[position];
		}

		/**
		 * A new array must hold at least NUM_ITEMS titles, or getPageTitle throws.
		 */
		public void setPageHeader(String[] pageHeader) {
			this.pageHeader = pageHeader;
		}

	}

}

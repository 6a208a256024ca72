/*
 * Fills a drawer view with three of MainActivity's settings (user, chosenLanguageName and expire)
 * and, once the host calls setUp, ties a DrawerLayout to the action bar's home button through an
 * ActionBarDrawerToggle. The text is filled when the view is made and again each time the drawer
 * opens, so changes made while it was closed show up on the next open. Until setUp has run,
 * mDrawerToggle is null, and the configuration and menu callbacks skip it.
 */
package se.bralelio.ppl_appen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The navigation drawer: the user, the chosen language and the licence's expiry, and entries
 * that call MainActivity's menu methods through android:onClick.
 */
public class NavigationDrawerFragment extends Fragment {
	private ActionBarDrawerToggle mDrawerToggle;
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected is not called for this fragment, and home-button
		// presses never reach the toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// mView has just been set, so this call fills the text; any earlier call returned at once.
		updateView();
		return mView;
	}

	/**
	 * Joins the drawer to the action bar's home button.
	 *
	 * @param fragmentId   id of this fragment in the activity's layout
	 * @param drawerLayout the activity's drawer
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// requireActivity throws when the fragment is not attached, so setUp must come after
		// attachment, and the cast needs an AppCompatActivity host.
		AppCompatActivity activity = (AppCompatActivity) requireActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		// With no support action bar, the toggle is still made and listens to the drawer, but no
		// home button is shown.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// Refreshing on each open shows settings changed by a login or logout that finished while
		// the drawer was closed.
		mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				updateView();
			}
		};
		drawerLayout.addDrawerListener(mDrawerToggle);
		// Posted so that syncState runs after the current main-thread work, once the drawer's open
		// or closed state is settled, and the indicator matches it.
		drawerLayout.post(mDrawerToggle::syncState);
		drawerLayout.closeDrawer(activity.findViewById(fragmentId));
	}

	public void updateView() {
		// getActivity is null once detached, and mView is null before onCreateView; either way
		// nothing is shown.
		MainActivity app = (MainActivity) getActivity();
		if (mView == null || app == null)
			return;
		((TextView) mView.findViewById(R.id.user)).setText(app.getSetting("user"));
		((TextView) mView.findViewById(R.id.language)).setText(app.getSetting("chosenLanguageName"));
		((TextView) mView.findViewById(R.id.expire)).setText(app.getSetting("expire"));
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The toggle consumes the home item by opening or closing the drawer; other items fall
		// through to the superclass.
		return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}
}

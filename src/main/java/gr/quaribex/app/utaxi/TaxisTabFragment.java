/*
 * Shows three child list fragments as tabs of a FragmentTabHost built in onCreateView: all taxis
 * at index 0, active at 1 and closed at 2. onCreate reads from the arguments a taxi id to expand,
 * its status and a starting tab. selectTaxiTab and applyPendingTab are called once the view
 * exists; they use these values to switch tab and then clear them. The other helpers find the
 * current tab's SearchListFragment by the current tab tag and pass on touches or search clearing.
 * Tab backgrounds are repainted after changes, and because tabHost is null outside the view's
 * lifetime, the instance helpers check it before use.
 */
package gr.quaribex.app.utaxi;

import analytics.AnalyticsTracker;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.List;
import java.util.ListIterator;

public class TaxisTabFragment extends Fragment
{
    /**
     * Read from the "Insika_2" preference in onCreateView, default true; selectTaxiTab uses it to
     * choose whether a taxi is matched by getLastUpdate() or by taxiNumber.
     */
    boolean insikaEnabled = false;
    /**
     * Tab index from the "tab_selection" argument, 0 when absent; applyPendingTab sets it to -1
     * once applied, so it takes effect only once.
     */
    private int pendingTab;

	/**
	 * Every tab is reset to the plain background and title colour before the current tab gets the
	 * selected background, so exactly one tab is highlighted; getChildAt(getCurrentTab()) needs at
	 * least one tab.
	 */
	public static void updateTabColors(FragmentTabHost tabHost)
	{
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
		{
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.nav_drawer);
			TextView textView = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			textView.setTextColor(-1);
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.color.nav_drawer_item_selected);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Restores the tab saved under "Tag_ID" by onSaveInstanceState; onCreateView has already
		// built tabHost by this point.
		if (savedInstanceState != null && tabHost != null) {
			tabHost.setCurrentTab(savedInstanceState.getInt("Tag_ID", 0));
		}
		if (savedInstanceState == null) {
			AnalyticsTracker.trackScreen(getActivity(), "demo-taxis-fragment");
		}
        MyApplication.setShiftsResponse(null);
		if (tabHost != null) {
			updateTabColors(tabHost);
		}
		// Keeps the highlight in step when the user changes tab, not only when code does.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				updateTabColors(tabHost);
			}
		});
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
					}
				}, 500);
			}
		};
		r.run();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each argument is read in its own try. If the argument bundle is missing, getArguments()
		// returns null and each read falls back to its own default.
		try
		{
			taxiId = getArguments().getString("taxi_ID");
			if (taxiId == null) {
				taxiId = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			taxiId = "";
		}
		try
		{
			taxiStatus = getArguments().getString("status_of_taxi_to_expand");
			if (taxiStatus == null) {
				taxiStatus = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			taxiStatus = "";
		}
        try
        {
            // Without this argument the value stays 0, so applyPendingTab still selects the first
            // tab.
            pendingTab = getArguments().getInt("tab_selection", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pendingTab = 0;
        }
		setHasOptionsMenu(true);
	}

    private static Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appContext = getActivity();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        insikaEnabled = pref.getBoolean("Insika_2", true);
        tabHost = new FragmentTabHost(getActivity());
        tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_taxis);
        // Adding order sets the indices 0, 1 and 2 that selectTaxiTab and scrollTab rely on; the
        // tags must differ because the current tab tag is used to look up its child fragment.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Taxis_Hired").setIndicator(getString(R.string.tab_taxis_all));
        tabHost.addTab(tab1, TaxisAllFragment.class, (Bundle)null);
        tab1 = tabHost.newTabSpec("Taxis_For_Hire").setIndicator(getString(R.string.tab_taxis_active));
        tabHost.addTab(tab1, ActiveTaxisFragment.class, (Bundle)null);
        tab1 = tabHost.newTabSpec("Taxis_Off").setIndicator(getString(R.string.tab_taxis_closed));
        tabHost.addTab(tab1, ClosedTaxisFragment.class, (Bundle)null);
        try
        {
            // The title is set only when the container is not R.id.vpPager; "options_number"
            // indexes the drawer titles array and reads as 0 when missing.
            if (container.getId() != R.id.vpPager && getArguments() != null)
            {
                int i = getArguments().getInt("options_number");
                String title = getResources().getStringArray(R.array.drawer_options_array_titles)[i];
                getActivity().setTitle(title);
            }
            // Failures in the title and action bar setup are caught, so the tab host is still
            // returned.
            ActionBar actionBar = ((MainActivity)getActivity()).getMainActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(getResources().getDrawable(2131230963));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabHost;
    }

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dropping the reference makes the helpers below do nothing until a new view is created.
		tabHost = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 16908332:
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (tabHost != null) {
			outState.putInt("Tag_ID", tabHost.getCurrentTab());
		}
		super.onSaveInstanceState(outState);
	}

	private FragmentTabHost tabHost;

	public void checkCurrentTab(final String query)
	{
		if (tabHost != null)
        {
            try
            {
                String tag = tabHost.getCurrentTabTag();
                SearchListFragment frag = (SearchListFragment)getChildFragmentManager().findFragmentByTag(tag.toString());
                if (frag != null) {
                    query.matches("");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
	}

	/**
	 * The three touch relays differ only in the fragment method they call: start goes to
	 * enableClickOnDriverIdView, move to enableClickOnShiftButton and end to
	 * enableClickOnShowMapView. A current-tab fragment of another type throws ClassCastException,
	 * which is caught.
	 */
	public void forwardTouchStart(final View view, final int x, final int y)
	{
		if (tabHost != null)
			try
			{
				String currentTag = tabHost.getCurrentTabTag();
				SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(currentTag.toString());
				if (frag != null) {
					frag.enableClickOnDriverIdView(view, x, y);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	public void forwardTouchMove(final View view, final int x, final int y)
	{
		if (tabHost != null)
			try
			{
				String currentTag = tabHost.getCurrentTabTag();
				SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(currentTag.toString());
				if (frag != null) {
					frag.enableClickOnShiftButton(view, x, y);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	public void forwardTouchEnd(final View view, final int x, final int y)
	{
		if (tabHost != null)
			try
			{
				String currentTag = tabHost.getCurrentTabTag();
				SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(currentTag.toString());
				if (frag != null) {
					frag.enableClickOnShowMapView(view, x, y);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Id of the taxi to expand; empty means nothing is pending, and selectTaxiTab clears it once a
	 * list has received it.
	 */
	private String taxiId = "";

	private String taxiStatus = "";

	/**
	 * With a status argument the tab follows it directly: "CLOSED" goes to 2, "FREE" to 1 and
	 * anything else to 0. Without one, the current tab's list is searched for the first taxi whose
	 * field, chosen by insikaEnabled, matches taxiId; that taxi's getLicensePlate() gives the
	 * status, and with no match the tab is unchanged. Example: taxiStatus "FREE" selects tab 1,
	 * and that tab's list is then asked to expand taxiId.
	 */
	public void selectTaxiTab()
	{
		if (!taxiId.matches("") && tabHost != null) {
			try
			{
				if (!taxiStatus.matches(""))
				{
					if (taxiStatus.matches("CLOSED")) {
						tabHost.setCurrentTab(2);
					} else if (taxiStatus.matches("FREE")) {
						tabHost.setCurrentTab(1);
					} else {
						tabHost.setCurrentTab(0);
					}
					updateTabColors(tabHost);
				}
				else
				{
					String tag = tabHost.getCurrentTabTag();
					SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(tag.toString());
					if (frag != null)
					{
						List<TaxiInfo> drivers = frag.getDrivers();
						if (drivers != null) {
							if (insikaEnabled)
							{
								try
								{
									ListIterator<TaxiInfo> litr = drivers.listIterator();
									new TaxiInfo();
									while (litr.hasNext())
									{
										TaxiInfo taxi = litr.next();
										// String.matches compares the whole string against taxiId,
										// read as a regular expression.
										if (taxi.getLastUpdate().matches(taxiId))
										{
											String status = taxi.getLicensePlate();
											if (status.matches("CLOSED")) {
												tabHost.setCurrentTab(2);
											} else if (status.matches("FREE")) {
												tabHost.setCurrentTab(1);
											} else {
												tabHost.setCurrentTab(0);
											}
											break;
										}
									}
									updateTabColors(tabHost);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								try
								{
									ListIterator<TaxiInfo> litr = drivers.listIterator();
									new TaxiInfo();
									while (litr.hasNext())
									{
										TaxiInfo taxi = litr.next();
										if (taxi.taxiNumber.matches(taxiId))
										{
											String status = taxi.getLicensePlate();
											if (status.matches("CLOSED")) {
												tabHost.setCurrentTab(2);
											} else if (status.matches("FREE")) {
												tabHost.setCurrentTab(1);
											} else {
												tabHost.setCurrentTab(0);
											}
											break;
										}
									}
									updateTabColors(tabHost);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						} else return; // Not loaded yet: the list calls onRefresh after its load, which tries again.
					}
				}
				// The lookup is repeated because the tab may have changed above; taxiId is cleared
				// only when a list received it, so a later call can retry.
				String tag = tabHost.getCurrentTabTag();
				SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(tag.toString());
				if (frag != null)
				{
					frag.setExpandItem(taxiId);
					taxiId = "";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    public void applyPendingTab() {
        // pendingTab is reset to -1 only after setCurrentTab succeeds, so a failure leaves it for
        // the next call.
        if (tabHost != null && pendingTab != -1) {
            try {
                tabHost.setCurrentTab(pendingTab);
                updateTabColors(tabHost);
                pendingTab = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public void refreshCurrentTab()
	{
		if (tabHost != null) {
			try
			{
				String tag = tabHost.getCurrentTabTag();
				SearchListFragment frag = (SearchListFragment)this.getChildFragmentManager().findFragmentByTag(tag.toString());
				if (frag != null) {
					frag.clearSearch();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void scrollTab(int arrow)
	{
		// 0 moves one tab left unless already on the first tab and 1 moves one tab right; any
		// other value only repaints the tabs.
		switch (arrow)
		{
		case 0:
			if (tabHost != null && tabHost.getCurrentTab() != 0)
			{
				int current = tabHost.getCurrentTab();
				tabHost.setCurrentTab(current - 1);
			}
			break;
		case 1:
			if (tabHost != null && tabHost.getCurrentTab() != tabHost.getTabWidget().getTabCount())
			{
				int current = tabHost.getCurrentTab();
				tabHost.setCurrentTab(current + 1);
			}
			break;
		}
		if (tabHost != null) {
			updateTabColors(tabHost);
		}
	}
}

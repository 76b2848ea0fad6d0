package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

/**
 * Hosts three tabs in a FragmentTabHost built in onCreateView. The host activity must implement
 * OnBestDriverLoadedListener.
 */
public class BestDriverFragment2 extends Fragment {

    OnBestDriverLoadedListener listener;

    private FragmentTabHost tabHost;
    /**
     * Tab to select once the tab host exists. -1 means nothing is pending.
     */
    private int pendingTabIndex;

    public interface OnBestDriverLoadedListener {
        public void onBestDriverLoaded();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //Restore last state of selected Tab
            if (tabHost != null) {
                // Falls back to the first tab when no "Tag_ID" was saved.
                tabHost.setCurrentTab(savedInstanceState.getInt("Tag_ID", 0));
            }
        }
        super.onActivityCreated(savedInstanceState);

        // Handle pending tab selection now that tabHost is created
        if (tabHost != null && pendingTabIndex != -1) {
            // This runs after the saved-state restore, so a pending index overrides the restored
            // tab. Resetting to -1 makes it apply only once.
            tabHost.setCurrentTab(pendingTabIndex);
            pendingTabIndex = -1;
        }

        // Update tab styles for initial selection
        if (tabHost != null) {
            // The change listener is attached only below, so it never fires for the initial tab.
            // The styles have to be set here.
            updateTabStyles(tabHost);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabStyles(tabHost);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Check if our class implements our Callback Interface
        try {
            // Failing at attach time surfaces a host without the interface before onCreateView
            // calls the listener.
            listener = (OnBestDriverLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBestDriverFragmentLoadedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the first tab (0) when "tab_selection" is absent.
        pendingTabIndex = savedInstanceState == null ? getArguments().getInt("tab_selection", 0) : -1;
        setHasOptionsMenu(true); // Has menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tabHost = new FragmentTabHost(getActivity());
        tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_best_driver);

        // Insertion order fixes the indices: 0 Week, 1 Month, 2 Year. changeTab and the saved
        // "Tag_ID" use these positions.
        tabHost.addTab(tabHost.newTabSpec("Week").setIndicator(getString(R.string.tab_week)),
                BestDriverFragment4.class, null);
        tabHost.addTab(tabHost.newTabSpec("Month").setIndicator(getString(R.string.tab_month)),
                BestDriverFragment3.class, null);
        tabHost.addTab(tabHost.newTabSpec("Year").setIndicator(getString(R.string.tab_year)),
                BestDriverFragment5.class, null);

        /*
           Set out ActionBar Title
           Also if we want to present an Action Bar only when the BestDriver Fragment is
           Launched, this is the right place to call getSupportActionBar and show it
           (and here is also the right place to hide it, when we detach it)
        */
        try {
            // Title and action bar are changed only when this fragment is not placed in the
            // vpPager container.
            if (container.getId() != R.id.vpPager) {
                if (getArguments() != null) {
                    // "options_number" indexes drawer_options_array_titles. An out-of-range value
                    // throws and is caught below, leaving the title unchanged.
                    int position = getArguments().getInt("options_number");
                    String title = getResources().getStringArray(R.array.drawer_options_array_titles)[position];
                    getActivity().setTitle(title);
                }
                androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getMainActionBar();
                if (actionBar != null) {
                    actionBar.setIcon(getResources().getDrawable(R.drawable.ic_drawer));
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
                }
            }
        } catch (Exception e1) {
            // Setup failures are only logged, so the tab host is still returned.
            e1.printStackTrace();
        }

        //Let our Listener (events) to inform us that the BestDriver Fragment is Loaded
        listener.onBestDriverLoaded();

        return tabHost;
    }

    @Override
    public void onDestroyView() {
        // Don't forget to release the fragment scoped TabHost manager
        super.onDestroyView();
        // With the reference cleared, the null checks elsewhere skip tab work until the view is
        // recreated.
        tabHost = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home/up button behaves like back.
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        //Keep Menu Item Position
        if (tabHost != null) {
            // Read back in onActivityCreated.
            bundle.putInt("Tag_ID", tabHost.getCurrentTab());
        }
        super.onSaveInstanceState(bundle);
    }

    public void changeTab(int direction) {
        // Direction 0 moves one tab left and 1 moves one right. Any other value only refreshes the
        // styles.
        if (direction == 0 && tabHost != null && tabHost.getCurrentTab() != 0) {
            tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
        }
        else if (direction == 1 && tabHost != null && tabHost.getCurrentTab() != tabHost.getTabWidget().getTabCount()) {
            tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
        }
        if (tabHost != null) {
            updateTabStyles(tabHost);
        }
    }

    /**
     * Each tab indicator must contain an android.R.id.title TextView, or the cast/call below
     * fails.
     */
    public void updateTabStyles(FragmentTabHost tabHost) {
        //check all tabs to reset all tab styles
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.nav_drawer); // unselected
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
        }
        // set style for selected tabs
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.color.nav_drawer_item_selected);
    }

}

/*
 * Base fragment for searchable driver and taxi lists. It puts a SearchView in the options menu and
 * sends every text change to the subclass's filterByQuery, which does the filtering. The current
 * query and the two static flags go into the saved state. clearSearch resets and drops the view,
 * so the next onCreateOptionsMenu call builds a fresh one. Subclasses override the enableClick and
 * setExpandItem hooks, whose defaults only log.
 */
package gr.quaribex.app.utaxi;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * search object list parent fragmets for taxi/driver list
 *
 */
public abstract class SearchListFragment extends Fragment {
    public static final String tag = SearchListFragment.class.getSimpleName();

    /**
     * Events that a list fragment reports outward through the public callback field: refresh
     * requests, item clicks with their layout, position and list view ids, and shift actions for
     * an object id.
     */
    public interface ListCallbacks {
        public void onRefresh();
        public void onItemClicked(int layoutId, int itemPosition, int listviewId);
        public void onShiftAction(int action, String objectId, String message);
    }
    protected List<TaxiInfo> driverList;
    protected SearchView searchView;
    protected SearchManager searchManager;
    protected Menu menu;
    protected String query = "";

    public ListCallbacks callback;
    /**
     * Static, so the flag is shared by every list fragment instance and outlives any single one;
     * it is also written to the saved state.
     */
    protected static boolean sortByName = false;
    protected static boolean allTaxisOnGoing = false;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        inflater.inflate(R.menu.menu_search, menu);
        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchViewItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchViewItem.getActionView();
        // Ties the view to the activity's searchable configuration, so a submitted query goes
        // through the platform search flow.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        // Puts the last query held in the query field back into the box without submitting it, so
        // reopening the menu shows the earlier text.
        searchView.setQuery(query, false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Runs on every keystroke, so filterByQuery must be cheap enough to call once per
                // character.
                filterByQuery(query);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit handling instead of
                // consuming the event here.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (searchView != null) {
            // Copies the live text into the field first, so the field is updated even when the
            // text is empty and nothing is written to the bundle.
            query = searchView.getQuery().toString();
            if (!TextUtils.isEmpty(query))
                outState.putString("query", query);
        }
        
        outState.putBoolean("sort_by_name", sortByName);
        outState.putBoolean("TAXIS_ALL_ON_GOING", allTaxisOnGoing);

        super.onSaveInstanceState(outState);
    }
    public abstract void filterByQuery(String query);

    public List<TaxiInfo> getDrivers() {
        driverList = MyApplication.getTaxiItems();
        return driverList;
    }
    public void clearSearch() {
        if (searchView != null) {
            try {
                query = "";
                searchView.setIconifiedByDefault(true);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                // With the reference dropped, onSaveInstanceState skips the query until
                // onCreateOptionsMenu installs a new view.
                searchView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setExpandItem(String string) {
        Log.e(tag, "UnImplemented SetExpandItem method on childFragment class!!!!!!!!!!!!!!!");
    }
    public void enableClickOnDriverIdView(View v, int position, int index) {
        Log.d(tag, "UnImplemented EnableClickOnDriverIDView method on childFragment class!!!!!!!!!!!!!!!");
    }
    public void enableClickOnShiftButton(View v, int position, int index) {
        Log.d(tag, "UnImplemented EnableClickOnShiftBtn method on childFragment class!!!!!!!!!!!!!!!");
    }
    public void enableClickOnShowMapView(View v, int position, int index) {
        Log.d(tag, "UnImplemented EnableClickOnShowMapView method on childFragment class!!!!!!!!!!!!!!!");
    }


}

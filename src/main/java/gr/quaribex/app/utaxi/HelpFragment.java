/*
 * Shows the help screen built from an XML preferences resource and tells the hosting activity once
 * its view is built. onAttach stores the activity as the listener, onCreate loads the help content
 * and enables the options menu, and onCreateView sets the title and action bar icon before calling
 * the listener. The home menu item acts as back.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;
import analytics.AnalyticsTracker;

public class HelpFragment extends BaseFragment {

    public interface OnHelpFragmentLoadedListener {
        void onHelpFragmentLoaded();
    }

    OnHelpFragmentLoadedListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tracks the screen only on a fresh start, not when the fragment is restored from saved
        // state, for example after a rotation.
        if (null == savedInstanceState) {
            AnalyticsTracker.trackScreen(getActivity(), "demo-help-fragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement the interface, because
            // onCreateView calls this listener without checking it.
            listener = (OnHelpFragmentLoadedListener) activity;
            } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHelpFragmentLoadedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_help), container, false);

        try {
            // Inside the pager the title is left unchanged; otherwise the options_number argument
            // indexes the drawer titles array, so 2 picks its third entry.
            if (container.getId() != R.id.vpPager) {
                if(getArguments() != null){
                    int i = getArguments().getInt("options_number");
                    String title = getResources().getStringArray(R.array.drawer_options_array_titles)[i];
                    getActivity().setTitle(title);
                }
            }
            ((MainActivity)getActivity()).getSupportActionBar().setIcon(getResources().getDrawable(2131230925));
        } catch (Exception e) {
            // Any failure in the title or icon steps, including a null container or a host that is
            // not MainActivity, is printed and skipped, so the listener below still runs.
            e.printStackTrace();
        }

        listener.onHelpFragmentLoaded();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home button behaves like the system back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Hosts a framework preference hierarchy inside an androidx Fragment by driving a
 * PreferenceManager that is built and called through reflection. onCreate builds the manager.
 * addPreferencesFromResource inflates XML into the current screen and passes it to
 * setPreferenceScreen. That method records that preferences exist and, once onActivityCreated has
 * run, posts a bind to the main-thread handler. Binding attaches the screen to the ListView with
 * id android.R.id.list in the fragment's view, and lifecycle callbacks forward stop, destroy and
 * activity results to the manager's own dispatch methods.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A preference screen hosted in an androidx Fragment: the framework PreferenceFragment lives on
 * android.app.Fragment, which the app's FragmentManager cannot hold. Preferences are inflated
 * from XML by android.preference.PreferenceManager and shown in the ListView
 * {@code @android:id/list} of the fragment's own view. The PreferenceManager members that the
 * framework keeps for its own PreferenceFragment are reached by reflection.
 */
public class BaseFragment extends Fragment {

    /**
     * Passed as the int argument of PreferenceManager's non-public (Activity, int) constructor in
     * newPreferenceManager.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    private static final int MSG_BIND_PREFERENCES = 1;

    private PreferenceManager preferenceManager;
    private ListView list;
    /**
     * Set once setPreferenceScreen accepts a changed, non-null screen; it lets onActivityCreated
     * bind a screen that was added before the view existed.
     */
    private boolean havePrefs;
    /**
     * True after onActivityCreated. Before that, setPreferenceScreen posts no bind, because
     * onActivityCreated will bind anyway.
     */
    private boolean initDone;

    /**
     * Runs binds on the main looper after the current call returns, so a screen set from any
     * lifecycle step is attached later on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, so a subclass calling addPreferencesFromResource in its
        // own onCreate after super.onCreate finds a manager; a reflective failure here throws
        // IllegalStateException.
        preferenceManager = newPreferenceManager(getActivity());
    }

    /** A plain list, for subclasses that do not inflate a layout of their own. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds preferences set before the view existed; later screens are posted by
        // setPreferenceScreen, since initDone is true from here on.
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        list = null;
        // Drops a pending bind so it cannot run against the destroyed view, and clearing list
        // makes getListView look up the next view's list.
        handler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        // Null when no manager exists or the reflective call fails, because invoke turns every
        // error into null.
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        Object changed = invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        // Only a true result from setPreferences counts as a change; a null result from a failed
        // call or a missing manager leaves havePrefs untouched.
        if (Boolean.TRUE.equals(changed) && screen != null) {
            havePrefs = true;
            if (initDone) {
                postBindPreferences();
            }
        }
    }

    /** Inflates the preferences of the XML resource and adds them to the current screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen, possibly null, is passed as the root the inflated preferences go
        // into.
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        // The lookup is cached. It returns null before onCreateView, or when the view has no
        // ListView with android.R.id.list.
        if (list == null) {
            View root = getView();
            if (root != null) {
                View found = root.findViewById(android.R.id.list);
                if (found instanceof ListView) {
                    list = (ListView) found;
                }
            }
        }
        return list;
    }

    private void postBindPreferences() {
        // At most one bind message is queued, so several screen changes in a row bind only once.
        if (!handler.hasMessages(MSG_BIND_PREFERENCES)) {
            handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        ListView listView = getListView();
        // Does nothing while no screen is set or no list is present, for example after
        // onDestroyView.
        if (screen != null && listView != null) {
            screen.bind(listView);
        }
    }

    private static PreferenceManager newPreferenceManager(Activity activity) {
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class);
            // The constructor is not public, so it must be made accessible before use.
            c.setAccessible(true);
            return c.newInstance(activity, FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager cannot be created", e);
        }
    }

    /**
     * Calls a method declared on PreferenceManager itself, by name and parameter types. It returns
     * null when the manager is null or any reflective step throws, after printing the stack trace,
     * so callers must read null as failure.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        if (preferenceManager == null) {
            return null;
        }
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(preferenceManager, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

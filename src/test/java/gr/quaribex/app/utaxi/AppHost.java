package gr.quaribex.app.utaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import backend.BackendServer;
import com.google.android.gms.maps.MapHand;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host under Robolectric, as a device would be: it starts the backend stand-in, points
 * the app's server setting at it (as the settings screen does), launches the launcher activity,
 * starts the activities the app asks for, hands results back, and performs a person's steps.
 */
public class AppHost {

    public final BackendServer server;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<IntentForResult> requests = new ArrayDeque<>();

    public AppHost() throws Exception {
        freshProcess();
        server = BackendServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Insika_2", false).putInt("URL_SERVER_ID", 2).putString("ServerUrl", server.url()).commit();
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashFlipperActivity.class), null);
    }

    /**
     * A device starts each run in a new process; Robolectric keeps the app's static fields from the
     * previous test, so the app's statics (answers cached in MyApplication) go back to their start.
     */
    private static void freshProcess() throws Exception {
        for (java.lang.reflect.Field field : MyApplication.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod) || field.getName().equals("instance")) continue;
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
    }

    public Activity activity() {
        return stack.peek().get();
    }

    /** Signs in with the stand-in's account and waits for the main screen. */
    public AppHost signIn() {
        tap("buttonSignIn");
        type("editTextUserName", "owner");
        type("editTextPassword", "secret");
        tap("buttonSignIn");
        return this;
    }

    private void launch(Intent intent, IntentForResult request) {
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
        requests.push(request == null ? new IntentForResult(intent, -1, null) : request);
        settle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the network, tasks and started activities are done. */
    public AppHost settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = follow();
            quiet = changed || !shadowOf(Looper.getMainLooper()).isIdle() || requestsOpen() ? 0 : quiet + 1;
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** True while the app's Volley queue holds a request whose answer is not yet delivered. */
    private static boolean requestsOpen() {
        try {
            java.lang.reflect.Field queueField = MyApplication.class.getDeclaredField("requestQueue");
            queueField.setAccessible(true);
            Object queue = queueField.get(MyApplication.getInstance());
            if (queue == null) return false;
            java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            java.util.Set<?> requests = (java.util.Set<?>) current.get(queue);
            synchronized (requests) {
                return !requests.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Starts what the top activity started and closes what finished, handing back its result. */
    private boolean follow() {
        Activity top = activity();
        IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            launch(started.intent, started);
            return true;
        }
        if (top.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.pop();
            IntentForResult request = requests.pop();
            int code = shadowOf(top).getResultCode();
            Intent data = shadowOf(top).getResultIntent();
            done.pause().stop().destroy();
            if (request.requestCode >= 0) shadowOf(activity()).receiveResult(request.intent, code, data);
            stack.peek().resume();
            return true;
        }
        return false;
    }

    /** The last dialog still showing (a dialog opened from another one may have closed already). */
    private static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    private View root() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    /** The app's id of this name. */
    private int id(String idName) {
        return activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
    }

    public View view(String idName) {
        int id = id(idName);
        View view = root().findViewById(id);
        if (view == null) view = activity().findViewById(id);
        if (view == null) throw new AssertionError("No view " + idName + " on " + texts());
        return view;
    }

    public AppHost tap(String idName) {
        view(idName).performClick();
        return settle();
    }

    /** Taps the shown view with this text: a list row through its list, anything else by click. */
    public AppHost tapText(String text) {
        View view = find(root(), text);
        if (view == null) throw new AssertionError("No text " + text + " on " + texts());
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView && !(parent instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return settle();
            }
            if (child.isClickable()) break;
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        return settle();
    }

    /** Long-presses the shown list row or view with this text, as a person does: a context menu may open. */
    public AppHost longPressText(String text) {
        View view = find(root(), text);
        if (view == null) throw new AssertionError("No text " + text + " on " + texts());
        while (!(view.getParent() instanceof AdapterView) && !view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        return settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view on screen (in the visible part of the window) that is wanted: a pager holds a view per page. */
    private static View onScreen(View view, Predicate<View> wanted) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return null;
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = onScreen(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger on the window: down at this point of the view, moved sideways by dx, then up. */
    private AppHost touch(View view, float x, float y, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (dx == 0 && action == MotionEvent.ACTION_MOVE) continue;
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, at[0] + x + dx * Math.min(i, 10) / 10, at[1] + y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400)); // a tap is single after the double-tap timeout
        return settle();
    }

    /** Drags what is shown under the middle of the view with this id sideways by these pixels (a chart pans). */
    public AppHost drag(String idName, int pixels) {
        int id = id(idName);
        View view = onScreen(root(), v -> v.getId() == id);
        if (view == null) throw new AssertionError("No view " + idName + " on screen");
        return touch(view, view.getWidth() / 2f, view.getHeight() / 2f, pixels);
    }

    private View mapView() {
        View map = onScreen(root(), MapHand::isMapView);
        if (map == null) throw new AssertionError("No map on " + texts());
        return map;
    }

    /** Taps the shown map at the marker whose title begins with this text. */
    public AppHost tapMarker(String title) {
        View map = mapView();
        float[] at = MapHand.markerPlace(map, title);
        return touch(map, at[0], at[1], 0);
    }

    /** Taps the info window open on the shown map, that of the marker whose title begins with this text. */
    public AppHost tapInfoWindow(String title) {
        View map = mapView();
        float[] at = MapHand.infoWindowPlace(map, title);
        return touch(map, at[0], at[1], 0);
    }

    /** Taps the shown map at this point. */
    public AppHost tapMap(double latitude, double longitude) {
        View map = mapView();
        float[] at = MapHand.place(map, new LatLng(latitude, longitude));
        return touch(map, at[0], at[1], 0);
    }

    public AppHost type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        return settle();
    }

    public AppHost select(String idName, int position) {
        ((AdapterView<?>) view(idName)).setSelection(position);
        return settle();
    }

    /** Swipes a pager by this many pages (negative: back), as a fling ends. */
    public AppHost swipe(String idName, int pages) {
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) view(idName);
        pager.setCurrentItem(pager.getCurrentItem() + pages, true);
        return settle();
    }

    /** Sets the open date picker dialog to this date (month 0-based) and confirms it. */
    public AppHost pickDate(int year, int month, int day) {
        android.app.DatePickerDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.DatePickerDialog && shown.isShowing()) dialog = (android.app.DatePickerDialog) shown;
        }
        if (dialog == null) throw new AssertionError("No date picker on " + texts());
        dialog.updateDate(year, month, day);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return settle();
    }

    /** Picks this row of the action bar's drop-down list (list navigation), as a tap on it does. */
    public AppHost listNavigation(int position) {
        ((androidx.appcompat.app.AppCompatActivity) activity()).getSupportActionBar().setSelectedNavigationItem(position);
        return settle();
    }

    public AppHost menu(String idName) {
        shadowOf(activity()).clickMenuItem(id(idName));
        return settle();
    }

    /** Taps the action bar's search icon and types the query, as a person does. */
    public AppHost search(String text) {
        android.view.MenuItem item = shadowOf(activity()).getOptionsMenu().findItem(id("action_search"));
        androidx.appcompat.widget.SearchView view = (androidx.appcompat.widget.SearchView) item.getActionView();
        if (!item.expandActionView()) view.setIconified(false); // an item that doesn't collapse opens on its icon's tap
        view.setQuery(text, false);
        return settle();
    }

    /** Opens the main screen's drawer as a tap on the app icon does, and lets it slide open. */
    public AppHost openDrawer() {
        menu("android:home");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return settle();
    }

    /** Picks a row of the main screen's drawer, as a tap on it does. */
    public AppHost drawer(int row) {
        AdapterView<?> drawer = (AdapterView<?>) view("left_drawer_child");
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        return settle();
    }

    /** Lets a second pass, as a person waits (delayed work such as the first-run tips comes). */
    public AppHost waitSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return settle();
    }

    /** Answers the app's last permission request as a person tapping Allow. */
    public AppHost allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) throw new AssertionError("No permission request on " + texts());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return settle();
    }

    public AppHost back() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else activity().onBackPressed();
        return settle();
    }

    /** Recreates the running activity with its saved state, as a configuration change does. */
    public AppHost recreate() {
        stack.peek().recreate();
        return settle();
    }

    /** Hands the running activity a new intent with these extras, as a notification tap does. */
    public AppHost newIntent(String key, boolean value) {
        Intent intent = new Intent(activity(), activity().getClass()).putExtra(key, value);
        stack.peek().pause().newIntent(intent).resume(); // as Android delivers it to a running activity
        return settle();
    }

    /** The texts shown on the screen (and an open dialog), in layout order, and the last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), texts);
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        if (ShadowToast.getTextOfLatestToast() != null) texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Saves the window as a PNG, with an open dialog over it as the window manager places it. */
    public void screenshot(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            android.view.WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((int) (255 * attributes.dimAmount), 0, 0, 0));
            }
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void close() {
        server.stop();
    }
}

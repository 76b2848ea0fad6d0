package gr.quaribex.app.utaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import backend.BackendServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        server = BackendServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Insika_2", false).putInt("URL_SERVER_ID", 2).putString("ServerUrl", server.url()).commit();
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashFlipperActivity.class), null);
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
            quiet = changed || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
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

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    public View view(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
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

    public AppHost type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        return settle();
    }

    public AppHost select(String idName, int position) {
        ((AdapterView<?>) view(idName)).setSelection(position);
        return settle();
    }

    public AppHost menu(String idName) {
        shadowOf(activity()).clickMenuItem(activity().getResources().getIdentifier(idName, "id", activity().getPackageName()));
        return settle();
    }

    /** Picks a row of the main screen's drawer, as a tap on it does. */
    public AppHost drawer(int row) {
        AdapterView<?> drawer = (AdapterView<?>) view("left_drawer_child");
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        return settle();
    }

    public AppHost back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else activity().onBackPressed();
        return settle();
    }

    /** Hands the running activity a new intent with these extras, as a notification tap does. */
    public AppHost newIntent(String key, boolean value) {
        Intent intent = new Intent(activity(), activity().getClass()).putExtra(key, value);
        stack.peek().newIntent(intent);
        return settle();
    }

    /** The texts shown on the screen (and an open dialog), in layout order, and the last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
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

    /** Saves the window as a PNG. */
    public void screenshot(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void close() {
        server.stop();
    }
}

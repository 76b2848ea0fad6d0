/*
 * Each test signs in through its own AppHost, drives one drawer row or the rating prompt, and
 * closes the host in a finally block, as the class has no @After. Results are read from the
 * screen, from the activity's started intents and from the default shared preferences. The rating
 * prompt is found through ShadowAlertDialog's latest dialog, narrowed to a showing one titled
 * "Rate the app"; its buttons are clicked directly and followed by settle().
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (row 8) with the profile edit, feedback (row 9), sign out (row 10) and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The app's default preferences, so a test can seed values before signing in and read what the
     * app stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void editedNameIsSavedAndShownInTheDrawerAfterTheRestart() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            // Upload and then OK on the following dialog lead to the sign-in screen; signing in
            // again must show the new first name in the drawer header.
            host.drawer(8).tap("buttonModify").type("editTextfirstnameInput", "Anna").tap("btn_upload").tapText("OK");
            assertTrue(host.activity() instanceof LoginActivity);
            host.tap("buttonSignIn");
            assertEquals("Anna Fleet", ((TextView) host.view("textuserinfo")).getText().toString());
        } finally {
            host.close();
        }
    }

    @Test
    public void laterKeepsTheNewValuesOnTheSettingsScreen() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            host.drawer(8).tap("buttonModify").type("editTextfirstnameInput", "Anna")
                    .type("editTextPhoneNumberInput", "+30 6900000000").tap("btn_upload").tapText("Later");
            assertTrue(host.activity() instanceof MainActivity);
            assertEquals("Anna", ((TextView) host.view("toolbarDriverText1Value")).getText().toString());
            assertEquals("+30 6900000000", ((TextView) host.view("toolbarDriverText6Value")).getText().toString());
        } finally {
            host.close();
        }
    }

    @Test
    public void cancelLeavesTheProfileAsItWas() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            host.drawer(8).tap("buttonModify").type("editTextfirstnameInput", "Anna").tap("btn_cancel");
            assertTrue(host.activity() instanceof MainActivity);
            // The first name from before the edit must still be shown.
            assertEquals("Maria", ((TextView) host.view("toolbarDriverText1Value")).getText().toString());
        } finally {
            host.close();
        }
    }

    @Test
    public void feedbackSendsAnEmailWithTheUserAndVersion() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            host.drawer(9);
            // Feedback starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT; that
            // text carries the user's name and the app version.
            Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, email.getAction());
            String text = email.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Username: Maria Fleet") && text.contains("App Version: "));
        } finally {
            host.close();
        }
    }

    @Test
    public void signOutReturnsToSignInAndForgetsThePassword() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            host.drawer(10);
            assertTrue(host.activity() instanceof LoginActivity);
            assertEquals("", prefs().getString("password", null));
            // The default of true makes a missing key fail, so the app must have stored false.
            assertFalse(prefs().getBoolean("keep_me_signed_in", true));
        } finally {
            host.close();
        }
    }

    @Test
    public void ratingPromptShowsAtTheStoredNumberOfStartsAndItsButtonsMoveIt() throws Exception {
        AppHost host = new AppHost();
        try {
            // Seeded before signIn so the value is in place when the overview first shows.
            prefs().edit().putInt("RANKING", 2).commit();
            host.signIn();
            // The neutral button must store MAX_RANKING as 5; the next start then shows no prompt
            // and the one after shows it again.
            ratingPrompt().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            host.settle();
            assertEquals(5, prefs().getInt("MAX_RANKING", 0));
            host.drawer(10).tap("buttonSignIn");
            assertNull(ratingPrompt());
            host.drawer(10).tap("buttonSignIn");
            ratingPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            host.settle();
            // The negative button on the second prompt must store MAX_RANKING as 55.
            assertEquals(55, prefs().getInt("MAX_RANKING", 0));
        } finally {
            host.close();
        }
    }

    @Test
    public void okOnTheRatingPromptDoesNotAskAgainWhenTheOverviewShowsAgain() throws Exception {
        AppHost host = new AppHost();
        try {
            prefs().edit().putInt("RANKING", 2).commit();
            host.signIn();
            ratingPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Drawer row 1 then row 0 leaves the overview and shows it again; after OK the prompt
            // must not return.
            host.settle().drawer(1).drawer(0);
            assertNull(ratingPrompt());
        } finally {
            host.close();
        }
    }

    /** The rating prompt if it is showing. */
    private static AlertDialog ratingPrompt() {
        // The latest alert can be dismissed or another dialog, hence the isShowing and title
        // checks; null means no rating prompt is showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return shadowOf(dialog).getTitle().toString().equals("Rate the app") ? dialog : null;
    }
}

/*
 * Signs in through AppHost and checks the screen it lands on: the overview fragment in the content
 * frame, the overview's income label, and the drawer header's user name, photo and row count. The
 * host is closed in finally, so a failed assertion still shuts it down.
 */
package gr.quaribex.app.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: sign-in against the stand-in opens the main screen with its drawer and the overview. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signInShowsOverviewAndTheUsersNameAndPhotoInTheDrawer() throws Exception {
        AppHost host = new AppHost().signIn();
        try {
            assertTrue(host.activity() instanceof MainActivity);
            assertEquals("FRAGMENT_OVERVIEW", ((AppCompatActivity) host.activity()).getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getTag());
            assertTrue(host.texts().toString(), host.texts().contains("Total income"));
            assertEquals("Maria Fleet", ((TextView) host.view("textuserinfo")).getText().toString());
            assertNotNull(((ImageView) host.view("userIcon")).getDrawable());
            // The drawer list adapter must report exactly eleven rows, so adding or removing a
            // drawer entry changes this number.
            assertEquals(11, ((ListView) host.view("left_drawer_child")).getAdapter().getCount());
        } finally {
            host.close();
        }
    }
}

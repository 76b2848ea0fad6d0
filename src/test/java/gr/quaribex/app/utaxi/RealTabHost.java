package gr.quaribex.app.utaxi;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs in a list of their own and never put
 * their indicators into the TabWidget, as a device does. These shadows, named in
 * robolectric.properties, replace them and implement nothing, so the framework's TabHost runs as on
 * a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

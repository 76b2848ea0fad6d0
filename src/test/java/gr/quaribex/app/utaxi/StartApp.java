package gr.quaribex.app.utaxi;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in its host with the backend stand-in and performs
 * the steps given in -Dsteps, separated by ";": tap:ID, text:TEXT, type:ID=TEXT, select:ID=N,
 * menu:ID, nav:N (row of the action bar's drop-down list), open (the drawer), drawer:N, swipe:ID=PAGES (back when negative), date:YYYY=MM-DD (in the open date picker),
 * back, allow (a permission), intent:KEY=true, wait (a second passes), search:TEXT, hold:TEXT (a long press),
 * drag:ID=PX (a chart, sideways), marker:TITLE, info:TITLE (its info window), point:LAT,LNG (the map). After each
 * step it prints the texts shown and
 * saves target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        String steps = System.getProperty("steps", "");
        int n = 0;
        report(host, n, "start");
        for (String step : steps.split(";")) {
            if (step.isBlank()) continue;
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step.trim();
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
            switch (verb) {
                case "tap": host.tap(arg); break;
                case "text": host.tapText(arg); break;
                case "type": host.type(key, value); break;
                case "select": host.select(key, Integer.parseInt(value)); break;
                case "menu": host.menu(arg); break;
                case "nav": host.listNavigation(Integer.parseInt(arg)); break;
                case "swipe": host.swipe(key, Integer.parseInt(value)); break;
                case "date": host.pickDate(Integer.parseInt(key), Integer.parseInt(value.split("-")[0]) - 1, Integer.parseInt(value.split("-")[1])); break;
                case "open": host.openDrawer(); break;
                case "drawer": host.drawer(Integer.parseInt(arg)); break;
                case "back": host.back(); break;
                case "allow": host.allow(); break;
                case "intent": host.newIntent(key, Boolean.parseBoolean(value)); break;
                case "wait": host.waitSecond(); break;
                case "search": host.search(arg); break;
                case "hold": host.longPressText(arg); break;
                case "drag": host.drag(key, Integer.parseInt(value)); break;
                case "marker": host.tapMarker(arg); break;
                case "info": host.tapInfoWindow(arg); break;
                case "point": host.tapMap(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            report(host, ++n, step);
        }
        host.close();
    }

    private static void report(AppHost host, int n, String step) throws Exception {
        File file = new File("target/start/step-" + n + ".png");
        host.screenshot(file);
        System.out.println("== " + n + " " + step + " [" + host.activity().getClass().getSimpleName() + "] " + file);
        System.out.println("   " + String.join(" | ", host.texts()));
    }
}

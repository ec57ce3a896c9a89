package launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selmevik.bell.MxActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher, a stand-in for Android's launcher with Robolectric as Android's
 * host: it starts MxActivity (create, start, resume) with the intent given on the command line,
 * runs the main looper for 4 s so that the app's delayed forwards reach the native side, then
 * pauses and stops it. It creates no app class itself.
 *
 * Usage: Launcher ACTION [--data URI] [--text TEXT] [--extra KEY=VALUE]...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String kArgs = "launcher.args";

    public static void main(String[] args) {
        // Robolectric loads this class anew in its sandbox, so the arguments go through a property.
        System.setProperty(kArgs, String.join("\0", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        String[] args = System.getProperty(kArgs).split("\0");
        Intent intent = new Intent(args[0]);
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) {
                intent.setData(Uri.parse(args[i + 1]));
            } else if (args[i].equals("--text")) {
                intent.putExtra(Intent.EXTRA_TEXT, args[i + 1]);
            } else if (args[i].equals("--extra")) {
                String[] pair = args[i + 1].split("=", 2);
                intent.putExtra(pair[0], pair[1]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ActivityController<MxActivity> controller = Robolectric.buildActivity(MxActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        controller.pause().stop();
    }
}

package host;

import com.ralroza.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: launches the app on the stand-in media library with a few songs, allows
 * storage access as the user would, and writes what the screen shows to
 * target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.installLibrary();
        Host.addSampleSongs();
        MainActivity activity = Host.startMain(true).get();
        Host.waitFor(() -> false);
        File png = Host.screenshot(activity, new File("target/screenshots/main.png"));
        System.out.println("The main screen is in " + png.getAbsolutePath());
    }
}

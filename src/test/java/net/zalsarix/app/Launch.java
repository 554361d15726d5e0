package net.zalsarix.app;

import android.widget.TextView;

import net.zalsarix.app.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (`mvn -q test -Dtest=Launch`): Robolectric boots App from the manifest, this
 * opens the launcher activity and prints the screen's text and the in-app log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.label)).getText());
        System.out.println("In-app log:\n" + Log.getLogStringBuilder());
    }
}

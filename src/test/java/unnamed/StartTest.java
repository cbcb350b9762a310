package unnamed;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import mdmt.sabp.free.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void otherAbiShowsIncompatibleMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.contentView instanceof MessageView);
    }
}

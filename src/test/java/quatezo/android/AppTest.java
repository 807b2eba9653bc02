package quatezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quatezo.android.app.ecotel.R;
import quatezo.android.navigation.MainPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startShowsTheVersionWithTheTitleBar() {
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar).getVisibility());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.titleBar).getParent()).getOrientation());
        // the home item finishes the activity
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenTakesTheTabletLayout() {
        MainPhoneActivity activity = Robolectric.setupActivity(MainPhoneActivity.class);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.titleBar).getParent()).getOrientation());
    }
}

package com.zenmevik.yehrishtakehlatahai;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class UiProbeTmp extends ActivityStartTest {
    @Test public void probe() {
        Audio568680 a = Robolectric.buildActivity(Audio568680.class).setup().get();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (String.valueOf(i.getAction()).endsWith("LOAD")) {
                Robolectric.buildIntentService(Audio568680_PlaylistManager.class, i).create().handleIntent().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Toolbar t = a.findViewById(R.id.toolbar);
        android.view.MenuItem r = t.getMenu().findItem(R.id.refresh);
        System.out.println("PROBE " + r.isActionViewExpanded() + " " + r.getActionView().isShown());
    }
}

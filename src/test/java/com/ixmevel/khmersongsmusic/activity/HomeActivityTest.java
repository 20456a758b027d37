package com.ixmevel.khmersongsmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void showsFourTabsWithIconsAndFirstTitle() throws Exception {
        TestSupport.registerDevice();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] glyphs = {"\u2302", "\u25B6", "\u2605", "\u263A"};
        for (int i = 0; i < 4; i++) {
            assertEquals(glyphs[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        assertEquals("Home", ((Toolbar) activity.findViewById(R.id.toolbar_home)).getTitle());
    }
}

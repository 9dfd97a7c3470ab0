/*
 * Checks app view and link helpers under Robolectric by driving them with faked device state and
 * reading back what they produced. For the store link, open() sets a device maker and registers
 * fake activities for chosen URI schemes. It then runs the link action and returns the URI of the
 * activity it started. Other tests change screen qualifiers, attach and detach views, or read
 * Glide's settings.
 */
package com.landavia.mp3.nolemot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package id that every expected store URI must carry.
     */
    final String id = "com.landavia.mp3.nolemot";

    /** Runs the store link on a device of that maker where apps take the schemes; the URI opened. */
    String open(String maker, String... schemes) {
        // The maker is saved before the change and restored in the finally block, so later tests
        // see the real value even if runIntent throws.
        String old = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        // With activity checking on, starting an intent that no registered activity resolves fails
        // instead of being recorded, which is what lets the no-handler case be tested.
        shadowOf(app).checkActivities(true);
        for (String s : schemes) {
            // Each scheme gets its own fake component with a VIEW and DEFAULT filter, so only
            // intents with that scheme resolve.
            ComponentName c = new ComponentName("x." + s, "x." + s + ".A");
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme(s);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        try {
            new Googleplay_1614674670_f0ef19ca25().runIntent(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", old);
        }
        // No started activity gives null, which the no-handler case expects.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void playLinkOpensMarketElseWebElseToast() {
        // With no handlers nothing starts and a toast is shown instead. Each later case registers
        // one scheme only, so it shows which URI is used when just that scheme can be opened.
        assertNull(open("Google"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertEquals("http://play.google.com/store/apps/details?id=" + id, open("Google", "http"));
        assertEquals("market://details?id=" + id, open("Google", "market"));
    }

    @Test
    public void amazonAndHuaweiOpenTheirStores() {
        // The maker selects the store: Amazon devices get Amazon's web or amzn URI, and HUAWEI
        // devices get an appmarket URI.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + id, open("Amazon", "http"));
        assertEquals("amzn://apps/android?p=" + id, open("Amazon", "amzn"));
        assertEquals("appmarket://details?id=" + id, open("HUAWEI", "appmarket"));
    }

    @Test
    public void storeIdRule() {
        // The id is the value of the id parameter up to the next '&', and it is empty when there
        // is no id parameter. Without an id, resolveStoreUri gives null.
        assertEquals("a.b", MarketLinks.extractId("details?id=a.b&hl=en"));
        assertEquals("", MarketLinks.extractId("details?q=a"));
        assertEquals("appmarket://details?id=a", MarketLinks.resolveStoreUri(app, "details?id=a"));
        assertNull(MarketLinks.resolveStoreUri(app, "details?q=a"));
    }

    @Test
    public void glideModuleDecodesArgb8888() throws Exception {
        // The decode format is read from a private field by reflection, because it is checked on
        // the Glide instance built for this app.
        Field f = Glide.class.getDeclaredField("decodeFormat");
        f.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, f.get(Glide.get(app)));
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-xhdpi")
    public void gridSpansByWidthAfterLayout() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        RecyclerView rv = new RecyclerView(a);
        ColumnGridLayoutManager lm = new ColumnGridLayoutManager(a, 3);
        rv.setLayoutManager(lm);
        root.addView(rv, new FrameLayout.LayoutParams(1800, 100));
        // Before layout the span count is still the 3 given to the constructor. Only after the
        // main looper runs the layout pass does the 1800 px width give 5.
        assertEquals(3, lm.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, lm.getSpanCount());
        // Detaching and reattaching at the same width keeps 5 spans.
        root.removeView(rv);
        root.addView(rv, new FrameLayout.LayoutParams(1800, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, lm.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-xhdpi")
    public void referenceWidthIsShorterSide() {
        // 900dp by 600dp at xhdpi (2x) is 1800 by 1200 px, and the shorter side gives 1200.
        assertEquals(1200, DisplayUtils.getReferenceWidth(app));
        // Switching to portrait leaves the result at 1200, so orientation does not change it.
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(1200, DisplayUtils.getReferenceWidth(app));
    }

    @Test
    public void detachedRecyclerDropsAdapter() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new DetachingRecyclerView(a);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // With zero items no view holder is ever requested, so the null return is never
            // reached.
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            public int getItemCount() { return 0; }
        });
        a.setContentView(rv);
        ((ViewGroup) rv.getParent()).removeView(rv);
        assertNull(rv.getAdapter());
    }

    @Test
    public void checkboxTitleWraps() {
        TextView t = new TextView(app);
        t.setId(android.R.id.title);
        // The title starts single-line, so the assertion shows that binding the preference turns
        // that off.
        t.setSingleLine(true);
        FrameLayout v = new FrameLayout(app);
        v.addView(t);
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(v));
        assertFalse(t.isSingleLine());
    }
}

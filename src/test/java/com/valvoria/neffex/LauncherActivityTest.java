/*
 * Checks LauncherActivity and its helpers under Robolectric. The launcher's RecyclerView is
 * measured and laid out by hand so its child views exist; then entry texts, taps and the next
 * started activity are read. Other tests cover MarketLinks parsing, ColumnGridLayoutManager's span
 * count under two configurations, Glide's decode format read by reflection, and
 * CustomCheckboxPreference's title wrapping.
 */
package com.valvoria.neffex;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Lays the list out at an exact width and a 4000 px height, tall enough that every entry gets
     * a child view the tests can read.
     */
    private static RecyclerView laidOut(LauncherActivity launcher, int width) {
        RecyclerView entries = launcher.findViewById(R.id.launcher_entries);
        entries.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, width, 4000);
        return entries;
    }

    @Test
    public void listsEveryScreenAndTheStoreLinkAndOpensAScreenOnATap() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = laidOut(launcher, 1080);
        // 13 entries, with the store link last at index 12.
        assertEquals(13, entries.getChildCount());
        assertEquals(launcher.getString(R.string.Audioplayer_1581750156_2024098c5c_title),
                ((TextView) entries.getChildAt(2)).getText().toString());
        assertEquals(launcher.getString(R.string.Googleplay_1581750157_74738c6205_title),
                ((TextView) entries.getChildAt(12)).getText().toString());
        entries.getChildAt(2).performClick();
        assertEquals(Audioplayer_1581750156_2024098c5c.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static void resolvable(LauncherActivity launcher, String uri) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.View";
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void storeEntryOpensTheMarketLinkOrTheWebPageWhenNoAppTakesIt() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = laidOut(launcher, 1080);
        // With checkActivities on, startActivity throws for an intent nothing resolves, so the
        // launcher must choose a link that resolves.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.valvoria.neffex";
        // Only the web link resolves at first, so the tap falls back to the web page. Once the
        // market link resolves too, the same tap opens that link instead.
        resolvable(launcher, web);
        entries.getChildAt(12).performClick();
        assertEquals(web, shadowOf(launcher).getNextStartedActivity().getDataString());

        resolvable(launcher, "market://details?id=com.valvoria.neffex");
        entries.getChildAt(12).performClick();
        assertEquals("market://details?id=com.valvoria.neffex", shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketLinksReadTheAppIdAndTheAlternativeStore() {
        // The id is the value after "id=", cut at the next "&", and is empty when there is no id
        // parameter.
        assertEquals("com.valvoria.neffex", MarketLinks.extractAppId("details?id=com.valvoria.neffex"));
        assertEquals("a.b", MarketLinks.extractAppId("details?id=a.b&referrer=x"));
        assertEquals("", MarketLinks.extractAppId("developer?name"));
        assertEquals("", MarketLinks.getAlternativeStoreUrl(RuntimeEnvironment.getApplication(), "details?id=a.b"));
    }

    @Test
    public void gridKeepsTheDefaultSpanCountOnANarrowScreen() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = laidOut(launcher, 2400);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) entries.getLayoutManager();
        // Without the multi-column qualifiers, the requested default of 2 columns is kept.
        assertEquals(2, grid.computeSpanCount(2));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp")
    public void gridGrowsTheSpanCountOnAWideMultiColumnScreenAndDropsTheAdapterWhenDetached() {
        // The qualifiers give a 1200 by 800 dp screen with an 800 dp smallest width.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        RecyclerView entries = laidOut(controller.get(), 2400);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) entries.getLayoutManager();
        // 600dp shared by 2 columns at density 1 is 300 px an item: 2400 px fit 8.
        assertTrue(DisplayUtils.isMultiColumnLayout(controller.get()));
        assertEquals(8, grid.computeSpanCount(2));
        ((FrameLayout) entries.getParent()).removeView(entries);
        // The list was removed from its parent just above; detaching it must have cleared its
        // adapter.
        assertNull(entries.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndTakesItsDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton, picking up the app's module. The chosen format sits in a
        // private field, read here by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void checkboxPreferenceTitleWrapsWhenBound() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout item = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // Single-line is set first, so a max-lines value other than 1 afterwards shows that
        // onBindViewHolder lifted it.
        title.setSingleLine(true);
        item.addView(title);
        // The holder wraps the frame, so the preference finds the title by android.R.id.title.
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.getMaxLines() == 1);
    }
}

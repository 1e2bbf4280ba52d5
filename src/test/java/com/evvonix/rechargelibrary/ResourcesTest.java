/*
 * Checks that the SDK's resources match what its code expects. The first test compares
 * CPResourceUtil's name lookups with the generated R ids. The second reads every main source file,
 * inflates each layout the code names and indexes the inflated views by id name. It then checks
 * each cast findViewById call against a view of that id name.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void namesResolveToTheIdsThatRJavaHolds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.lntsdk_alh, CPResourceUtil.getDrawableId(context, "lntsdk_alh"));
        assertEquals(R.attr.codeTextSize, context.getResources().getIdentifier("codeTextSize", "attr", context.getPackageName()));
    }

    /** Each layout the code opens inflates and holds every view the code finds in it, of the class it casts to. */
    @Test
    public void layoutsHoldTheViewsTheCodeCasts() throws Exception {
        StringBuilder code = new StringBuilder();
        // A path relative to the working directory; the text of every .java file beneath it is
        // joined into one string.
        for (Path p : (Iterable<Path>) Files.walk(Paths.get("004_com/src/main/java"))::iterator) {
            code.append(p.toString().endsWith(".java") ? Files.readString(p) : "");
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        Map<String, List<View>> views = new HashMap<>();
        // Catches both ways the code names a layout: getLayoutId(context, "name") in group 1, or a
        // "name", "layout" pair passed to getIdentifier in group 2.
        Matcher m = Pattern.compile("getLayoutId\\(\\s*\\w+\\s*,\\s*\"(\\w+)\"|\"(\\w+)\"\\s*,\\s*\"layout\"").matcher(code);
        while (m.find()) {
            // Inflated without a parent. A layout named twice is inflated twice, so a name can map
            // to several views.
            collect(inflater.inflate(CPResourceUtil.getLayoutId(activity, m.group(1) != null ? m.group(1) : m.group(2)), null), views);
        }
        // Matches a cast right before findViewById whose argument is an id found by name, through
        // CPResourceUtil.getId or getIdentifier. For example, (TextView)
        // findViewById(CPResourceUtil.getId(this, "lntsdk_card_id")) gives TextView in group 1 and
        // lntsdk_card_id in group 2.
        m = Pattern.compile("\\((\\w+)\\)\\s*(?:[\\w.]+?\\s*\\.\\s*)?findViewById\\(\\s*(?:CPResourceUtil\\s*\\.\\s*getId\\(\\s*[\\w.]+\\s*,"
                + "|[\\w.()\\s]*?getIdentifier\\()\\s*\"(\\w+)\"").matcher(code);
        int found = 0;
        for (; m.find(); found++) {
            Class<?> type = load(m.group(1));
            // Every id the code looks up must exist in some inflated layout.
            assertNotNull(m.group(2), views.get(m.group(2)));
            for (View v : views.get(m.group(2))) {
                boolean bg = Drawable.class.isAssignableFrom(type); // of the background, null where the code sets it
                // For a Drawable cast, the background is checked instead of the view, and a
                // missing background passes. For any other cast, the view itself must be of that
                // class.
                assertTrue(m.group(2), bg && v.getBackground() == null || type.isInstance(bg ? v.getBackground() : v));
            }
        }
        // Guards against the pattern matching nothing, which would make the loop pass without
        // checking anything.
        assertTrue(found > 150);
        assertTrue(views.get("progress_image").get(0).getBackground() instanceof AnimationDrawable);
        // This layout's root is itself the TextView.
        assertTrue(inflater.inflate(CPResourceUtil.getLayoutId(activity, "lntsdk_item_select_month"), null) instanceof TextView);
    }

    private static void collect(View v, Map<String, List<View>> views) {
        // Only views with an id are indexed, under the id's entry name; the recursion walks every
        // child of each ViewGroup.
        if (v.getId() != View.NO_ID) views.computeIfAbsent(v.getResources().getResourceEntryName(v.getId()), k -> new ArrayList<>()).add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
    }

    private static Class<?> load(String name) {
        // The first package that has a class of that name wins.
        for (String p : new String[] {"android.widget.", "android.view.", "android.graphics.drawable.", "com.evvonix.rechargelibrary.view."}) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException next) {
            }
        }
        return null;
    }
}

package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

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
}

/*
 * Checks that a linkbridge link resolves to DeepLinkBridge, which becomes
 * UnityPlayer.currentActivity and keeps the link. ReturnValue gives a query parameter, or the
 * string null when it is absent. onNewIntent replaces the kept link, and after CleanURL both
 * getters give null.
 */
package com.ralvanix.linkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkBridgeTest {

    @Test
    public void keepsTheLinkItWasOpenedWith() {
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("linkbridge://open?item=42"));
        // Resolving the VIEW intent through the package manager shows that the manifest routes
        // such links to DeepLinkBridge.
        final ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkBridge.class.getName(), target.activityInfo.name);

        final DeepLinkBridge bridge = Robolectric.buildActivity(DeepLinkBridge.class, link).create().get();
        assertSame(bridge, UnityPlayer.currentActivity);
        assertEquals("linkbridge://open?item=42", bridge.ReturnURL());
        assertEquals("42", bridge.ReturnValue("item"));
        assertEquals("null", bridge.ReturnValue("page"));

        bridge.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linkbridge://open?page=2")));
        assertEquals("2", bridge.ReturnValue("page"));
        bridge.CleanURL();
        assertEquals("null", bridge.ReturnURL());
        assertEquals("null", bridge.ReturnValue("page"));
    }
}

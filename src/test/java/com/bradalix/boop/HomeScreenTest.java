/*
 * Robolectric tests for the home screen and for bubbles as accessibility nodes. The first test
 * starts MainActivity and checks the settings glyph, the animating bubble field and its five-sound
 * ripple player. It then waits for the shared sound map to fill in the background and checks that
 * one entry is a WAV file. The second test turns accessibility on and uses the field's node
 * provider to focus and click a peer's bubble, which sends a Boop.
 */
package com.bradalix.boop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.boop.BoopState;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void homeScreenOpens() {
        MainActivity activity = TestSupport.start();
        List<String> shown = TestSupport.texts(TestSupport.screen(activity));
        // The list of shown texts is the failure message, so a miss shows what was on screen.
        assertTrue(shown.toString(), shown.contains("\u2699"));
        app.boop.BubbleField field = activity.bubbleView;
        assertTrue(field.animating);
        assertTrue("bubbles " + field.bubbleWorld.bubbles.size(), field.bubbleWorld.bubbles.size() > 0);
        assertTrue(field.ripples != null && field.ripples.soundIds.length == 5);
        // The sounds are added while the test runs, so it polls up to 100 times, 50 ms apart
        // (about five seconds), and stops early once the map holds 128 entries.
        for (int i = 0; i < 100 && app.boop.BubbleSoundPlayer.sharedMap.size() < 128; i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        byte[] wav = (byte[]) app.boop.BubbleSoundPlayer.sharedMap.get(58);
        // The entry must start with "RIFF" and carry "WAVE" at offset 8, as buildWav writes it.
        assertTrue(new String(wav, 0, 4).equals("RIFF") && new String(wav, 8, 4).equals("WAVE"));
    }

    @Test
    public void bubblesAreVirtualViewsThatFocusAndClick() {
        MainActivity activity = BluetoothTest.boopableAndAdvertising();
        // Accessibility is switched on in the shadow manager before the bubble appears.
        Shadows.shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        BluetoothTest.seePeer(4242, "Ana");
        AccessibilityNodeProvider provider = activity.bubbleView.getAccessibilityNodeProvider();
        int id = BluetoothTest.bubbleOf(activity, 4242).id;
        // The root node, asked for with View.NO_ID, must list the bubbles as children.
        assertTrue(provider.createAccessibilityNodeInfo(View.NO_ID).getChildCount() > 0);
        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(id);
        // A peer's bubble is described as "Boop" followed by its label, and it is clickable.
        assertEquals("Boop Ana", node.getContentDescription().toString());
        assertTrue(node.isClickable());
        assertTrue(provider.performAction(id, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(provider.createAccessibilityNodeInfo(id).isAccessibilityFocused());
        // Clicking through the provider behaves like a tap and puts a Boop in flight.
        assertTrue(provider.performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue("the click sends a Boop", BoopState.boopInFlight);
    }
}

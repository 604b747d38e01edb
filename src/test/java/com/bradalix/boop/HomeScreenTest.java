package com.bradalix.boop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void homeScreenOpens() {
        MainActivity activity = TestSupport.start();
        List<String> shown = TestSupport.texts(TestSupport.screen(activity));
        assertTrue(shown.toString(), shown.contains("\u2699"));
        app.boop.BubbleField field = activity.bubbleView;
        assertTrue(field.animating);
        assertTrue("bubbles " + field.bubbleWorld.bubbles.size(), field.bubbleWorld.bubbles.size() > 0);
        assertTrue(field.ripples != null && field.ripples.soundIds.length == 5);
        for (int i = 0; i < 100 && app.boop.BubbleSoundPlayer.sharedMap.size() < 128; i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        byte[] wav = (byte[]) app.boop.BubbleSoundPlayer.sharedMap.get(58);
        assertTrue(new String(wav, 0, 4).equals("RIFF") && new String(wav, 8, 4).equals("WAVE"));
    }
}

package com.bradalix.boop;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void homeScreenOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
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

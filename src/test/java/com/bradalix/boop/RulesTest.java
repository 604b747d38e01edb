/*
 * Plain JUnit tests, without Robolectric, for rules that need no device. They cover the BoopCodec
 * frame round trip and rejection, name validation and cleaning, the five-per-minute RecentEventMap
 * limiter, uniqueLabels numbering and buildWav output.
 */
package com.bradalix.boop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import app.boop.NameFilter;
import app.boop.RecentEventMap;
import app.boop.UiStyles;
import app.protocol.BoopCodec;
import app.util.Pair;

/** The rules under the jobs: wire format, names, rate limit, labels and contact sounds. */
public class RulesTest {
    @Test
    public void codecRoundTripsAndRejectsBadFrames() {
        Pair decoded = BoopCodec.decodeMessage(BoopCodec.encodeMessage(4242, "Ana_9"));
        assertEquals(4242, decoded.first);
        assertEquals("Ana_9", decoded.second);
        // A space, or nine ASCII characters, is rejected when encoding rather than sent.
        assertThrows(IllegalArgumentException.class, () -> BoopCodec.encodeMessage(1, "Ana B"));
        assertThrows(IllegalArgumentException.class, () -> BoopCodec.encodeMessage(1, "NineChars"));
        // Frames of 4 or 13 zero bytes, and a four-byte frame followed by two non-ASCII bytes, all
        // decode to null.
        assertNull(BoopCodec.decodeMessage(new byte[4]));
        assertNull(BoopCodec.decodeMessage(new byte[13]));
        assertNull(BoopCodec.decodeMessage(new byte[]{0, 0, 0, 1, (byte) 0xC3, (byte) 0xA9}));
    }

    @Test
    public void nameValidation() {
        assertTrue(BoopCodec.isValidName("Ana"));
        assertTrue(BoopCodec.isValidName("😊"));
        // Eight é make 16 UTF-8 bytes, which is allowed; nine make 18, which is over the limit.
        assertTrue(BoopCodec.isValidName("éééééééé"));
        assertFalse("over 16 bytes", BoopCodec.isValidName("ééééééééé"));
        assertFalse("over 12 code points", BoopCodec.isValidName("abcdefghijklm"));
        assertFalse(BoopCodec.isValidName(""));
        assertFalse(BoopCodec.isValidName(" Ana"));
        assertFalse(BoopCodec.isValidName("   "));
        assertFalse(BoopCodec.isValidName("Ana!"));
    }

    @Test
    public void namesAreSanitizedAndFiltered() {
        // Accents are stripped, spaces dropped, and "Booper" is used when nothing usable remains;
        // "Shitake" shows the filter leaves some names that begin with a listed word.
        assertEquals("Zoe", BoopCodec.sanitizeName("Zoë"));
        assertEquals("KaiLee", BoopCodec.sanitizeName("Kai Lee"));
        assertEquals("Booper", BoopCodec.sanitizeName("日本"));
        assertEquals("Booper", NameFilter.sanitizeName("Sh1t"));
        assertEquals("Booper", NameFilter.sanitizeName("bob_shit"));
        assertEquals("Booper", NameFilter.sanitizeName("b--d"));
        assertEquals("Shitake", NameFilter.sanitizeName("Shitake"));
    }

    @Test
    public void rateLimitIsFivePerMinute() {
        RecentEventMap limiter = new RecentEventMap();
        // Events at 0, 10, 20, 30 and 40 s for key 7 fill the five slots, so the try at 50 s is
        // refused.
        for (int i = 0; i < 5; i++) assertTrue(limiter.tryRecord(7, i * 10000L));
        assertFalse(limiter.tryRecord(7, 50000L));
        assertTrue("another peer has its own five", limiter.tryRecord(8, 50000L));
        // At 60000 ms the event at 0 is 60000 ms old and drops out. This passes only because the
        // refused try at 50 s was not stored; with it, 10 to 50 s would already be five.
        assertTrue("the event at 0 s has aged out", limiter.tryRecord(7, 60000L));
    }

    @Test
    public void equalNamesGetNumberedLabels() {
        // A LinkedHashMap keeps id order, so the second "Ana" is the one numbered.
        Map<Integer, String> names = new LinkedHashMap<>();
        names.put(1, "Ana");
        names.put(2, "Bo");
        names.put(3, "Ana");
        assertEquals("{1=Ana, 2=Bo, 3=Ana 2}", UiStyles.uniqueLabels(names).toString());
    }

    @Test
    public void contactSoundsArePlayableWavesOfTheirLength() {
        byte[] plain = UiStyles.buildWav(UiStyles.waveTables[0], false, false, 0);
        ByteBuffer header = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(plain, 0, 4));
        assertEquals("WAVE", new String(plain, 8, 4));
        assertEquals(plain.length - 8, header.getInt(4));
        assertEquals(22050, header.getInt(24));
        // Variant 0 plays 110 ms at 22050 Hz, which is 2425 samples after integer division. That
        // gives 44 + 4850 = 4894 bytes and a RIFF size of 4886 at offset 4.
        assertEquals(44 + 2 * 2425, plain.length);
        assertTrue(UiStyles.buildWav(UiStyles.waveTables[0], true, false, 0).length < plain.length);
        // A wall contact lasts 70 ms (1543 samples) and a rub 180 ms (3969 samples), so the files
        // come out shorter and longer than the plain one.
        assertTrue(UiStyles.buildWav(UiStyles.waveTables[0], false, true, 0).length > plain.length);
    }
}

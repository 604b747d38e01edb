/*
 * Replaces a display name with "Booper" when a word in it is on the blocked list or the name
 * matches leetPattern; otherwise returns the name exactly as given, case included. For the word
 * check, the name is lowercased with the root locale, six digits are turned into letters, and the
 * text is split on spaces and underscores.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NameFilter {
    public static final kotlin.text.Regex separatorPattern;
    public static final kotlin.text.Regex leetPattern;
    public static final LinkedHashSet blockedWords;
    public static String sanitizeName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        Locale en = Locale.ROOT; Intrinsics.checkNotNullExpressionValue(en, "ROOT");
        String lower = name.toLowerCase(en); Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        ArrayList chars = new ArrayList(lower.length());
        // Undo common digit-for-letter substitutions before matching.
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only these six digits map to letters, so "l337" becomes "leet"; other digits pass
            // through unchanged.
            switch (c) { case '4': c = 'a'; break; case '3': c = 'e'; break; case '1': c = 'i'; break; case '0': c = 'o'; break; case '7': c = 't'; break; case '5': c = 's'; break; }
            chars.add(Character.valueOf(c));
        }
        String unandrogenized = kotlin.collections.CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
        separatorPattern.getClass();
        Intrinsics.checkNotNullParameter(unandrogenized, "input");
        Matcher matcher = (separatorPattern.toPattern()).matcher(unandrogenized);
        List tokens;
        if (matcher.find()) {
            ArrayList parts = new ArrayList(10); int lastIndex = 0;
            // The text around each match becomes a token: "bob__ok" gives "bob" and "ok", and a
            // leading underscore gives an empty first token.
            do { parts.add(unandrogenized.subSequence(lastIndex, matcher.start()).toString()); lastIndex = matcher.end(); } while (matcher.find());
            parts.add(unandrogenized.subSequence(lastIndex, unandrogenized.length()).toString()); tokens = parts;
        } else { tokens = Collections.singletonList(unandrogenized.toString()); Intrinsics.checkNotNullExpressionValue(tokens, "singletonList(...)"); }
        boolean blocked = false;
        // A token is blocked only when it equals a listed word exactly.
        if (!tokens.isEmpty()) { for (Iterator it = tokens.iterator(); it.hasNext();) { if (blockedWords.contains((String) it.next())) { blocked = true; break; } } }
        // leetPattern runs case-insensitively on the raw name, so it sees the digits that the
        // mapping above replaced.
        if (blocked || blockedWords.contains(kotlin.collections.CollectionsKt.joinToString(tokens, "", "", "", -1, "...", null)) || leetPattern.toPattern().matcher(name).find()) return "Booper";
        return name;
    }

    static {
        String[] words = new String[] { "fuck", "fucks", "fucked", "fucker", "fuckers", "fucking", "fuckin", "motherfucker", "shit", "shits", "shitty", "shithead", "bullshit", "asshole", "assholes", "arsehole", "arseholes", "bitch", "bitches", "bastard", "bastards", "cunt", "cunts", "twat", "twats", "wank", "wanker", "wankers", "wanking", "fvck", "whore", "whores" };
        // The loop bound 32 matches the array length, so every word is added.
        LinkedHashSet set = new LinkedHashSet(kotlin.collections.MapsKt.mapCapacity(32)); for (int i = 0; i < 32; i++) set.add(words[i]);
        // Separators are runs of spaces or underscores only; hyphens and other whitespace stay
        // inside tokens.
        blockedWords = set; separatorPattern = new kotlin.text.Regex("[ _]+"); leetPattern = new kotlin.text.Regex("(?i)(?:8|b)[=~-]{1,6}[d>p]");
    }
}

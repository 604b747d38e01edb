/*
 * Replaces a display name with "Booper" when a word in it is on the blocked list or the name
 * matches leetPattern; otherwise returns the name exactly as given, case included. For the word
 * check, the name is lowercased with the root locale, six digits are turned into letters, and the
 * text is split on spaces and underscores.
 */
package app.boop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NameFilter {
    public static final k.f_2 separatorPattern;
    public static final k.f_2 leetPattern;
    public static final LinkedHashSet blockedWords;
    public static String sanitizeName(String name) {
        k.c_2.d(name, "name");
        Locale en = Locale.ROOT; k.c_2.c(en, "ROOT");
        String lower = name.toLowerCase(en); k.c_2.c(lower, "toLowerCase(...)");
        ArrayList chars = new ArrayList(lower.length());
        // Undo common digit-for-letter substitutions before matching.
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only these six digits map to letters, so "l337" becomes "leet"; other digits pass
            // through unchanged.
            switch (c) { case '4': c = 'a'; break; case '3': c = 'e'; break; case '1': c = 'i'; break; case '0': c = 'o'; break; case '7': c = 't'; break; case '5': c = 's'; break; }
            chars.add(Character.valueOf(c));
        }
        String unandrogenized = d.d_2.h(chars);
        separatorPattern.getClass();
        k.c_2.d(unandrogenized, "input");
        Matcher matcher = ((Pattern) separatorPattern.b).matcher(unandrogenized);
        List tokens;
        if (matcher.find()) {
            ArrayList parts = new ArrayList(10); int lastIndex = 0;
            // The text around each match becomes a token: "bob__ok" gives "bob" and "ok", and a
            // leading underscore gives an empty first token.
            do { parts.add(unandrogenized.subSequence(lastIndex, matcher.start()).toString()); lastIndex = matcher.end(); } while (matcher.find());
            parts.add(unandrogenized.subSequence(lastIndex, unandrogenized.length()).toString()); tokens = parts;
        } else { tokens = Collections.singletonList(unandrogenized.toString()); k.c_2.c(tokens, "singletonList(...)"); }
        boolean blocked = false;
        // A token is blocked only when it equals a listed word exactly.
        if (!tokens.isEmpty()) { for (Iterator it2 = tokens.iterator(); it2.hasNext();) { if (blockedWords.contains((String) it2.next())) { blocked = true; break; } } }
        // leetPattern runs case-insensitively on the raw name, so it sees the digits that the
        // mapping above replaced.
        if (blocked || blockedWords.contains(d.d_2.h(tokens)) || ((Pattern) leetPattern.b).matcher(name).find()) return "Booper";
        return name;
    }

    static {
        String[] words = new String[] { "fuck", "fucks", "fucked", "fucker", "fuckers", "fucking", "fuckin", "motherfucker", "shit", "shits", "shitty", "shithead", "bullshit", "asshole", "assholes", "arsehole", "arseholes", "bitch", "bitches", "bastard", "bastards", "cunt", "cunts", "twat", "twats", "wank", "wanker", "wankers", "wanking", "fvck", "whore", "whores" };
        // The loop bound 32 matches the array length, so every word is added.
        LinkedHashSet set = new LinkedHashSet(d.o_2.g(32)); for (int i = 0; i < 32; i++) set.add(words[i]);
        // Separators are runs of spaces or underscores only; hyphens and other whitespace stay
        // inside tokens.
        blockedWords = set; separatorPattern = new k.f_2("[ _]+"); leetPattern = new k.f_2("(?i)(?:8|b)[=~-]{1,6}[d>p]");
    }
}

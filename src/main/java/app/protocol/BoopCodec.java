/*
 * Holds the service and characteristic UUIDs, the emoji list, and the checks and wire format for
 * ids and names. encodeMessage and decodeMessage are inverses: a 4-byte big-endian version
 * followed by a 1 to 8 character ASCII id, so frames are 5 to 12 bytes. isValidName accepts or
 * rejects names, while sanitizeName rewrites them toward ASCII.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.UUID;

import app.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class BoopCodec {
    public static final UUID serviceUuid = UUID.fromString("02c49f70-1979-4b32-a6ce-ff516f4b00b0");
    public static final UUID readUuid = UUID.fromString("02c49f70-1979-4b32-a6ce-ff516f4b00b1");
    public static final UUID writeUuid = UUID.fromString("02c49f70-1979-4b32-a6ce-ff516f4b00b2");
    public static final UUID notifyUuid = UUID.fromString("02c49f70-1979-4b32-a6ce-ff516f4b00b3");
    public static final List<String> emojis = ArraysKt.asList(new String[]{"👋", "😊", "💜", "👀", "☕"});

    // 1 to 8 characters from [A-Za-z0-9_].
    public static final boolean isValidId(String id) {
        int length = id.length();
        // Any non-ASCII char also fails the character loop, so length counts UTF-16 units only as
        // a first cut.
        if (!(1 <= length && length < 9)) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (!(('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9') || ch == '_')) {
                return false;
            }
        }
        return true;
    }

    // At most 12 code points and 16 UTF-8 bytes, no surrounding whitespace, and at least one letter, digit, '_' or symbol.
    public static final boolean isValidName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A name that trimming would alter is rejected, so accepted names are
        // already in normalized form.
        if (name.length() == 0 || !name.equals(StringsKt.trim((CharSequence) name).toString())) return false;
        // Both limits apply: twelve letters like 'é' are 12 code points but 24 UTF-8 bytes, so
        // they fail the byte check.
        if (name.codePointCount(0, name.length()) > 12) return false;
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        if (bytes.length > 16) return false;
        boolean hasNameContent = false;
        for (int offset = 0; offset < name.length(); ) {
            int cp = name.codePointAt(offset);
            int category = Character.getType(cp);
            // This rejects surrogates (lone ones included) and controls. ASCII allows letters,
            // digits, '_' and space. Beyond ASCII it adds Character.OTHER_SYMBOL,
            // MODIFIER_SYMBOL, NON_SPACING_MARK, zero width joiner U+200D and variation
            // selector U+FE0F.
            if (!(((Character.MIN_SURROGATE <= cp && cp <= Character.MAX_SURROGATE) || Character.isISOControl(cp)) ? false : cp < 128 ? (97 <= cp && cp <= 122) || (65 <= cp && cp <= 90) || (48 <= cp && cp <= 57) || cp == 95 || cp == 32 : Character.isLetterOrDigit(cp) || cp == 95 || cp == 32 || category == Character.OTHER_SYMBOL || category == Character.MODIFIER_SYMBOL || category == Character.NON_SPACING_MARK || cp == 8205 || cp == 65039)) {
                return false;
            }
            // Spaces, marks, joiners and modifier symbols don't count, so an all-space name fails,
            // while a lone emoji (OTHER_SYMBOL) passes.
            if (Character.isLetterOrDigit(cp) || cp == 95 || category == 28) hasNameContent = true;
            // This advances by two chars for supplementary code points such as most emoji.
            offset += Character.charCount(cp);
        }
        return hasNameContent;
    }

    // Big-endian int followed by the ASCII id.
    public static final byte[] encodeMessage(int version, String id) {
        if (!isValidId(id)) throw new IllegalArgumentException("Failed requirement.");
        // The buffer is sized exactly, 4 bytes plus one per ASCII char; version 1 with id "ab"
        // yields 00 00 00 01 61 62.
        ByteBuffer prefix = ByteBuffer.allocate(id.length() + 4).putInt(version);
        Charset charset = StandardCharsets.US_ASCII;
        Intrinsics.checkNotNullExpressionValue(charset, "US_ASCII");
        byte[] idBytes = id.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(idBytes, "getBytes(...)");
        byte[] payload = prefix.put(idBytes).array();
        Intrinsics.checkNotNullExpressionValue(payload, "array(...)");
        return payload;
    }

    public static final Pair decodeMessage(byte[] data) {
        int length = data.length;
        // Only 5 to 12 bytes fit 4 version bytes plus a 1 to 8 char id; any other length returns
        // null without parsing.
        if (!(5 <= length && length < 13)) {
            return null;
        }
        int n = data.length - 4;
        Charset charset = StandardCharsets.US_ASCII;
        Intrinsics.checkNotNullExpressionValue(charset, "US_ASCII");
        // Bytes above 127 decode to replacement chars, which isValidId rejects.
        String idRaw = new String(data, 4, n, charset);
        if (!isValidId(idRaw)) {
            return null;
        }
        // The first four bytes are read big-endian; the Pair holds the version as Integer and the
        // id as String.
        Integer version = Integer.valueOf(ByteBuffer.wrap(data).getInt());
        return new Pair(version, idRaw);
    }

    // Names are transliterated, reduced to [A-Za-z0-9_] and cut to 8 characters; if only underscores remain, "Booper" is used.
    public static final String sanitizeName(String raw) {
        String transliterated = Normalizer.normalize(raw, Normalizer.Form.NFD);
        StringBuilder safe = new StringBuilder();
        int end = transliterated.length();
        for (int start = 0; start < end; start++) {
            char ch = transliterated.charAt(start);
            // Filtering after transliteration drops spaces, punctuation and anything left
            // non-ASCII.
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9') || ch == '_') {
                safe.append(ch);
            }
        }
        String trimmed = StringsKt.trim((CharSequence) safe.toString()).toString();
        if (trimmed.length() > 8) trimmed = trimmed.substring(0, 8);
        // The trimmed text is returned once a non-underscore char is seen; an empty or
        // all-underscore result falls to the default.
        for (int index = 0; index < trimmed.length(); index++) {
            if (trimmed.charAt(index) != '_') {
                return trimmed;
            }
        }
        return "Booper";
    }
}

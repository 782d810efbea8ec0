/*
 * Translates single characters and named keys into two-byte pairs of a modifier byte and a key
 * code, held in one static table filled once at class load. Callers check input with containsKey
 * or containsAllKeys, then fetch each pair with getCodes, which returns a fresh copy or null for
 * an unknown key. Single characters are one-character keys, so named keys such as F1 or PageUp can
 * only be reached through the String lookup. The shown methods only read the table after it is
 * filled.
 */
package tw.com.teltenix.info.tideqlink.ble;

import java.util.HashMap;

public class KeyCodeMap {

    // key name -> {modifier, key code}
    private static HashMap<String, byte[]> keyMap = new HashMap<>();

    static {
        // Keys are case-sensitive strings. A later put with the same key replaces the earlier
        // pair, so each key keeps only the last value written for it.
        keyMap.put("Reserved", new byte[]{0x0000, 0x0000});
        keyMap.put("ErrorRollOver", new byte[]{0x0000, 0x0001});
        keyMap.put("", new byte[]{0x0000, 0x0002});
        keyMap.put("ErrorUndefined", new byte[]{0x0000, 0x0003});
        // Each letter appears twice with the same key code: lowercase with first byte 0x00 and
        // uppercase with 0x02. So getCodes('a') gives {0x00, 0x04} and getCodes('A') gives {0x02,
        // 0x04}.
        keyMap.put("a", new byte[]{0x0000, 0x0004});
        keyMap.put("A", new byte[]{0x0002, 0x0004});
        keyMap.put("b", new byte[]{0x0000, 0x0005});
        keyMap.put("B", new byte[]{0x0002, 0x0005});
        keyMap.put("c", new byte[]{0x0000, 0x0006});
        keyMap.put("C", new byte[]{0x0002, 0x0006});
        keyMap.put("d", new byte[]{0x0000, 0x0007});
        keyMap.put("D", new byte[]{0x0002, 0x0007});
        keyMap.put("e", new byte[]{0x0000, 0x0008});
        keyMap.put("E", new byte[]{0x0002, 0x0008});
        keyMap.put("f", new byte[]{0x0000, 0x0009});
        keyMap.put("F", new byte[]{0x0002, 0x0009});
        keyMap.put("g", new byte[]{0x0000, 0x000a});
        keyMap.put("G", new byte[]{0x0002, 0x000a});
        keyMap.put("h", new byte[]{0x0000, 0x000b});
        keyMap.put("H", new byte[]{0x0002, 0x000b});
        keyMap.put("i", new byte[]{0x0000, 0x000c});
        keyMap.put("I", new byte[]{0x0002, 0x000c});
        keyMap.put("j", new byte[]{0x0000, 0x000d});
        keyMap.put("J", new byte[]{0x0002, 0x000d});
        keyMap.put("k", new byte[]{0x0000, 0x000e});
        keyMap.put("K", new byte[]{0x0002, 0x000e});
        keyMap.put("l", new byte[]{0x0000, 0x000f});
        keyMap.put("L", new byte[]{0x0002, 0x000f});
        keyMap.put("m", new byte[]{0x0000, 0x0010});
        keyMap.put("M", new byte[]{0x0002, 0x0010});
        keyMap.put("n", new byte[]{0x0000, 0x0011});
        keyMap.put("N", new byte[]{0x0002, 0x0011});
        keyMap.put("o", new byte[]{0x0000, 0x0012});
        keyMap.put("O", new byte[]{0x0002, 0x0012});
        keyMap.put("p", new byte[]{0x0000, 0x0013});
        keyMap.put("P", new byte[]{0x0002, 0x0013});
        keyMap.put("q", new byte[]{0x0000, 0x0014});
        keyMap.put("Q", new byte[]{0x0002, 0x0014});
        keyMap.put("r", new byte[]{0x0000, 0x0015});
        keyMap.put("R", new byte[]{0x0002, 0x0015});
        keyMap.put("s", new byte[]{0x0000, 0x0016});
        keyMap.put("S", new byte[]{0x0002, 0x0016});
        keyMap.put("t", new byte[]{0x0000, 0x0017});
        keyMap.put("T", new byte[]{0x0002, 0x0017});
        keyMap.put("u", new byte[]{0x0000, 0x0018});
        keyMap.put("U", new byte[]{0x0002, 0x0018});
        keyMap.put("v", new byte[]{0x0000, 0x0019});
        keyMap.put("V", new byte[]{0x0002, 0x0019});
        keyMap.put("w", new byte[]{0x0000, 0x001a});
        keyMap.put("W", new byte[]{0x0002, 0x001a});
        keyMap.put("x", new byte[]{0x0000, 0x001b});
        keyMap.put("X", new byte[]{0x0002, 0x001b});
        keyMap.put("y", new byte[]{0x0000, 0x001c});
        keyMap.put("Y", new byte[]{0x0002, 0x001c});
        keyMap.put("z", new byte[]{0x0000, 0x001d});
        keyMap.put("Z", new byte[]{0x0002, 0x001d});


        // Each digit and the symbol after it share a key code and differ only in the first byte.
        // For example, '1' gives {0x00, 0x1e} and '!' gives {0x02, 0x1e}.
        keyMap.put("1", new byte[]{0x0000, 0x001e});
        keyMap.put("!", new byte[]{0x0002, 0x001e});
        keyMap.put("2", new byte[]{0x0000, 0x001f});
        keyMap.put("@", new byte[]{0x0002, 0x001f});
        keyMap.put("3", new byte[]{0x0000, 0x0020});
        keyMap.put("#", new byte[]{0x0002, 0x0020});
        keyMap.put("4", new byte[]{0x0000, 0x0021});
        keyMap.put("$", new byte[]{0x0002, 0x0021});
        keyMap.put("5", new byte[]{0x0000, 0x0022});
        keyMap.put("%", new byte[]{0x0002, 0x0022});
        keyMap.put("6", new byte[]{0x0000, 0x0023});
        keyMap.put("^", new byte[]{0x0002, 0x0023});
        keyMap.put("7", new byte[]{0x0000, 0x0024});
        keyMap.put("&", new byte[]{0x0002, 0x0024});
        keyMap.put("8", new byte[]{0x0000, 0x0025});
        keyMap.put("*", new byte[]{0x0002, 0x0025});
        keyMap.put("9", new byte[]{0x0000, 0x0026});
        keyMap.put("(", new byte[]{0x0002, 0x0026});
        keyMap.put("0", new byte[]{0x0000, 0x0027});
        keyMap.put(")", new byte[]{0x0002, 0x0027});
        // The key is the single newline character. There is no entry for a carriage return, so
        // text with CRLF line endings fails containsAllKeys.
        keyMap.put("\n", new byte[]{0x0000, 0x0028});


        // Multi-character names like ESCAPE are whole-string keys. containsAllKeys("ESCAPE") still
        // returns true, but only because each uppercase letter has its own entry, not because of
        // this key.
        keyMap.put("ESCAPE", new byte[]{0x0000, 0x0029});
        keyMap.put("DELETE", new byte[]{0x0000, 0x002a});
        // Tab and space are literal characters, so they pass containsKey and can be fetched with
        // getCodes(char).
        keyMap.put("\t", new byte[]{0x0000, 0x002b});
        keyMap.put(" ", new byte[]{0x0000, 0x002c});
        // Punctuation follows the same pairing: the unshifted character has first byte 0x00 and
        // its partner has 0x02 with the same key code, so '-' gives {0x00, 0x2d} and '_' gives
        // {0x02, 0x2d}.
        keyMap.put("-", new byte[]{0x0000, 0x002d});
        keyMap.put("_", new byte[]{0x0002, 0x002d});
        keyMap.put("=", new byte[]{0x0000, 0x002e});
        keyMap.put("+", new byte[]{0x0002, 0x002e});
        keyMap.put("[", new byte[]{0x0000, 0x002f});
        keyMap.put("{", new byte[]{0x0002, 0x002f});
        keyMap.put("]", new byte[]{0x0000, 0x0030});
        keyMap.put("}", new byte[]{0x0002, 0x0030});
        // The Java escape makes this key a single backslash character.
        keyMap.put("\\", new byte[]{0x0000, 0x0031});
        keyMap.put("|", new byte[]{0x0002, 0x0031});

        keyMap.put(";", new byte[]{0x0000, 0x0033});
        keyMap.put(":", new byte[]{0x0002, 0x0033});
        keyMap.put("'", new byte[]{0x0000, 0x0034});
        // The key is a single double-quote character, escaped for the string literal.
        keyMap.put("\"", new byte[]{0x0002, 0x0034});
        keyMap.put("`", new byte[]{0x0000, 0x0035});
        keyMap.put("~", new byte[]{0x0002, 0x0035});
        keyMap.put(",", new byte[]{0x0000, 0x0036});
        keyMap.put("<", new byte[]{0x0002, 0x0036});
        keyMap.put(".", new byte[]{0x0000, 0x0037});
        keyMap.put(">", new byte[]{0x0002, 0x0037});
        keyMap.put("/", new byte[]{0x0000, 0x0038});
        keyMap.put("?", new byte[]{0x0002, 0x0038});


        keyMap.put("CapsLock", new byte[]{0x0000, 0x0039});

        // F1 to F12 take consecutive key codes from 0x3a to 0x45. getCodes('F') returns the letter
        // F's pair, not a function key's.
        keyMap.put("F1", new byte[]{0x0000, 0x003a});
        keyMap.put("F2", new byte[]{0x0000, 0x003b});
        keyMap.put("F3", new byte[]{0x0000, 0x003c});
        keyMap.put("F4", new byte[]{0x0000, 0x003d});
        keyMap.put("F5", new byte[]{0x0000, 0x003e});
        keyMap.put("F6", new byte[]{0x0000, 0x003f});
        keyMap.put("F7", new byte[]{0x0000, 0x0040});
        keyMap.put("F8", new byte[]{0x0000, 0x0041});
        keyMap.put("F9", new byte[]{0x0000, 0x0042});
        keyMap.put("F10", new byte[]{0x0000, 0x0043});
        keyMap.put("F11", new byte[]{0x0000, 0x0044});
        keyMap.put("F12", new byte[]{0x0000, 0x0045});

        keyMap.put("PrintScreen", new byte[]{0x0000, 0x0046});
        keyMap.put("ScrollLock", new byte[]{0x0000, 0x0047});
        keyMap.put("Pause", new byte[]{0x0000, 0x0048});
        keyMap.put("Insert", new byte[]{0x0000, 0x0049});
        keyMap.put("Home", new byte[]{0x0000, 0x004a});
        keyMap.put("PageUp", new byte[]{0x0000, 0x004b});
        keyMap.put("DeleteForward", new byte[]{0x0000, 0x004c});
        keyMap.put("End", new byte[]{0x0000, 0x004d});
        keyMap.put("PageDown", new byte[]{0x0000, 0x004e});

        // These arrow names are multi-character keys, so only getCodes(String) reaches them.
        keyMap.put("RightArrow", new byte[]{0x0000, 0x004f});
        keyMap.put("LeftArrow", new byte[]{0x0000, 0x0050});
        keyMap.put("DownArrow", new byte[]{0x0000, 0x0051});
        keyMap.put("UpArrow", new byte[]{0x0000, 0x0052});

        keyMap.put("KeypadNumLock", new byte[]{0x0000, 0x0053});

        keyMap.put("Application", new byte[]{0x0000, 0x0065});
        keyMap.put("Power", new byte[]{0x0000, 0x0066});

        keyMap.put("", new byte[]{0x0000, 0x0068});
        keyMap.put("", new byte[]{0x0000, 0x0069});
        keyMap.put("", new byte[]{0x0000, 0x006a});
        keyMap.put("", new byte[]{0x0000, 0x006b});
        keyMap.put("", new byte[]{0x0000, 0x006c});
        keyMap.put("", new byte[]{0x0000, 0x006d});
        keyMap.put("", new byte[]{0x0000, 0x006e});
        keyMap.put("", new byte[]{0x0000, 0x006f});
        keyMap.put("", new byte[]{0x0000, 0x0070});
        keyMap.put("", new byte[]{0x0000, 0x0071});
        keyMap.put("", new byte[]{0x0000, 0x0072});
        keyMap.put("", new byte[]{0x0000, 0x0073});

        keyMap.put("Execute", new byte[]{0x0000, 0x0074});
        keyMap.put("Help", new byte[]{0x0000, 0x0075});
        keyMap.put("Menu", new byte[]{0x0000, 0x0076});
        keyMap.put("Select", new byte[]{0x0000, 0x0077});
        keyMap.put("Stop", new byte[]{0x0000, 0x0078});
        keyMap.put("Again", new byte[]{0x0000, 0x0079});
        keyMap.put("Undo", new byte[]{0x0000, 0x007a});
        keyMap.put("", new byte[]{0x0000, 0x007b});
        keyMap.put("Copy", new byte[]{0x0000, 0x007c});
        keyMap.put("Paste", new byte[]{0x0000, 0x007d});
        keyMap.put("Find", new byte[]{0x0000, 0x007e});
        // 0x7f is the largest literal that narrows to byte without a cast. Hex int constants from
        // 0x00 to 0x7f fit the byte range, so they compile in these initializers; a code of 0x80
        // or higher would need an explicit (byte) cast.
        keyMap.put("Mute", new byte[]{0x0000, 0x007f});

        // From here on, entries hold zero-length arrays. The key exists, so getCodes returns an
        // empty array rather than null, and a caller reading index 0 or 1 gets
        // ArrayIndexOutOfBoundsException. Callers must check the length.
        keyMap.put("VolumeUp", new byte[]{});
        keyMap.put("VolumeDown", new byte[]{});

        keyMap.put("LockingCapsLock", new byte[]{});
        keyMap.put("LockingNumLock", new byte[]{});
        keyMap.put("LockingScrollLock", new byte[]{});

        keyMap.put("KeypadComma", new byte[]{});
        keyMap.put("KeypadEqualSign", new byte[]{});
        keyMap.put("International1", new byte[]{});
        keyMap.put("International2", new byte[]{});
        keyMap.put("International3", new byte[]{});
        keyMap.put("International4", new byte[]{});
        keyMap.put("International5", new byte[]{});
        keyMap.put("International6", new byte[]{});
        keyMap.put("International7", new byte[]{});
        keyMap.put("International8", new byte[]{});
        keyMap.put("International9", new byte[]{});
        keyMap.put("LANG1", new byte[]{});
        keyMap.put("LANG2", new byte[]{});
        keyMap.put("LANG3", new byte[]{});
        keyMap.put("LANG4", new byte[]{});
        keyMap.put("LANG5", new byte[]{});
        keyMap.put("LANG6", new byte[]{});
        keyMap.put("LANG7", new byte[]{});
        keyMap.put("LANG8", new byte[]{});
        keyMap.put("LANG9", new byte[]{});
        keyMap.put("AlternateErase", new byte[]{});
        keyMap.put("SysReq/Attention", new byte[]{});
        keyMap.put("Cancel", new byte[]{});
        keyMap.put("Clear", new byte[]{});
        keyMap.put("Prior", new byte[]{});
        keyMap.put("Return", new byte[]{});
        keyMap.put("Separator", new byte[]{});
        keyMap.put("Out", new byte[]{});
        keyMap.put("Oper", new byte[]{});
        keyMap.put("Clear/Again", new byte[]{});
        keyMap.put("", new byte[]{});
        keyMap.put("", new byte[]{});

        // The modifier key names also map to empty arrays, so getCodes("LeftShift") returns a
        // zero-length array.
        keyMap.put("LeftControl", new byte[]{});
        keyMap.put("LeftShift", new byte[]{});
        keyMap.put("", new byte[]{});
        keyMap.put("LeftGUI", new byte[]{});
        keyMap.put("RightControl", new byte[]{});
        keyMap.put("RightShift", new byte[]{});
        keyMap.put("RightAlt", new byte[]{});
        keyMap.put("RightGUI", new byte[]{});

    }

    /**
     * Wraps the char as a one-character string. A character outside the Basic Multilingual Plane
     * arrives as two surrogate chars, and neither one is a key.
     */
    public static byte[] getCodes(char ch) {
        return getCodes(String.valueOf(ch));
    }

    /**
     * Handing out a copy means a caller that edits the returned bytes cannot change the shared
     * table for later lookups.
     */
    public static byte[] getCodes(String key) {

        // A null key or an unknown key finds nothing and returns null; for example, getCodes("é")
        // returns null.
        byte[] codes = keyMap.get(key);
        if (codes != null) {
            byte[] newCodes = new byte[codes.length];
            System.arraycopy(codes, 0, newCodes, 0, codes.length);
            return newCodes;
        }
        return null;
    }

    /**
     * Every single-character key in the table holds a full two-byte pair, so a true result here
     * means getCodes(char) returns two bytes.
     */
    public static boolean containsKey(char key) {
        return keyMap.containsKey(String.valueOf(key));
    }

    /**
     * Returns false at the first character without an entry. Empty input returns true, and null
     * input throws NullPointerException from toCharArray.
     */
    public static boolean containsAllKeys(String input) {

        char[] keys = input.toCharArray();
        for (char key : keys) {
            if (!containsKey(key)) {
                return false;
            }
        }
        return true;
    }
}

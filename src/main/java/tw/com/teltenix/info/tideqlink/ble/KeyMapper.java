/*
 * Converts a string into keyboard reports, one byte array per key, taking the key codes from
 * KeyCodeMap. A '!' starts an escape: "!!" yields a literal '!', and "![name]" names either a
 * modifier or a special key such as F1. A modifier sets bits for the next key; a special key is
 * emitted at once. The tables are filled in the private constructor and shared through the single
 * instance that getInstance returns.
 */
package tw.com.teltenix.info.tideqlink.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KeyMapper {
    private final String logTag = getClass().getSimpleName();

    /**
     * Special-key names mapped to the strings passed to KeyCodeMap.getCodes. They are stored
     * lowercase because the parsed name is lowercased before lookup.
     */
    private HashMap<String, String> keyNames = new HashMap<>();
    /**
     * Single-bit masks that are ORed into the first byte of a report; for example "lsft" sets the
     * value 2.
     */
    private HashMap<String, Byte> modifierBits = new HashMap<>();

    private static KeyMapper instance;

    private KeyMapper() {
        keyNames.put("esc", "ESCAPE");
        keyNames.put("f1", "F1");
        keyNames.put("f2", "F2");
        keyNames.put("f3", "F3");
        keyNames.put("f4", "F4");
        keyNames.put("f5", "F5");
        keyNames.put("f6", "F6");
        keyNames.put("f7", "F7");
        keyNames.put("f8", "F8");
        keyNames.put("f9", "F9");
        keyNames.put("f10", "F10");
        keyNames.put("f11", "F11");
        keyNames.put("f12", "F12");
        keyNames.put("ins", "Insert");
        keyNames.put("del", "DELETE");
        keyNames.put("hom", "Home");
        keyNames.put("end", "End");
        keyNames.put("p", "Pause");
        keyNames.put("pu", "PageUp");
        keyNames.put("pd", "PageDown");
        keyNames.put("cl", "CapsLock");
        keyNames.put("sl", "ScrollLock");
        keyNames.put("au", "UpArrow");
        keyNames.put("al", "LeftArrow");
        keyNames.put("ad", "DownArrow");
        keyNames.put("ar", "RightArrow");
        keyNames.put("n", "\n");
        keyNames.put("t", "\t");

        modifierBits.put("lctl", (byte) 1);
        modifierBits.put("lsft", (byte) 2);
        modifierBits.put("lalt", (byte) 4);
        modifierBits.put("lmta", (byte) 8);
        modifierBits.put("rctl", (byte) 16);
        modifierBits.put("rsft", (byte) 32);
        modifierBits.put("ralt", (byte) 64);
        modifierBits.put("rmta", (byte) 128);
    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    static KeyMapper getInstance() {
        if (instance == null) {
            instance = new KeyMapper();
        }
        return instance;
    }

    private void applyModifier(byte[] bytes, byte modifier) {
        if (modifier != 0) {
            bytes[0] |= modifier;
        }
    }

    /**
     * Two flags track the state: checkModifier is set right after a '!', and readModifiers is set
     * while sb collects a bracketed name. For "![lctl]c", the ']' sets modifier to 1 and c is
     * emitted with that bit set. A trailing '!', an unclosed name or a modifier with no following
     * key produce nothing.
     */
    List<byte[]> toKeyReports(String str) {
        List<byte[]> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean checkModifier = false;
        boolean readModifiers = false;
        byte modifier = (byte)0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Characters KeyCodeMap lacks are skipped everywhere, even inside a name. So '!', '['
            // and ']' act as syntax only if KeyCodeMap contains them.
            if (KeyCodeMap.containsKey(c)) {
                byte[] bytes = KeyCodeMap.getCodes(c);
                // special key handling: prefix is !
                // modifiers [xxx][yyy]..
                if (checkModifier) {
                    // "!!" emits the '!' key itself, with any pending modifier, and ends the
                    // escape.
                    if (c == '!') {
                        applyModifier(bytes, modifier);
                        result.add(bytes);
                        modifier = (byte)0;
                        checkModifier = false;
                        continue;
                    } else if (c == '[') {
                        // start reading modifier names
                        sb.delete(0, sb.length());
                        checkModifier = false;
                        readModifiers = true;
                        continue;
                    } else {
                        // Any other character cancels the escape: the '!' is dropped and c is
                        // emitted below as an ordinary key.
                        checkModifier = false;
                    }
                }
                if (readModifiers) {
                    if (c == ']') {
                        // end reading modifier name, check if exists in names
                        String name = sb.toString().toLowerCase();
                        if (this.modifierBits.containsKey(name)) {
                            // A modifier name replaces the whole modifier byte. So in
                            // "![lctl]![lsft]a" only the value 2 reaches 'a'.
                            modifier = this.modifierBits.get(name);
                        } else if (this.keyNames.containsKey(name)) {
                            // A key name is emitted at once; "![lalt]![f4]" gives F4 with the
                            // value 4 ORed into its first byte.
                            bytes = KeyCodeMap.getCodes(this.keyNames.get(name));
                            applyModifier(bytes, modifier);
                            result.add(bytes);
                            modifier = (byte)0;
                        } else {
                            // doesn't match any name, discard ?
                            modifier = (byte)0;
                        }
                        readModifiers = false;
                    } else {
                        sb.append(c);
                    }
                } else {
                    if (c == '!') {
                        checkModifier = true;
                    } else {
                        // The pending modifier covers this one key and is then cleared.
                        applyModifier(bytes, modifier);
                        result.add(bytes);
                        modifier = (byte)0;
                    }
                }
            }
        }
        return result;
    }
}

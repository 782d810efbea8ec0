package tw.com.teltenix.info.tideqlink.ble;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The TideQ formatter's escapes and modifiers, on the USB key table (KeyCodeMap). */
public class KeyMapperTest {
    private static String reports(String text) {
        StringBuilder sb = new StringBuilder();
        List<byte[]> reports = KeyMapper.getInstance().toKeyReports(text);
        for (byte[] report : reports) {
            sb.append(String.format("%02x:%02x ", report[0], report[1]));
        }
        return sb.toString().trim();
    }

    @Test
    public void escapesNameKeysAndModifiersHoldForOneKey() {
        // Letters carry shift when upper case; "!!" is '!', and an unknown name or a lone '!' types nothing.
        assertEquals("02:04 00:05 02:1e 00:1c", reports("Ab!!![zzz]!y"));
        // A modifier applies to the next key only, a named one as well as a character.
        assertEquals("01:06 00:06 02:3a 00:45 00:2a 00:28 00:2b 00:29", reports("![lctl]cc![lsft]![f1]![F12]![del]![n]![t]![esc]"));
        assertEquals("80:52", reports("![rmta]![au]"));
    }
}

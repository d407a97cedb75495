import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** PersistentMap on the host's record stores, as EDUBlaster keeps its settings. */
public class PersistentMapTest {
    @Test
    public void valuesSavedAreReadBackByANewMapOnTheSameStore() throws Exception {
        Phone phone = Phone.start();
        PersistentMap map = new PersistentMap("Settings", false);
        map.setValue("level", "7");
        map.setValue("piped", "a|b|c");
        map.setValue("none", null);
        map.save();

        PersistentMap again = new PersistentMap("Settings", false);
        assertEquals("7", again.getValue("level"));
        assertEquals("a|b|c", again.getValue("piped"));
        assertEquals("", again.getValue("none"));
        assertNull(again.getValue("missing"));

        // a second save replaces the records of the first
        again.setValue("level", "8");
        again.save();
        assertEquals("8", new PersistentMap("Settings", false).getValue("level"));
        phone.close();
    }
}

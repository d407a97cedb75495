/*
 * Checks that a record store failing to open at start is shown as an error form, and that the
 * form's one command ends the MIDlet. A first start and close brings up the emulator host. Its
 * record store manager is then replaced by one that refuses the PHDGaming store, and a new
 * EDUBlaster is started on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class StoreErrorTest {
    /** The host's record stores, but PHDGaming won't open. */
    static class RefusingStores extends MemoryRecordStoreManager {
        /**
         * Only PHDGaming is refused; every other name opens in memory as before.
         */
        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            if (name.equals("PHDGaming")) {
                throw new RecordStoreNotFoundException("PHDGaming refused");
            }
            return super.openRecordStore(name, create);
        }
    }

    @Test
    public void aStoreThatWontOpenShowsTheErrorAndItsCommandEndsTheMidlet() throws Exception {
        Phone.start().close();
        Common host = (Common) MIDletBridge.getMicroEmulator();
        host.setRecordStoreManager(new RefusingStores());
        host.initMIDlet(true);
        // Waits until EDUBlaster is current and its display shows a Form.
        final Form form = (Form) Phone.await(new Callable<Object>() {
            public Object call() {
                Displayable current = MIDletBridge.getCurrentMIDlet() instanceof EDUBlaster ? Phone.display().getCurrent() : null;
                return current instanceof Form ? current : null;
            }
        });
        assertEquals("Exception", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("PHDGaming refused"));

        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // getCommands is not public on Displayable, so reflection reads the form's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> formCommands = (Vector<?>) commands.invoke(form);
        assertEquals(1, formCommands.size());
        Phone.display().commandAction((Command) formCommands.get(0), form);
        // The current MIDlet changes once the command has ended this one.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}

/*
 * Checks that moving up from the main menu's first row wraps to the last entry, and that choosing
 * it ends the game.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void mainMenuExitEndsTheApp() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != game);
    }
}

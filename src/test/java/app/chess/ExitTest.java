/*
 * Checks the exit dialog opened from main menu row 5. The first answer closes it and stays on the
 * menu, while 是 ends the program after the save data reaches the record store.
 */
package app.chess;

import static app.chess.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  @Test
  public void exitDialogNoClosesYesSavesAndEnds() throws Exception {
    toMainMenu();
    set(game(), "menuIndex", 5);
    press(FIRE);
    assertEquals(true, get(game(), "dialogOpen"));
    press(FIRE);
    assertEquals(false, get(game(), "dialogOpen"));
    assertEquals(2, state());
    // A marker value is written before the second dialog so that the saved record can be checked
    // for it.
    call("app.game.GameCanvas", "writeSaveBits", 77, 0x1001, 0);
    press(FIRE);
    // the dialog's 是 lies over the main menu's row 2: the dialog's higher priority wins
    tap(100, 170);
    Thread.sleep(500);
    assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.chess.STA"));
    RecordStore store = RecordStore.openRecordStore("gamename_v6", false);
    assertEquals(77, store.getRecord(1)[0x100]);
    store.closeRecordStore();
  }
}

/*
 * After load, a seek picks an entry and each readBytes returns the next entry in turn. A second
 * load lets a later seek start at another entry.
 */
package app.lib.res;

import static org.junit.Assert.*;

import app.game.StringTable;
import org.junit.Test;

public class ImagePackTest {

  @Test
  public void seekAfterLoadReadsTheHelpPagesInTurn() throws Exception {
    ImagePack pack = new ImagePack("rsr", 17, 10);
    pack.load();
    pack.seek(17);
    assertEquals("象棋规则", new StringTable(pack.readBytes()).getString(0));
    assertEquals("按键说明", new StringTable(pack.readBytes()).getString(0));
    pack.load();
    pack.seek(21);
    assertEquals("关于", new StringTable(pack.readBytes()).getString(0));
  }
}

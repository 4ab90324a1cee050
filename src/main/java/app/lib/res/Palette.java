/*
 * Pairs the from and to colour arrays that ImagePack.selectTile hands to ImageUtils.replaceColors.
 */
package app.lib.res;

public class Palette {

  public int[] from;
  public int[] to;

  public Palette(int[] from, int[] to) {
    this.from = from;
    this.to = to;
  }
}

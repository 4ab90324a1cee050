/*
 * Shows story text from a string table in which entries equal to "split" separate chapters and
 * every other entry is one page. A page is shown line by line at the bottom of the screen: a key
 * press scrolls up one line, and past the last line the next entry loads with a fade-in through a
 * colour table. selectChapter must be called before render or handleKey, since it sets the chapter
 * bounds and loads the first page; render calls update each frame to advance scrolling and fading.
 */
package app.chess;

import app.game.GameCanvas;
import app.game.Logger;
import app.game.StringTable;
import java.io.DataInputStream;

public class StoryPlayer {
    private StringTable _text;
    private static String DELIMITER = "split";
    private int pageCount = 0;
    /**
     * Chapter bounds: entry 0 is 0, entry i the index of the i-th delimiter, the last the string
     * count.
     */
    private int[] pageStarts;
    /**
     * Read by render as line count in element 0 and the character count of line k-1 in element k.
     */
    private byte[] lineWidths;
    private int lineIndex = 0;
    public int currentPage = 0;
    private int chapterIndex = 0;
    private int chapterStart = 0;
    private int chapterEnd = 0;
    private ChessGame controller;
    private int textOffset = 0;
    private int textY = 270;
    /**
     * 0 idle, 1 to 10 scrolling one line, 100 to 108 fading in a page; handleKey acts only at 0.
     */
    private int scrollState = 0;
    private int[] colors = new int[]{0x3D2B10, 0x715A3B, 0xAF8140, 0xCAA064, 0xDAAD6D, 0xDCB876};
    private int colorIndex = 0;
    private int scrollDelay = 10;
    
    public void release() {
        pageStarts = null;
        lineWidths = null;
        _text.release();
        _text = null;
    }
    
    public StoryPlayer(DataInputStream stream, ChessGame controller) {
        this.controller = controller;
        try {
            _text = new StringTable(stream);
            stream.close();
            int count = 0;
            // Example: strings A, B, split, C, D give one delimiter, pageCount 2 and pageStarts
            // {0, 2, 5}.
            for (int index = 0; index < _text.count; index++) {
                if (_text.getString(index).equals(DELIMITER)) {
                    count++;
                }
            }
            pageCount = count + 1;
            pageStarts = new int[pageCount + 1];
            pageStarts[0] = 0;
            pageStarts[pageCount] = _text.count;
            int pageIndex = 0;
            for (int index = 0; index < _text.count; index++) {
                if (_text.getString(index).equals(DELIMITER)) {
                    pageStarts[pageIndex + 1] = index;
                    pageIndex++;
                }
            }
        } catch (Exception ex) {
            Logger.logNamedString("create Text failed!", ex.getClass().getName());
        }
    }
    
    public void render() {
        if (isLastPage()) {
            return;
        }
        update();
        // The two frames after loadPage repaint only the panel, first through a small clip and
        // then a larger one, and draw no text.
        if (scrollState == 101) {
            GameCanvas.graphics.setClip(105, 305, 60, 15);
        }
        if (scrollState == 102) {
            GameCanvas.graphics.setClip(60, 290, 120, 30);
        }
        controller.paintPanel(GameCanvas.graphics, 60, 290);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (scrollState == 101 || scrollState == 102) {
            return;
        }
        int start = 0;
        int length = 0;
        length = _text.getString(currentPage).length();
        for (int line = 0; line < lineWidths[0]; line++) {
            if (line == 0) {
                start = textOffset;
            } else {
                start =  start + lineWidths[line];
            }
            int end;
            if (line + 1 >= lineWidths[0]) {
                end = length;
            } else {
                end = start + lineWidths[line + 1];
            }
            GameCanvas.graphics.setColor(colorIndex);
            GameCanvas.graphics.setClip(0, 270, 240, 40);
            GameCanvas.graphics.drawString(_text.getString(currentPage).substring(start, end), 15, textY + line * 20, 20);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        }
    }
    
    public void update() {
        if (scrollState > 0 && scrollState < 100) {
            // Ten calls of 2 pixels lift textY by 20, one line: state 1 reaches 11 on the tenth
            // call and resets to 0.
            textY -= 2;
            scrollState++;
            if (scrollState > scrollDelay) {
                if (scrollState * 2 != 20) {
                }
                scrollState = 0;
            }
        }
        // states 100..108 fade the text in through the colour table
        if (scrollState >= 100) {
            // 101 and 102 return early, 103 to 108 set colors[5] down to colors[0], light to dark,
            // and 108 ends the fade at 0.
            scrollState++;
            if (scrollState < 103) {
                return;
            }
            colorIndex = colors[108 - scrollState];
            if (scrollState > 107) {
                scrollState  = 0;
            }
        }
    }
    
    public void handleKey(int key) {
        switch (key) {
            case -2: 
            case -1: 
            case -3: 
            case -4: 
            case -5: 
            case -6: 
            case 53: 
                if (isLastPage()) {
                    return;
                }
                if (scrollState != 0) {
                    return;
                }
                lineIndex++;
                // Example: with three lines, the first press scrolls (lineIndex 1) and the second
                // reaches lineIndex 2, moving to the next page.
                if (isLastLine()) {
                    currentPage++;
                    if (isLastPage()) {
                        return;
                    }
                    loadPage(currentPage);
                    return;
                }
                scrollState = 1;
                break;
        }
    }
    
    public boolean isLastPage() {
        // chapterEnd is the next delimiter's index or the string count, so the delimiter itself is
        // never shown.
        return currentPage >= chapterEnd;
    }
    
    public boolean isLastLine() {
        return lineIndex + 1 >= lineWidths[0];
    }
    
    public void selectChapter(int chapter) {
        chapterIndex = chapter;
        chapterStart = pageStarts[chapterIndex];
        chapterEnd = pageStarts[chapterIndex + 1];
        // Every chapter after the first begins at its delimiter, which is skipped here.
        if (chapterStart != 0) {
            chapterStart++;
        }
        loadPage(chapterStart);
    }
    
    private void loadPage(int page) {
        currentPage = page;
        lineIndex = 0;
        lineWidths = StringTable.splitLines(_text.getString(currentPage), 210, 8);
        textOffset = 0;
        textY = 270;
        scrollState = 100;
    }
}

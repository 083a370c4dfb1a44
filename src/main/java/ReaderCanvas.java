/*
 * Renders one page of book text full-screen: paint pulls characters from the reader one at a time,
 * wraps and justifies them into lines, draws them, and records where each line starts in linePos
 * and linePrevChar. Paging forward reuses those recorded starts, while paging back rescans the
 * text before the current position, so forward moves depend on the most recent paint. Keys act on
 * release and repeat while held through a Timer task. keyAction and paint are both synchronized on
 * the canvas, so the timer thread never moves the page in the middle of a layout.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReaderCanvas extends FullCanvas { 
    BookReader  reader;
    int		    screenWidth;
    int			screenHeight;
    int			fontHeight;
    int			screenLines;
    /**
     * Lines drawn by the last paint; fewer than screenLines only when the text ran out on this
     * page.
     */
    int 		nLines;
    /**
     * Text offset where each drawn line starts, as of the last paint; the extra slot at nLines
     * holds the offset just past the last line, which is where the next page begins.
     */
    int[]  		linePos; 
    /**
     * Character before each line start: '\n' marks a paragraph opening (indentation kept, bookmark
     * candidate), ' ' a wrapped continuation.
     */
    char[] 		linePrevChar;
    char   		prevPageChar; // previous on the first screen position

    IFont    	font;
    Font        clockFont;
    Image       imgBuf;
    int    		spaceWidth;
    int         hyphenWidth;
    String 		searchPattern;
    /**
     * Offset of the last search match, or negative when no search is active; '*' continues from
     * here.
     */
    int    		searchPos;
    /**
     * First paragraph opening on the page, at most 16 characters long; null when the page has
     * none.
     */
    String      defaultBookmark;
    boolean     initialized;
    Timer       repeatTimer;
    RepeatTask  repeatTask;


    static final int WHITE               = 0xFFFFFF;
    static final int BLACK               = 0x000000;
    static final int SLIDER_COLOR        = 0x8080FF;
    static final int SLIDER_POS_COLOR    = 0xFF0000;
    static final int CLOCK_COLOR         = 0x88FFFF;
    static final int MIN_SLIDER_LENGTH   = 3;
    static final int MAX_BOOKMARK_LENGTH = 16;
    static final int REPEAT_DELAY        = 1000; // 1 sec.
    static final int REPEAT_PERIOD       = 100; // 100 msec = 0.1 sec
    static final int INDENTATION         = 3; // number of spaces in paragraph intentation

    ReaderCanvas(BookReader reader) 
    {
        this.reader = reader;
        // The start of the text counts as a paragraph opening.
        prevPageChar = '\n'; 
        searchPos = -1;
        initialized = false;
        repeatTimer = new Timer();
        clockFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Builds the metrics layout depends on. Indexes 0 to 2 pick system fonts; any other index
     * loads an image font named after its fontName entry. Overlap is subtracted from the font
     * height, so lines are drawn that many pixels closer together, and each enabled slider takes
     * one pixel row or column. For example, height 208, font height 16 and overlap 2 give
     * fontHeight 14 and screenLines 14. The arrays get one slot more than screenLines for the end
     * offset.
     */
    void resetFont() 
    { 
        switch (reader.font) { 
          case SettingsForm.SMALL_FONT:
            font = new SystemFontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            break;
          case SettingsForm.MEDIUM_FONT:
            font = new SystemFontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            break;
          case SettingsForm.LARGE_FONT:
            font = new SystemFontWrapper(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            break;
          default:
            font = new ImageFont("/fonts/" + SettingsForm.fontName[reader.font]); 
            break;
        }
        fontHeight = font.getHeight() - reader.overlap;
        spaceWidth = font.charWidth(' ');
        hyphenWidth = font.charWidth('-');

        screenHeight = getHeight();
        if ((reader.flags & SettingsForm.SLIDER_HORIZONTAL) != 0) { 
            screenHeight -= 1;
        }
        screenWidth = getWidth();
        if ((reader.flags & SettingsForm.SLIDER_VERTICAL) != 0) { 
            screenWidth -= 1;
        }
		screenLines = screenHeight / fontHeight;
		linePos = new int[screenLines+1];
		linePrevChar = new char[screenLines+1];
        initialized = true;
    }

    /**
     * Justifies a line by adding nSpaces spaces across its word gaps, leaving leading indentation
     * alone. The gaps are counted after the indent, then the buffer is walked backward so
     * insertions never shift positions still to visit. Each gap gets nSpaces / gaps, and the
     * remainder goes one each to the rightmost gaps: 5 spaces over 2 gaps give the right gap 3 and
     * the left 2. With no gaps, or nSpaces <= 0, the line is left unchanged.
     */
    static void insertSpaces(StringBuffer buf, int nSpaces)
    {
        if (nSpaces > 0) { 
            int i = 0, n = buf.length();
            while (i < n && buf.charAt(i) == ' ') { 
                i += 1;
            }
            int nWords = 0;
            while (++i < n) { 
                if (buf.charAt(i) == ' ') {
                    nWords += 1;
                }
            }
            if (nWords != 0) { 
                int avrgSpaces = nSpaces / nWords;
                int extraSpaces = nSpaces % nWords;
                do { 
                    if (buf.charAt(--i) == ' ') { 
                        for (int j = 0; j < avrgSpaces; j++) { 
                            buf.insert(i, ' ');
                        }
                        if (extraSpaces != 0) { 
                            buf.insert(i, ' ');
                            extraSpaces -= 1;
                        }
                        nWords -= 1;
                    }
                } while (nWords != 0);
            }
        }
    }

    /**
     * Characters after which a line may break without a hyphen.
     */
    private static boolean isSeparator(char ch)
    {
        return  ch == ' ' || ch == '!' || ch == '.' || ch == ',' || ch == ';' 
            || ch == '?' || ch == '-' || ch == '+' || ch == '=' 
            || ch == ')' || ch == '}' || ch == ']' || ch == '\\' || ch == '/'
            || ch == ':' || ch == '>';
    }

    /**
     * Cuts an overflowing line at a word boundary and justifies what remains. end is the index
     * just past the character that overflowed; the buffer may continue past end with the rest of
     * that word, which is always removed, and lineWidth covers only the characters before end.
     * Returns how many consumed text characters must be read again for the next line; paint
     * subtracts this from its position.
     */
    int splitWord(StringBuffer buf, int end, int lineWidth) {
        char ch = buf.charAt(end-1);
        char prev = buf.charAt(end-2);        
		// The overflowing character follows a break point, so only it moves to the next line
		// (return 1). A space before it is dropped; any other separator stays on this line.
		if (isSeparator(prev)) { 
            if (prev == ' ') { 
                buf.delete(end-2, buf.length());
                lineWidth -=  (spaceWidth + font.charWidth(ch));
            } else {  
                buf.delete(end-1, buf.length());
                lineWidth -= font.charWidth(ch);
            }
			insertSpaces(buf, (screenWidth - lineWidth) / spaceWidth);
            return 1;
        }
        // Locale.split may propose a break inside the word; a negative result falls back to the
        // position just after the nearest earlier separator.
        int begin = Locale.split(buf, end);
        if (begin < 0) { 
            for (begin = end - 2; begin > 0; begin--) { 
                if (isSeparator(buf.charAt(begin-1))) { 
                    break;
                }
            }
        }       
        // With no break point, the last two characters before end move on with a hyphen, so this
        // line keeps part of the word instead of going empty.
        if (begin <= 0) { 
            begin = end - 2; // prevent empty words
        }
        // This is counted before begin steps back over a space, so that space is removed from this
        // line and is not read again. Other separators stay at the end of this line.
        int splitted = end - begin;
        
        boolean needHyphen = true;
        // Example: the text "read theme" overflowing at the 'e' of "the" gives end 8. If
        // Locale.split finds no break, begin is 5 and splitted is 3. The space at 4 is dropped
        // with no hyphen, the line becomes "read", and paint steps back 3 so the next line
        // restarts at 't'.
        if (begin >= 1 && isSeparator(buf.charAt(begin-1))) { 
            if (buf.charAt(begin-1) == ' ') {
                begin -= 1; 
            }
            needHyphen = false;
        }
        // Only characters before end were measured, so only they are subtracted; the appended word
        // tail was never counted.
        for (int i = begin; i < end; i++) { 
            lineWidth -= font.charWidth(buf.charAt(i));
        }
        buf.delete(begin, buf.length());
        if (needHyphen) { 
            buf.insert(begin, '-');
            lineWidth += hyphenWidth;
        }
		insertSpaces(buf, (screenWidth - lineWidth) / spaceWidth);
        return splitted;
    }


	/**
	 * Lays out and draws one page from reader.currPagePos, taking prevPageChar as the character
	 * before it. Each line appends characters until its width passes the screen width; the
	 * overflow is then settled by dropping a trailing space or splitting the word. Every call
	 * recomputes nLines, linePos, linePrevChar and defaultBookmark, then draws the sliders.
	 */
	protected synchronized void paint(Graphics graphics) 
	{ 
        // A settings change clears initialized, so the font and line arrays are rebuilt here on
        // the next paint.
        if (!initialized) { 
            resetFont();
        }
        graphics.setColor((reader.flags & SettingsForm.INVERSE) != 0 
                          ? BLACK : WHITE);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), 
                          graphics.getClipWidth(), graphics.getClipHeight());
        // The clock appears only with system fonts. It is drawn before the text, so text lines can
        // overlap it.
        if (reader.font <= SettingsForm.LARGE_FONT && (reader.flags & SettingsForm.SHOW_CLOCK) != 0) { 
            graphics.setColor(CLOCK_COLOR);
            graphics.setFont(clockFont);
            graphics.drawString(reader.getTime(), screenWidth, 0, 
                                Graphics.TOP|Graphics.RIGHT);
        }
        graphics.setColor((reader.flags & SettingsForm.INVERSE) != 0 
                          ? WHITE : BLACK);
        { 
            int beg = reader.currPagePos;
            char prevChar = prevPageChar;
            boolean done = false;
            nLines = 0;
            defaultBookmark = null;
            for (int line = 0; !done && line < screenLines; line++) { 
                linePos[line] = beg;
                linePrevChar[line] = prevChar;
                nLines += 1;
                int lineWidth = 0;                
                StringBuffer buffer = new StringBuffer();
                do { 
                    char ch = reader.getChar(beg++);
                    // Spaces right after a paragraph break are kept as indentation, at most 3.
                    // Because prevChar stays '\n' while this happens, every leading space is
                    // handled this way. Elsewhere, repeated spaces and spaces at a line start are
                    // dropped.
                    if (ch == ' ') { 
                        if (prevChar == '\n') {
                            if (buffer.length() < INDENTATION) { 
                                buffer.append(ch);
                                lineWidth += spaceWidth;
                            }
                            continue;
                        } else if (prevChar == ' ' || buffer.length() == 0) { 
                            continue;
                        }
                    } else if (ch == 0) { 
                        done = true;
                        break;
                    } else if (ch == '\n') {  
                        ch = reader.getChar(beg);
                        if (ch == ' ' || ch == '\n') { 
                            prevChar = '\n';
                            break;
                        }
                        ch = ' ';
                    }
                    buffer.append(ch);
                    lineWidth += font.charWidth(ch);
                    prevChar = ch;
                } while (lineWidth <= screenWidth);
                // The default bookmark is the first paragraph-opening line on the page, cut at its
                // last space at or before index 16, or at 16 chars when there is none.
                if (defaultBookmark == null && linePrevChar[line] == '\n') { 
                    String bookmark = buffer.toString().trim();
                    if (bookmark.length() > 0) {
                        if (bookmark.length() > MAX_BOOKMARK_LENGTH) {
                            int i = MAX_BOOKMARK_LENGTH;
                            while (i > 0) { 
                                if (bookmark.charAt(i) == ' ') { 
                                    break;
                                }
                                i -= 1;
                            }
                            bookmark = bookmark.substring(0, i > 0 ? i : MAX_BOOKMARK_LENGTH);
                        }
                        defaultBookmark = bookmark;
                    }
                }
                if (lineWidth > screenWidth) { 
                    // The overflowing character is a space: drop it and justify. beg is already
                    // past it, so the next line starts at the following word.
                    if (prevChar == ' ' || prevChar == '\n') { 
                        buffer.deleteCharAt(buffer.length()-1);
                        lineWidth -= spaceWidth;
                        insertSpaces(buffer, (screenWidth - lineWidth) / spaceWidth);
                    } else { 
                        // Mid-word overflow. split marks the overflow point. The rest of the word
                        // is copied from the text without moving beg, so the split sees the whole
                        // word; then beg steps back by what splitWord returns.
                        int split = buffer.length();
                        if (!done) { 
                            // extract unsplitted word completely
                            int i = beg; 
                            char ch;
                            while ((ch = reader.getChar(i++)) > ' ') { 
                                buffer.append(ch);
                            }
                        }
                        beg -= splitWord(buffer, split, lineWidth);
                    }
                }
                // Lines are spaced fontHeight apart, which already has the overlap subtracted.
                font.drawString(graphics, 0, line*fontHeight, buffer.toString());
            }
            // The slot after the last line holds where the next page begins;
            // moveForward(screenLines) jumps there.
            linePos[nLines] = beg;
            linePrevChar[nLines] = prevChar;
        }
        // Skipped when fileLength is 0, which also keeps the divisions below from dividing by
        // zero.
        if (reader.fileLength != 0) { 
			if ((reader.flags & SettingsForm.SLIDER_HORIZONTAL) != 0) {
				// Slider length and offset scale the page's share of the file to the screen width,
				// with a 3-pixel minimum. A 1500-character page at offset 50000 of a
				// 100000-character file on a 176-pixel line gives length 2, raised to 3, starting
				// at pixel 88.
				int pageSize = 
                    (linePos[nLines] - reader.currPagePos)*screenWidth
                    /reader.fileLength;
				if (pageSize < MIN_SLIDER_LENGTH) { 
					pageSize = MIN_SLIDER_LENGTH;
				}
				int filePos = reader.currPagePos*screenWidth/reader.fileLength;
				graphics.setColor(SLIDER_COLOR);
				graphics.drawLine(0, screenHeight, screenWidth, screenHeight);
				graphics.setColor(SLIDER_POS_COLOR);
				graphics.drawLine(filePos, screenHeight, filePos+pageSize, screenHeight);
			}
			if ((reader.flags & SettingsForm.SLIDER_VERTICAL) != 0) {
				int pageSize = 
                    (linePos[nLines] - reader.currPagePos)*screenHeight
                    /reader.fileLength;
				if (pageSize < MIN_SLIDER_LENGTH) { 
					pageSize = MIN_SLIDER_LENGTH;
				}
				// Same scaling against the screen height.
				int filePos = reader.currPagePos*screenHeight/reader.fileLength;
				graphics.setColor(SLIDER_COLOR);
				graphics.drawLine(screenWidth, 0, screenWidth, screenHeight);
				graphics.setColor(SLIDER_POS_COLOR);
				graphics.drawLine(screenWidth, filePos, screenWidth, filePos+pageSize);
			}
        }
    }

    /**
     * Moves the page start back about nLines lines by scanning the text before it. Each newline
     * counts as a line, and so does each time the summed character widths since the last break
     * pass the screen width. prevPageChar records whether the new start follows a paragraph break
     * or a wrap. Widths are raw, without paint's space collapsing or word wrapping, so the result
     * only approximates paint's line starts. The parameter hides the nLines field.
     */
    void moveBackward(int nLines) { 
        int beg = reader.currPagePos;
        int lineWidth = 0;

        prevPageChar = '\n';
        while (--beg >= 0 && nLines > 0) { 
            char ch = reader.getChar(beg);
            if (ch == '\n') { 
                nLines -= 1;
                prevPageChar = '\n';
                lineWidth = 0;
                continue;
            }
            lineWidth += font.charWidth(ch);
            if (lineWidth > screenWidth) { 
                nLines -= 1;
                prevPageChar = ' ';
                lineWidth = 0;
            }
        }                    
        // The loop decrements once more before it tests the count, so beg+1 is the character that
        // completed the count, or 0 when the scan ran off the start.
        reader.currPagePos = beg+1;         
    }

    /**
     * Advances to a line start recorded by the last paint, by at most one screen. Does nothing
     * when that paint drew fewer than screenLines lines, meaning the text ended on screen. Since
     * it reads linePos, moving further needs a paint in between.
     */
    void moveForward(int nLines) { 
		if (this.nLines != screenLines) { 
			return;
		}
		if (nLines > screenLines) { 
			nLines = screenLines;
		}
        reader.currPagePos = linePos[nLines];
        prevPageChar = linePrevChar[nLines];
    }

    /**
     * Integer.MAX_VALUE means the end of the text: the page is placed half a screen back from
     * there so the final lines show.
     */
    public void setPosition(int pos) { 
        if (pos == Integer.MAX_VALUE) { 
            reader.currPagePos = reader.fileLength;
            moveBackward(screenLines/2);
        } else { 
            reader.currPagePos = pos;
        }
    }

    /**
     * Timer task that replays keyAction for one held key on the timer thread.
     */
    static class RepeatTask extends TimerTask { 
        /**
         * Set to 0 to stop the task acting.
         */
        int                  keyCode;
        private final ReaderCanvas canvas;

        RepeatTask(ReaderCanvas canvas, int keyCode) {
            this.canvas = canvas;
            this.keyCode = keyCode;
        }

        public void run() {
            // A key held while another screen opens is released there, so the repeat stops
            // acting. Some timers run a task again after it cancels itself; the next press or
            // release on the canvas cancels it then.
            if (!canvas.isShown()) {
                keyCode = 0;
                cancel();
            }
            if (keyCode != 0) {
                canvas.keyAction(this.keyCode);
            }
        }
    }

    /**
     * A press only arms the repeat: after 1 s the key action runs every 0.1 s until release, or
     * until another screen is shown. Any earlier repeat is cancelled first, so at most one runs.
     */
    public void keyPressed(int keyCode) { 
        if (repeatTask != null) { 
            repeatTask.cancel();
        }
        repeatTask = new RepeatTask(this, keyCode);
        repeatTimer.schedule(repeatTask, REPEAT_DELAY, REPEAT_PERIOD);
    }

    /**
     * The action runs on release, so a quick tap acts once; a held key acts on each repeat and
     * once more on release. The repeat is cancelled afterwards.
     */
    public void keyReleased(int keyCode) { 
        keyAction(keyCode);
        if (repeatTask != null) { 
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Maps a key to a page move or another screen. Moves repaint and save the position; opening a
     * screen or reporting an error returns before that, leaving the page as it is.
     */
    public synchronized void keyAction(int keyCode) { 
        switch (keyCode) { 
        case Canvas.KEY_POUND: 
            new Menu(this);
            return;
        case Canvas.KEY_NUM0:
            new BookmarkList(this, this);
            return;
        case Canvas.KEY_NUM1: 
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            // KEY_NUM codes are consecutive, so key 5 gives n = 5 and moves five lines forward.
            int n = keyCode - Canvas.KEY_NUM0;
            moveForward(n);
            break;
        case Canvas.KEY_STAR: 
            // With an active search, '*' looks again from just past the last match. A miss makes
            // searchPos negative, so the next '*' opens the menu instead.
            if (searchPos >= 0) { 
                searchPos = reader.search(searchPos + searchPattern.length(), searchPattern);
                if (searchPos >= 0) { 
                    reader.currPagePos = searchPos;
                    break;
                } else { 
                    reader.error("String not found", this);
                    return;
                }
            }            
            // no active search: open the menu
            new Menu(this);
            return;
        default:
            // UP and DOWN page by a full screen; LEFT and RIGHT move by one line.
            switch (this.getGameAction(keyCode)) { 
            case Canvas.UP:
                moveBackward(screenLines);
                break;
            case Canvas.LEFT:
                moveBackward(1);
                break;
            case Canvas.RIGHT:
                moveForward(1);
                break;
            case Canvas.DOWN: 
                moveForward(screenLines);
                break;  
            default:
                return;          
            }        
        }
        this.repaint();
        reader.saveCurrentPosition();
    }
}

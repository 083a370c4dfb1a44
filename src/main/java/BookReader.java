/*
 * Reads a book stored as a resource through a sliding window of bytes, and keeps settings and
 * bookmarks in a record store. The constructor finds the book length, opens the stream, fills the
 * window and then loads or creates the store, in that order. getChar serves any file offset by
 * sliding the window forward by half, or by rewinding and skipping, and search scans the text
 * through it. The bookmark methods change the record store and the sorted in-memory vector
 * together. The lifecycle callbacks write the current position back to record 1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet 
{
    static final Command BACK_CMD      = new Command(Locale.BACK, Command.BACK, 1);
    static final Command QUIT_CMD      = new Command(Locale.QUIT,        Command.CANCEL, 2);
    static final Command BOOKMARKS_CMD = new Command(Locale.BOOKMARKS,   Command.SCREEN, 1);
    static final Command GOTO_CMD      = new Command(Locale.GOTO,        Command.SCREEN, 1);
    static final Command ADD_CMD       = new Command(Locale.ADD,         Command.SCREEN, 2);
    static final Command RENAME_CMD    = new Command(Locale.RENAME,      Command.SCREEN, 1);    
    static final Command REMOVE_CMD    = new Command(Locale.REMOVE,      Command.SCREEN, 3);
    static final Command SEARCH_CMD    = new Command(Locale.SEARCH,      Command.SCREEN, 2);
    static final Command SETTINGS_CMD  = new Command(Locale.SETTINGS,    Command.SCREEN, 3);
    static final Command SAVE_CMD      = new Command(Locale.SAVE,        Command.SCREEN, 1);
    static final Command CLOCK_CMD     = new Command(Locale.CLOCK,       Command.SCREEN, 4);
    static final Command HELP_CMD      = new Command(Locale.HELP,        Command.SCREEN, 5);
    
    static final String BOOK = "/book.txt"; //file with book

    static final String STORE_NAME = "BOOK_READER"; // store name to save information about current book
    static final int DEFAULT_OVERLAP = 1;
    static final int BUF_SIZE = 8192;

	InputStream in;
	
    /**
     * Byte offsets inside the 8-byte settings record kept as record 1: a 4-byte page position at
     * 0, then one byte each for flags, font and overlap.
     */
    static final int POSITION_OFFS    = 0;
    static final int FLAGS_OFFS       = 4;
    static final int FONT_OFFS        = 5;
    static final int OVERLAP_OFFS     = 6;

    static final int RECORD_SIZE = 8;

    Vector      bookmarks; // sorted vector of bookmarks
    RecordStore store;
    
    int bufPos;          // position of buffer in book file
    int currPagePos;     // position of current page on screen
    int fileLength;      // length of the book
    int overlap;         // number of lines overlapped between two succeeded screens
    int font;            // font index
    int flags;           // mask of flags
    /**
     * Window of BUF_SIZE book bytes starting at file offset bufPos; a 0 byte written after the
     * last byte read marks the end of the book.
     */
    byte[] buf;
    Calendar calendar;

	
	/**
	 * Binary search for the first bookmark whose pos is not less than bm.pos, so a new bookmark
	 * goes before any with an equal position and the vector stays sorted. For positions 10, 50, 90
	 * and key 50: l=0, r=3 gives i=1, 50 is not greater so r=1; then i=0, 50>10 so l=1; it inserts
	 * at 1 and returns 1.
	 */
	private int insertBookmark(Bookmark bm) {
		// Binary search
		int l = 0, r = bookmarks.size();
		int key = bm.pos;
		while (l < r) { 
			int i = (l + r) >> 1;
			if (key > ((Bookmark)bookmarks.elementAt(i)).pos) { 
				l = i + 1;
			} else {
				r = i;
			}
		}
		bookmarks.insertElementAt(bm, r);
		return r;
	} 	
	
	/**
	 * Finds the next occurrence of pattern at or after pos, ignoring case, and returns its start
	 * offset, or -1 once getChar yields 0 at the end of the book. A space that follows another
	 * space is skipped, so a run of spaces in the text matches one space in the pattern.
	 */
	public int search(int pos, String pattern) {
		char[] string = pattern.toLowerCase().toCharArray();
		int strLeng = string.length;
		// Ring of the last strLeng characters read; after each write, index i holds the oldest
		// one.
		char[] buf = new char[strLeng];
		char ch, prev = 0;
		int i = 0;

        search_loop:
		while ((ch = getChar(pos++)) != 0) {
			if (ch == ' ' && prev == ' ') { 
				continue;
			}
			prev = ch;
			if (i == strLeng) {
				i = 0; // Circular buffer
			}
			buf[i++] = Character.toLowerCase(ch);
			// Compares the ring from its oldest slot (i to the end, then 0 to i-1) with the
			// pattern. For pattern "ab" in "xab": after 'x' and 'a' the ring is [x,a]; 'b'
			// overwrites slot 0, giving [b,a] with i=1; both checks pass, and pos=3 returns 3-2=1.
			int j = 0;
			for (int k = i; k < strLeng; j++, k++) {
				if (string[j] != buf[k]) {
					continue search_loop;
				}
			}
			for (int k = 0; j < strLeng; j++, k++) { 
				if (string[j] != buf[k]) {
					continue search_loop;
				}
			}
			// pos has already moved past the last matched character, so subtracting the pattern
			// length gives the start of the match.
			return pos - strLeng;
		}
		return -1;
	}

	
	/**
	 * Writes the packed bookmark as a new record so that bm.id holds its record id for later
	 * updates and deletes. It then inserts the bookmark into the sorted vector. A failed write is
	 * ignored, and the bookmark still appears in memory. Returns the vector index for the caller's
	 * list.
	 */
	public int addBookmark(Bookmark bm) {
		byte[] rec = bm.pack();
        try { 
            bm.id = store.addRecord(rec, 0, rec.length);
        } catch (Exception e) {}		  
		return insertBookmark(bm);
	}
	
	/**
	 * Overwrites the bookmark's existing record by its id; errors are dropped.
	 */
	public void updateBookmark(Bookmark bm) {
		byte[] rec = bm.pack();
		try {
			store.setRecord(bm.id, rec, 0, rec.length);
		} catch (Exception e) {}
	}
	
	/**
	 * Deletes the record first, while the vector entry can still supply its id, then removes entry
	 * i.
	 */
	public void removeBookmark(int i) {
		try {
			store.deleteRecord(((Bookmark)bookmarks.elementAt(i)).id);
		} catch (Exception e) {}
		bookmarks.removeElementAt(i);
	}
	
	
	/**
	 * Rebuilds record 1 from the current fields and overwrites it. Flags, font and overlap are
	 * cast to single bytes, so each must fit in a byte.
	 */
	public void saveCurrentPosition() {
		byte[] rec = new byte[RECORD_SIZE];
		rec[FLAGS_OFFS] = (byte)flags;
		rec[OVERLAP_OFFS] = (byte)overlap;
		rec[FONT_OFFS] = (byte)font;
		Converter.packInt(rec, POSITION_OFFS, currPagePos);
		try { 
			store.setRecord(1, rec, 0, rec.length);
		} catch (Exception e) {}
	}
	
	/**
	 * A next record id above 1 means record 1 was written before. In that case settings come from
	 * record 1, and records 2 up to id-1 are read as bookmarks. Otherwise it writes a default
	 * settings record, then adds the Begin bookmark, the entries from /content and, when the book
	 * length is known, an End bookmark at Integer.MAX_VALUE so that it sorts last.
	 */
	private void openStore() {
		try { 
			store = RecordStore.openRecordStore(STORE_NAME, true);
			int id = store.getNextRecordID();
			if (id > 1) {
				byte[] rec = store.getRecord(1);
				flags  = rec[FLAGS_OFFS];
				font   = rec[FONT_OFFS];
				overlap  = rec[OVERLAP_OFFS];
				currPagePos = Converter.unpackInt(rec, POSITION_OFFS);
				// Deleted bookmarks leave gaps in the ids; getRecord throws
				// InvalidRecordIDException for those, and the id is skipped.
				for (int i = 2; i < id; i++) { 
					try {
						insertBookmark(new Bookmark(i, store.getRecord(i)));
					} catch (InvalidRecordIDException x) {} 
				}
			} else { 
				byte[] rec = new byte[RECORD_SIZE];
				font = SettingsForm.SMALL_FONT;
				flags = SettingsForm.SLIDER_HORIZONTAL | SettingsForm.SHOW_CLOCK;
				overlap = DEFAULT_OVERLAP;
				rec[FLAGS_OFFS] = (byte)flags;
				rec[OVERLAP_OFFS] = (byte)overlap;
				rec[FONT_OFFS] = (byte)font;
				// This must be the first record added to the new store so it gets id 1, which
				// saveCurrentPosition and the reopen path both read.
				store.addRecord(rec, 0, rec.length);
				addBookmark(new Bookmark(0, Locale.BEGIN));
				DataInputStream in = null;
				try { 
					in = new DataInputStream(getClass().getResourceAsStream("/content"));
					if (in != null) { 
						// Each entry is a 4-byte position, an unsigned length byte and that many
						// single-byte characters. The loop ends only when a read throws, normally
						// at the end of the stream, and that exception is swallowed.
						while (true) { 
							int pos = in.readInt();
							int nChars = in.readByte() & 0xFF;
							byte[] chars = new byte[nChars];
							in.readFully(chars);
							char[] text = new char[nChars];
							for (int i = 0; i < nChars; i++) { 
								text[i] = Locale.getChar(chars[i]);
							}
							addBookmark(new Bookmark(pos, new String(text)));
						}
					}
				} catch (Exception x) {}
				try {
					in.close();
				} catch (Exception x) {}
				if (fileLength != 0) { 
					addBookmark(new Bookmark(Integer.MAX_VALUE, Locale.END));
				}
			}
		} catch (Exception x) {
		}
	}	
	
	private void closeStore() {
		if (store != null) { 
			try { 
				store.closeRecordStore();
				store = null;
			} catch (Exception x) {}
		}
	}
	
	
	public BookReader() {
		// The book.size application property wins; the /config resource is read only when that
		// property is absent.
		String s = getAppProperty("book.size");
		if (s != null) {
			fileLength = Integer.parseInt(s);
		} else {
			// length of the book is kept in a separate 4-byte "config" resource
		    DataInputStream in;
			try { 
				in = new DataInputStream(getClass().getResourceAsStream("/config"));
				fileLength = in.readInt();
				in.close();
			} catch (IOException x) {}
		}
		calendar = Calendar.getInstance();
		buf = new byte[BUF_SIZE];
		// rewind opens the stream that fillBuffer reads, so it must come first.
		rewind();
	    fillBuffer();
		// fileLength and the vector must both be ready before openStore, which inserts bookmarks
		// and adds End only for a non-zero length.
		bookmarks = new Vector();
		openStore();
	}
    

    /**
     * Formats the time as HH:MM in 24-hour form. In the afternoon, 12 is added to the 0 to 11
     * hour, and each part is prefixed with 0 and cut to its last two digits. At 3:07 PM, h is
     * "015", which becomes "15", and m is "07", giving "15:07".
     */
    String getTime() {
    	calendar.setTime(new Date());
    	String h = "0" + calendar.get(Calendar.HOUR);
    	if (calendar.get(Calendar.AM_PM) == Calendar.PM && calendar.get(Calendar.HOUR) < 12) { 
    		h = "0" + (12 + calendar.get(Calendar.HOUR)); 
    	}
    	String m = "0" + calendar.get(Calendar.MINUTE);
    	return h.substring(h.length()-2) + ':' + m.substring(m.length()-2);
    }

	/**
	 * Reads until the window is full or the stream ends, since one read may return fewer bytes. On
	 * an early end, a 0 is written after the data so callers of getChar see the end; a full window
	 * gets no marker.
	 */
	private void fillBuffer() {
    	int rd = 0;
    	try { 
    		while (rd < buf.length) { 
    		    int n = in.read(buf, rd, buf.length - rd);
    		    if (n <= 0) { 
    		    	break;
    		    }
    		    rd += n;
    		}
	    } catch (IOException x) { }
	    if (rd >= 0 && rd < BUF_SIZE) { 
    	   buf[rd] = 0; // mark end of file
	    }
	}

    /**
     * Reloads the window so that pos lies near its middle, with the window starting at pos-4096,
     * or at 0 near the beginning. Going backward rewinds and skips from 0. Going forward relies on
     * the stream sitting at bufPos+BUF_SIZE, just after the current window. From bufPos 0 to pos
     * 20000: the target is 15904, bufPos becomes 8192, 7712 bytes are skipped, and the window
     * covers 15904 to 24095. Returns false when the skip falls short.
     */
    private boolean moveTo(int pos) {
    	int n = (pos <= BUF_SIZE / 2) 
    		    ? 0 // first page
    		    : pos - BUF_SIZE / 2;
		if (pos < bufPos) {
			rewind();
		} else {
			bufPos += BUF_SIZE;
			n -= bufPos;
		}
		if (n > 0) {
			long skipped = 0;
			try { 			
				skipped = in.skip(n);
			} catch (IOException x) {}
			if (skipped < n) { 
				return false;
			}
			bufPos += n;
		}
		fillBuffer();
		return true;
    }

	/**
	 * Reopens the book resource from its start, closing any old stream, and resets bufPos to 0 to
	 * match.
	 */
	private void rewind() {
        bufPos = 0;
        if (in != null) { 
        	try { 
        	   in.close();
        	} catch (IOException x) {}
        }
        in = getClass().getResourceAsStream(BOOK);
	}
	
    /**
     * Returns the book character at a file offset, or 0 when the offset cannot be reached. A read
     * exactly one past the window slides forward by half, keeping the recent text; any other miss
     * reloads the window around pos.
     */
    public char getChar(int pos) {
        if (pos < bufPos) {
        	if (!moveTo(pos)) {
        		return 0;
        	}
        } else if (pos >= bufPos + BUF_SIZE) {
        	if (pos == bufPos + BUF_SIZE) {
        		if (!moveForward()) { 
        			return 0;
        		}
        	} else { 
  		        if (!moveTo(pos)) { 
  			        return 0;
  		        }
        	}
	    }
        return Locale.getChar(buf[pos - bufPos]);
    }

    /**
     * Moves the upper half of the window into the lower half and reads the next 4096 bytes after
     * it. From bufPos 0, offset 8192 becomes index 4096 with bufPos 4096. Returns false only when
     * no byte follows; a short read gets the 0 end marker instead.
     */
    private boolean moveForward()
    {
	    System.arraycopy(buf, BUF_SIZE/2, buf, 0, BUF_SIZE/2);
	    bufPos += BUF_SIZE/2;
	    int rd = 0;
	    try { 
    	    while (rd < BUF_SIZE/2) { 
    	    	int n = in.read(buf, rd + BUF_SIZE/2, BUF_SIZE/2 - rd);
    	    	if (n <= 0) {
    	    		if (rd == 0) { 
    	    			return false;
    	    		}
    	    		break;
    	    	}
    	    	rd += n;
    	    }
	    } catch (IOException x) {}
	    if (rd < BUF_SIZE/2) {
	    	buf[BUF_SIZE/2 + rd] = 0; // marker of end of file
	    }
	    return true;
    }

    /**
     * The alert stays until the user dismisses it, then the next screen is shown.
     */
    public void error(String msg, Displayable next) {
        Alert alert = new Alert(Locale.ERROR, msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER); 
        Display.getDisplay(this).setCurrent(alert, next);
    }
    
    /**
     * Saves before closing, because saveCurrentPosition writes through the open store.
     */
    protected void destroyApp(boolean unconditional) {
		saveCurrentPosition();
		closeStore();
    }

    protected void pauseApp() { 
    	saveCurrentPosition();
    }
	
    protected void startApp() {
		Display.getDisplay(this).setCurrent(new ReaderCanvas(this));
	}

	/**
	 * destroyApp runs first, so the position is saved and the store closed before the platform is
	 * told the MIDlet is gone.
	 */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}

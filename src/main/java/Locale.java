/**
 * Holds the English UI strings used as screen titles, command labels and messages across the
 * reader, and maps raw book bytes to characters. BookReader uses getChar for the book text and for
 * names in the /content resource. ImageFont reads the RUSSIAN flag to choose its character
 * remapping.
 */
public class Locale 
{
	/**
	 * Not final, so it can change at run time; when true, ImageFont shifts Cyrillic character
	 * codes before looking up widths and glyphs.
	 */
	public static boolean RUSSIAN = false;
	public static final String NEW_BOOKMARK  = "New bookmark";
	public static final String EDIT_BOOKMARK = "Edit bookmark";
	public static final String BOOKMARKS     = "Bookmarks";
	public static final String NAME          = "Name";
	public static final String EMPTY_NAME    = "Bookmark name should not be empty";
	public static final String BACK          = "Back";
	public static final String QUIT          = "Quit";
	public static final String GOTO          = "Go to";	
	public static final String ADD           = "Add";
	public static final String RENAME        = "Rename";
	public static final String REMOVE        = "Delete";	
	public static final String SEARCH        = "Search";	
	public static final String HELP          = "Help";	
    public static final String BEGIN         = "Begin";
    public static final String END           = "End";
	public static final String ERROR         = "Error";	
	public static final String MENU          = "Main menu";	
	public static final String SETTINGS      = "Settings";
    public static final String SAVE          = "Save";
	public static final String FONT          = "Font";
	public static final String SLIDER        = "Slider";
	public static final String OVERLAP       = "Overlap";
	public static final String HORIZONTAL    = "horizontal";
	public static final String VERTICAL      = "vertical";
	public static final String NOT_FOUND     = "String not found";
    public static final String INFO          = "Show";
	public static final String CLOCK         = "Time";
	public static final String BACKGROUND    = "Background";
    public static final String WHITE         = "white";
    public static final String BLACK         = "black";
	public static final char   HYPHEN        = '-';
	
	/**
	 * Shown as-is by HelpForm, with one key description per line.
	 */
	static final String HELP_TEXT = "Control keys:\n"
		+ "down:screen forward\n"
		+ "right:line forward\n"		
		+ "left:line backward\n"
		+ "up:screen backward\n"
		+ "*  search next\n"
		+ "#  main menu\n"		
		+ "0  bookmarks list\n"
		+ "1-9 N lines forward\n";
	
	public static int split(StringBuffer buf, int width) {
		return -1;		
	}
	
	/**
	 * Treats each byte as an unsigned value from 0 to 255 and returns the char with that code, so
	 * byte -23 (0xE9) becomes U+00E9; multi-byte encodings are not decoded.
	 */
	public static char getChar(byte b) { 
		return (char)(b & 0xFF);
	}
}

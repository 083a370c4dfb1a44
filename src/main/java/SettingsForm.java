/*
 * Edits the reader's font, line overlap, sliders, clock and background, kept in reader.font,
 * reader.overlap and the bit flags below. The constructor loads the current values into the choice
 * groups and shows the form. Save writes them back and clears canvas.initialized so the next paint
 * rebuilds its metrics; both commands return to the parent screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener { 
    Displayable      parent;
    ReaderCanvas     canvas;
    ChoiceGroup      font;
    ChoiceGroup      slider;
    ChoiceGroup      info;
    ChoiceGroup      background;
    Gauge            overlap;
    
    static final int MAX_OVERLAP = 4;
    /**
     * Font indexes up to LARGE_FONT select system fonts; higher ones select image fonts.
     */
    static final int SMALL_FONT  = 0;
    static final int MEDIUM_FONT = 1;
    static final int LARGE_FONT  = 2;


    /**
     * Bits of reader.flags, which combine: 5 means a horizontal slider plus the clock.
     */
    static final int SLIDER_HORIZONTAL = 1;
    static final int SLIDER_VERTICAL   = 2;
	static final int SHOW_CLOCK        = 4;
    static final int INVERSE           = 8;

    /**
     * These also serve as image font file names: index 3 loads /fonts/custom.
     */
    static String[] fontName = { "small", "medium", "large", "custom" };
    static String[] sliderType = { "horizontal", "vertical" };
    static String[] backgroundType = { "white", "black" };
    static String[] infoType = { "Time" };

    SettingsForm(ReaderCanvas canvas, Displayable parent) { 
        super("Settings");
        this.canvas = canvas;
        this.parent = parent;
        font = new ChoiceGroup("Font", ChoiceGroup.EXCLUSIVE, fontName, null);
        font.setSelectedIndex(canvas.reader.font, true);
        slider = new ChoiceGroup("Slider", ChoiceGroup.MULTIPLE, sliderType, null);
        slider.setSelectedFlags(new boolean[] { 
            (canvas.reader.flags & SLIDER_HORIZONTAL) != 0, 
            (canvas.reader.flags & SLIDER_VERTICAL) != 0 
        }); 
        info = new ChoiceGroup("Show", ChoiceGroup.MULTIPLE, infoType, null);
        info.setSelectedFlags(new boolean[] { 
            (canvas.reader.flags & SHOW_CLOCK) != 0 
        });         
        background = new ChoiceGroup("Background", ChoiceGroup.EXCLUSIVE, backgroundType, null);
        background.setSelectedIndex((canvas.reader.flags & INVERSE) == 0 ? 0 : 1, true);

        // Overlap runs from 0 to 4 pixels; the canvas subtracts it from the font height.
        overlap = new Gauge("Overlap", true, MAX_OVERLAP, canvas.reader.overlap);
        append(font);
        append(overlap);
        append(slider);
        append(info);
        append(background);
        addCommand(BookReader.SAVE_CMD);
        addCommand(BookReader.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.reader).setCurrent(this);
    }

    public void commandAction(Command command, Displayable d) { 
        if (command == BookReader.SAVE_CMD) { 
            canvas.reader.font    = font.getSelectedIndex();
            canvas.reader.overlap = overlap.getValue();
            // Flags are rebuilt from zero, so each bit reflects only the form's current choices.
            canvas.reader.flags   = 0;
            boolean[] flags = new boolean[sliderType.length];
            slider.getSelectedFlags(flags);
            if (flags[0]) { 
                canvas.reader.flags |= SLIDER_HORIZONTAL;
            }
            if (flags[1]) { 
                canvas.reader.flags |= SLIDER_VERTICAL;
            }

            flags = new boolean[infoType.length];
            info.getSelectedFlags(flags);
            if (flags[0]) { 
                canvas.reader.flags |= SHOW_CLOCK;
            }

            flags = new boolean[backgroundType.length];
            background.getSelectedFlags(flags);
            // A black background is kept only with system fonts; an image font always gets white.
            if (flags[1] && canvas.reader.font <= LARGE_FONT) { 
                canvas.reader.flags |= INVERSE;
            }
            // Makes the canvas call resetFont on its next paint, so screenLines and the line
            // arrays match the new font and slider space.
            canvas.initialized = false;
        } 
        Display.getDisplay(canvas.reader).setCurrent(parent);
    }
}

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont implements IFont 
{
    private String _fontName; //имя шрифта
    private int[] _props; //позиция в битмапе символа в юникоде
    private byte[] _width; //ширина символа
    private Image _buf; //буфер для шрифта
    private boolean isLoaded; //загружен ли шрифт
    private int _count; //количество отмеченных симолов
    private int _height; //высота шрифта
	
    //конструктор
    public ImageFont(String fontName) {
    	_fontName = fontName;
    	loadFont();
    }
	
    //чтение 2 байт из потока
    private int getWord(InputStream in) throws IOException {
    	int i, j;
    	i = in.read();
    	j = in.read();
    	if (i >= 0 && j >= 0) {
    		return j * 0x100 + i;
    	}
    	return -1;
    }
    
    //загрузка шрифта
    public void loadFont() {
    	if( isLoaded ) {
            clear();
        }
        try {
        	InputStream in = getClass().getResourceAsStream(_fontName + ".props");
        	System.out.println( "Open properties" );    
        	_count = getWord(in); //поднимаем количество отмеченных символов
            _props = new int[_count]; //выделяем память под хранение информации о позиции символов
            _width = new byte[_count]; //память под ширину
            _props[0] = getWord(in); //нулевой символ
        	for (int i = 1; i < _count; i++) {
        		_props[i] = getWord(in);
        		_width[i - 1] = (byte)(_props[i] - _props[i - 1]);
        	}
        	in.close();
        	_buf = Image.createImage(_fontName + ".png");
        	_height = _buf.getHeight();
        	_width[_count - 1] = (byte) (_buf.getWidth() - _props[_count - 1]);
            isLoaded = true;
        }
        catch( Exception e ) {
        	System.out.println( "createImage throws exception " + e );
        	e.printStackTrace();
            clear();
        }

    } // loadFont   
    
    //рисуем строку на канве
    public void drawString( Graphics g, int x, int y, String str ) {
    	if( !isLoaded ) { 
    		g.drawString( "Font isn't loaded!", 0, 0, 0 );
            System.out.println( "Can\'t draw string: Font isn't loaded" );
            return;
        }
    	
    	//сохранение старых границ отрисовки
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        
        for ( int i = 0; i < str.length(); i++ ) {
            int chr = str.charAt(i);
			// When RUSSIAN is set, the code is shifted and codes above 0x400 are remapped into the
			// table's range before lookup.
			if( Locale.RUSSIAN ) {
    			chr--;
    			chr = ( chr == 0x400 
    					? 0xa7 //Ё
    					: ( chr == 0x450 
    						? 0xb7 //ё
    						: chr ) ); //если нужно - переводим в другую кодировку
    			chr = ( chr > 0x400
    					? chr - 0x350
    					: chr );

    		}
            // Codes outside the table are dropped without advancing x. Codes up to 31 advance by
            // their width but draw nothing.
            if( chr >= 0 && chr < _count ) {
                int _chrwidth = _width[chr]; //ширина символа
                if( chr > 31 ) { //если нужно рисуем 
                    int _chrx = _props[chr]; //позиция на битмапе
                    g.setClip( x, y, _chrwidth, _height ); //ставим границы (чтоб лишнее не затирало)
                    // The clip is one cell wide and the strip is shifted left by the glyph's
                    // offset, so only that glyph shows.
                    g.drawImage( _buf, x - _chrx, y, Graphics.TOP | Graphics.LEFT ); //рисуем символ
                }
                x += _chrwidth;
            }
        }
        //возвращаем старые границы
        g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );

    } // drawString
    
    //ширина символа
    public int charWidth( char ch ) {
    	if( !isLoaded ) { 
    		System.out.println( "Can\'t get char width: Font isn\'t loaded" );
    		return 0;
    	}
	
		// This mapping gives the same table index as drawString for every char, so measured and
		// drawn widths agree.
		if( Locale.RUSSIAN ) {
			ch = ( ch == '\u0401' ) 
					? '\u00A8'
					: ( ch == '\u0451' ) 
							? '\u00B8'
							: ch; //нужно - переводим в другую кодировку
			ch = (char)( ( ch > 0x400 ) 
					? ( ch == '\u0451' ) 
							? 184
							: ( ch == '\u0401' ) 
									? 168
									: ch - 0x350 - 1 
					: ch - 1 );
		}
	
		if( ch >= 0 && ch < _count ) { 
            return _width[ch];
        }
        return 0;

    } // charWidth
    
    //высота
    public int getHeight() { 
        return _height;
    } // getHeight
    
    //очистка ресурсов
    private void clear() {
    	if( !isLoaded ) {
            return;
        }
        isLoaded = false;
        _buf = null;
        _props = null;
        _width = null;
        _height = 0;
    } // clear
}

/*
 * Shows a scrollable page of help text on a canvas that can be paused. wrapText splits a string
 * into display lines that fit the configured background width. paint draws the lines that fit,
 * starting at firstLine, and records in atEnd whether the last line was reached. keyPressed
 * scrolls firstLine by one within that limit or sends the app's back command. Scrolling down
 * relies on the atEnd value left by the previous paint, and on wrapText having set lines, since
 * keyPressed reads lines.length.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends PausableCanvas {
	
	private Font font;
	private String[] lines;
	/**
	 * Index of the top line drawn; wrapText resets it to 0.
	 */
	private int firstLine = 0;
	/**
	 * Set by paint once the final line fitted on screen; while true, a down key no longer scrolls.
	 */
	private boolean atEnd = false;
	private SuDoKuApp app;
	
	public HelpScreen( SuDoKuApp app ) {
		this.app = app;
		this.font = Font.getFont( Font.FACE_SYSTEM,  Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		this.firstLine = 0;
		this.atEnd = false;
	}
	

	 /**
	  * Soft keys are turned into -10006 and -10007 first, so the delay check and the switch see
	  * the same codes whatever the device reports; with softKeyMapped the negated codes match too.
	  */
	 public  synchronized void keyPressed(int keyCode)
	    {
		 System.out.println("keyPressed: " + keyCode); 
			// soft keys are remapped to -10006 (left) and -10007 (right)
			if( MediaUtil.softKeyMapped) {
				if( keyCode == -MediaUtil.leftSoftKey) {
					keyCode = -10006;
				}
				if( keyCode == -MediaUtil.rightSoftKey) {
					keyCode = -10007;
				}
			}
			if( keyCode == MediaUtil.leftSoftKey) {
				keyCode = -10006;
			}
			if( keyCode == MediaUtil.rightSoftKey) {
				keyCode = -10007;
			}
			// Once keyDelay has passed since lastKeyTime, the key is taken and the time restamped;
			// inside that window other keys fall through untouched, and only the final else drops
			// the key.
			if( SuDoKuApp.lastKeyTime + SuDoKuApp.keyDelay < System.currentTimeMillis() ) {
					SuDoKuApp.lastKeyTime = System.currentTimeMillis();
			} else if( keyCode != -10006 && keyCode != -10007 && keyCode != -5 ) {
				// within the delay only soft keys and fire are ignored
			} else {
				return;
			}
			// While paused, a key only resumes the screen and is not handled further.
			if( paused) {
				resumeOnKey( keyCode );
				return;
			}
			System.out.println("keyPressed check: " + keyCode);
			// Game actions are looked up only for non-soft keys, so UP, DOWN and FIRE on any
			// keypad reach the switch as -1, -2 and -5.
			if( keyCode != -10006 && keyCode != -10007 ) {
				int gameAction = getGameAction( keyCode );
				if (gameAction == Canvas.UP)
					keyCode = -1;
				if (gameAction == Canvas.DOWN)
					keyCode = -2;
				if (gameAction == Canvas.FIRE)
					keyCode = -5;
			}

			switch (keyCode) {
			case -2:
				if(firstLine < lines.length && !atEnd)
					firstLine++;
				repaint();
				break;
			case -1:
				if(firstLine > 0)
					firstLine--;
				repaint();
				break;
			// Right soft key and fire both leave the screen; the left soft key does nothing here.
			case -10007:
			case -5:
				app.commandAction(app.backCommand, this);
				break;
			default:
				break;
			}
	    }

	
	public void paint(Graphics g) {
		if( paused ) {
			drawPauseScreen( g );
			return;
		}
		int w = this.getWidth();
		int h = this.getHeight();
		g.setColor( 0, 0, 0);
		g.fillRect( 0, 0, w, h);
		
		super.paint(g); 
		g.translate( getCenterX(), getCenterY());
		g.setFont( font);
		int x_margin = SuDoKuApp.config.getInt(  "LEFT_MARGIN_TEXT" );
		int top = SuDoKuApp.config.getInt("TOP_MARGIN_TEXT");  
		int bottom = SuDoKuApp.config.getInt("BOTTOM_MARGIN_TEXT");  
		int backgroundWidth = SuDoKuApp.config.getInt("IMG_BG_W");  
		int y = top;
		int x = x_margin;
		if( lines != null ) {
			int i;
			int offset = SuDoKuApp.config.getInt("IMG_BG_H") - bottom;
			// Drawing stops once y passes IMG_BG_H minus the bottom margin; with top 20, bottom
			// 30, IMG_BG_H 200 and a 15-pixel font, y runs 20, 35 … 170, so 11 lines show.
			for( i=firstLine; i<lines.length && y <= offset ; ++i) {
				g.drawString(lines[i].trim(), x, y, Graphics.TOP | Graphics.LEFT);
				y = y + font.getHeight();
			}
			// True only when the loop ran out of lines rather than space.
			atEnd = i == lines.length;
			if( !atEnd) {
				// more text below: draw the down arrow
				Image img = MediaUtil.loadImage( "down.png");
				// The arrows sit one pixel above the bottom of mainImage when there is one,
				// otherwise above the canvas bottom; down goes just left of the background's
				// center and up just right of it.
				int arrowY = this.getHeight() - (img.getHeight() + 1);
				if( mainImage != null ) {
					arrowY = mainImage.getHeight() - (img.getHeight() + 1);
				}
				g.drawImage(img, backgroundWidth/2 - img.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
			}
			if( firstLine > 0) {
				// scrolled down: draw the up arrow
				Image img = MediaUtil.loadImage( "up.png");
				int arrowY = this.getHeight() - (img.getHeight() + 1);
				if( mainImage != null ) {
					arrowY = mainImage.getHeight() - (img.getHeight() + 1);
				}
				g.drawImage(img, backgroundWidth/2, arrowY, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.translate(0, 0);
	}

	
	
	public void setFont( Font newFont ) {
		font = newFont;
	}
	/**
	 * Wraps the text to fit the width. New line characters are respected
	 * @param charString the text to wrap
	 */
	public void wrapText( String charString ) {
		firstLine = 0;  // always display from the beginning
		Vector parts = new Vector();
		int len = charString.length();
		int wordStart = 0;
		String word = "";
		int i;
		int x_margin = SuDoKuApp.config.getInt(  "LEFT_MARGIN_TEXT" );
		int x = x_margin;
		int w_margin = SuDoKuApp.config.getInt(  "IMG_BG_W" ) - x;  
		// The first pass cuts tokens at spaces and newlines and adds the "/n" marker after a
		// newline's token, so "ab cd", newline, "ef" gives "ab", "cd", marker, "ef"; double spaces
		// give empty tokens.
		for( i=0; i< len; ++i ) {
			if( charString.charAt( i ) == ' ' || charString.charAt( i ) == '\n' ) {
				parts.addElement( charString.substring( wordStart, i));
				if( charString.charAt( i ) == '\n' ) {
					parts.addElement( 	"/n");
				}
				wordStart = i + 1;
			}
			// a literal backslash followed by 'n' also breaks the line
			if( i-1 >= 0 && charString.charAt( i ) == 'n' && charString.charAt( i - 1) == '\\') {
				// Text before the backslash is kept only if non-empty: the characters a,
				// backslash, n, b give "a", the marker, "b".
				if( i - 1 > wordStart ) {
					parts.addElement( charString.substring( wordStart, i - 1)); 
				}
				parts.addElement( 
						"/n");
				wordStart = i + 1;
			}
		}
		parts.addElement( charString.substring( wordStart, len));
		String strings[] = new String[ parts.size() ];
		parts.copyInto( strings );
		parts.removeAllElements();
	
		len = strings.length;
		// The second pass packs tokens into lines: with LEFT_MARGIN_TEXT 10 and IMG_BG_W 170 the
		// limit is 160; a 100-wide word moves x to 110 plus one "a" width, so a following 50-wide
		// word passes 160 and starts a new line.
		for( i=0; i< len; ++i ) {
			int wordWidth = font.stringWidth( strings[ i ]); 
			// == compares references, so only the marker object added above forces a break; a
			// first word too wide for an empty line flushes an empty line before it.
			if( wordWidth + x > w_margin || strings[ i ] == "/n"   ) {
				parts.addElement( word );

				x = x_margin;
				word = "";
			}
		
			if( strings[ i ] != "/n") {
				word += strings[ i ] + " ";
				x += wordWidth + font.stringWidth("a");
			} 
		}

	
		// Words gathered since the last break become the final line, trailing space included;
		// paint trims it.
		parts.addElement( word );
		
		lines = new String[ parts.size() ];
		parts.copyInto( lines );
	}
		
}

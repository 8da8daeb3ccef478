/*
 * Shows scrollable text sized to the board width on a pausable canvas, and lets the user confirm
 * or go back. wrapText splits a string into lines, and paint draws those from firstLine that fit
 * above the bottom margin, noting in atEnd whether the last one was reached. keyPressed scrolls
 * one line at a time or forwards the app's select or back command. A level number is kept for
 * callers, and setting hidden to 1 blanks the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoScreen extends PausableCanvas {
	private Font font;
	private String[] lines;
	/**
	 * Not reset by wrapText, so new text keeps the current scroll position.
	 */
	int firstLine = 0;
	private boolean atEnd = false;
	private SuDoKuApp app;
	
	public void setLevel( int level) {
		this.level = level;
	}
	public int getLevel() {
		return this.level;
	}
	/**
	 * Starts at 1; only stored and returned here.
	 */
	private int level;
	
	public InfoScreen( SuDoKuApp app ) {
		this.app = app;
		level = 1;
		this.font = Font.getFont( Font.FACE_SYSTEM,  Font.STYLE_BOLD, Font.SIZE_SMALL );
		hidden = 0;
		this.firstLine = 0;
		this.atEnd = false;
	}
	// when 1, paint draws nothing
	public int hidden = 0;
	 /**
	  * Uses the same soft-key remapping, key delay and pause handling as the help screen, but here
	  * the left soft key and fire select while the right soft key goes back.
	  */
	 public  synchronized void keyPressed(int keyCode){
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
			if( SuDoKuApp.lastKeyTime + SuDoKuApp.keyDelay < System.currentTimeMillis() ) {
					SuDoKuApp.lastKeyTime = System.currentTimeMillis();
			} else if( keyCode != -10006 && keyCode != -10007 && keyCode != -5 ) {
				// within the delay only soft keys and fire are ignored
			} else {
				return;
			}
			if( paused) {
				resumeOnKey( keyCode );
				return;
			}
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
					// Needs lines already set by wrapText; stops once the last paint drew the
					// final line.
					if(firstLine < lines.length && !atEnd)
						firstLine++;
					repaint();
					break;
				case -1:
					if(firstLine > 0)
						firstLine--;
					repaint();
					break;
				case -10007:
					app.commandAction(app.backCommand, this);
					break;
				case -10006:
				case -5:
					app.commandAction(app.selectCommand, this);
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
		// Checked after the pause test, so a paused screen still shows its pause view even when
		// hidden.
		if ( hidden == 1)
			return;
		int w = this.getWidth();
		int h = this.getHeight();
		g.setColor( 0, 0, 0);
		g.fillRect( 0, 0, w, h);
		
		super.paint(g); 
		g.translate( getCenterX(), getCenterY());

		g.setFont( font);

		int y = SuDoKuApp.config.getInt(  "TOP_MARGIN_TEXT" );
		int bottom = SuDoKuApp.config.getInt("BOTTOM_MARGIN_TEXT"); 
		int backgroundWidth = SuDoKuApp.config.getInt("IMG_BG_W");
		
		int x = SuDoKuApp.config.getInt(  "LEFT_MARGIN_TEXT" );
		// offset is the lowest y a line may start at; the arrows are anchored by their bottom edge
		// at offset + bottom, which equals IMG_BG_H.
		int offset = SuDoKuApp.config.getInt("IMG_BG_H") - bottom;
		if( lines != null ) {
			int i;
			for( i=firstLine; i<lines.length && y <= offset ; ++i) {
				g.drawString(lines[i].trim(), x, y, Graphics.TOP | Graphics.LEFT);
				y = y + font.getHeight();
			}
			// Left unchanged when lines is null.
			atEnd = i == lines.length;
		}
		if( !atEnd) {
			// more text below: draw the down arrow
			Image img = MediaUtil.loadImage( "down.png");
			int arrowY = offset + bottom;
			// Down arrow ends at the background's horizontal center and the up arrow starts there,
			// so both can show side by side.
			g.drawImage(img, backgroundWidth/2 - img.getWidth(), arrowY, Graphics.BOTTOM | Graphics.LEFT);
		}
		if( firstLine > 0) {
			// scrolled down: draw the up arrow
			int arrowY = offset + bottom;
			g.drawImage(MediaUtil.loadImage( "up.png"), backgroundWidth/2, arrowY, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.translate(0, 0);
	}
	
	
	
	/**
	 * Wraps the text to fit the board width. New line characters are respected
	 * @param charString the text to wrap
	 */
	public void wrapText( String charString ) {
		String word = "";
		Vector parts = new Vector();
		int len = charString.length();
		int wordStart = 0;
		int i;
		int x_margin = SuDoKuApp.config.getInt(  "LEFT_MARGIN_TEXT" );
		int x = x_margin;
		// The limit is BOARD_W_H minus the margin, e.g. 176 and 8 give 168, and x starts at 8, so
		// the first word fits while its width is at most 160.
		int w_margin = SuDoKuApp.config.getInt(  "BOARD_W_H" ) - x_margin;  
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
		// Each token's width plus one "a" width of gap is added to x; a token that would pass the
		// limit, or the marker, closes the current line first.
		for( i=0; i< len; ++i ) {
			int wordWidth = font.stringWidth( strings[ i ]); 
			// == matches only the marker object added in the first pass, by reference, and the
			// marker itself is never added to a line.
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

	
		// The words gathered since the last break become the final line, even if empty.
		parts.addElement( word );
		
		lines = new String[ parts.size() ];
		parts.copyInto( lines );
	}
	
}

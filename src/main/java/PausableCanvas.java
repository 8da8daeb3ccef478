/*
 * Base canvas for the game's screens: it switches to full screen, fills with bgColor and draws a
 * main image centered on the screen, with optional images anchored at that image's bottom corners.
 * The paused flag and the remembered music state are static, so pausing one canvas pauses every
 * screen. hideNotify calls pauseGame, which notes whether the background track was playing and
 * stops the players. A subclass whose paint checks paused draws drawPauseScreen and passes keys to
 * resumeOnKey, which clears the flag and restarts the background loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen canvas that draws a centered main image and handles pausing
 * when the canvas is hidden.
 */
class PausableCanvas extends Canvas  implements CommandListener
{
    protected  Image  mainImage;
    
    private int centerX;
    
    private int centerY;
    
    /**
     * Static and refreshed by the constructor, paint and showNotify, so every instance sees the
     * size read last.
     */
    private static int screenWidth;
    
    private static int screenHeight;
    
    /**
     * When true, hiding this canvas does not pause the game.
     */
    public boolean suspended;
    
    private Image lowerImage;
    
    private Image rightImage;
    
    int bgColor;
    
    public static boolean paused;
    
    PausableCanvas()
    {
        suspended = false;
        centerX = 0;
        centerY = 0;
        clipInset = 0;
        loading = false;
        bgColor = 0;
        ready = false;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadLoadingImage("Load");
    }
    
    public void setMainImage(Image i)
    {
        if( i != null )
        {
            mainImage = i;
            // Halving the leftover space centers the image; a 176 pixel wide image on a 240 pixel
            // screen gives centerX (240-176)>>1 = 32.
            centerY = (screenHeight-mainImage.getHeight())>>1;
            centerX = (screenWidth-mainImage.getWidth())>>1;
        }
        else
            mainImage = null;
    }
    
    public void setButtonImage(Image i)
    {
        if( i != null )
            lowerImage = i;
        else
            lowerImage = null;
    }
    
    public void setIconImage(Image i)
    {
        if( i != null )
            rightImage= i;
        else
            rightImage= null;
    }
    
    /**
     * Any non-null argument loads loading.png, since the string's content is not used; null clears
     * the image.
     */
    public void loadLoadingImage(String strOfIndexDigit)
    {
        if( strOfIndexDigit != null )
            loadingImage = MediaUtil.loadImage("loading.png");
        else
            loadingImage = null;
    }
    
    public void paint(Graphics g2)
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int screenW = screenWidth;
        int screenH = screenHeight;
        
        g2.translate(0, 0);
        g2.setClip(0, 0, screenW, screenH);
        
        g2.setColor(bgColor);
        g2.fillRect(0, 0, screenW, screenH);
     
        int cardY, cardX;
        if (mainImage != null) 
        {
            centerY = (screenHeight - mainImage.getHeight() ) >> 1;
            centerX = (screenWidth - mainImage.getWidth() ) >> 1;
            // Clips clipInset pixels off the top and the bottom; with inset 10 on a 320 pixel
            // screen, rows 10 to 309 stay drawable.
            g2.setClip(0, clipInset, screenW, screenH-(clipInset<<1));
            cardY = centerY;
            cardX = centerX;
            g2.drawImage(mainImage, cardX, cardY, Graphics.TOP | Graphics.LEFT);
            
            // Both extra images are bottom-anchored at the main image's lower edge, so they are
            // drawn over its bottom-left and bottom-right corners.
            if( lowerImage != null )
                g2.drawImage(lowerImage, cardX, cardY+mainImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            if( rightImage != null )
                g2.drawImage(rightImage, cardX +mainImage.getWidth() , cardY+mainImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    Image loadingImage;
    public static boolean musicPlaying;
    
    public int getCenterY()
    {
        return centerY;
    }
    
    public int getCenterX()
    {
        return centerX;
    }
    
    /** Vertical clipping inset applied to the main image area */
    int clipInset;
    
    /** boolean to specify if we are in the loading screen or not */
    boolean loading;
     
    public void commandAction(Command c, Displayable d)
    {
    }
     
    boolean ready;
    
    public synchronized void keyPressed(int keyCode)
    {
    }    
    
    public 	static void pauseGame()
    {
        // Only the first call while unpaused acts. musicPlaying is captured before anything is
        // stopped, so resume knows whether to restart the track.
        if  (paused == false ) 
        {
            paused = true;
            musicPlaying =false;
            if (MediaUtil.isPlaying(MediaUtil.BACKGROUND))
            {
                musicPlaying =true;
            }
            // Players are stopped only when music is enabled in the application.
            if (SuDoKuApp.musicEnabled)
                MediaUtil.stopAll();
        }
    }
    
    public void drawPauseScreen (Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(255,255,255);
        // The text is centered by subtracting half its width from mid-screen, and Continue sits in
        // the bottom-left corner.
        g.drawString("Paused...", (getWidth()>>1)-(g.getFont().stringWidth("Paused...")>>1), getHeight()>>1, Graphics.TOP |Graphics.LEFT);
        g.drawString("Continue", 0, getHeight(), Graphics.BOTTOM |Graphics.LEFT);
    }
    
    public     void resumeOnKey(int keyCode)
    {
        // -10006 is the mapped left soft key
        if (keyCode == -10006 || keyCode == 21)  
        {
            // Only -10006 or code 21 get here, so any other key leaves the game paused.
            paused = false;
            if (SuDoKuApp.musicEnabled && musicPlaying)  
            {
                // The background track is reloaded through the application and then looped until
                // stopped.
                SuDoKuApp.playMidi("/main",MediaUtil.BACKGROUND);
                MediaUtil.playLoop(MediaUtil.BACKGROUND);
            }
            repaint();
            serviceRepaints();
        }
    }
    
    protected void hideNotify()
    {
        super.hideNotify();
        // Suspended canvases and the application's noPauseOnHide setting skip pausing.
        if (suspended || SuDoKuApp.noPauseOnHide)
            return;
         pauseGame();
    }
     
    protected void showNotify()
    {
        super.showNotify();
        // Refreshes the shared screen size in case it changed while the canvas was hidden.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
}

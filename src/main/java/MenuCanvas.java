/*
 * Menu screen that normalizes key presses into internal codes. Soft keys and fire are forwarded to
 * the application's commandAction as back, select or ok commands. Up and down move the selection
 * with wraparound, skipping disabled items. paint fills black, lets PausableCanvas draw the
 * centered title image, then draws the background and a cursor image at the selected row, using
 * offsets read from configuration. setItemCount and then addItem for every index must run before
 * up or down is pressed, since the skip loop reads each visited entry; while the shared paused
 * flag is set, paint shows the pause screen and keys only reach resumeOnKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with a selection cursor that skips disabled items.
 */
public class MenuCanvas extends PausableCanvas implements  Runnable
{
    /**
     * Entries stay null until addItem fills them.
     */
    private MenuItem[] items;
    
    private int itemCount;
    
    private int selected;
    
    private Image buttonImage;
    
    private Image backgroundImage;
    
    private int leftMargin;
    
    private int topMargin;
    
    private int itemHeight;
    
    private SuDoKuApp app;
    
    public int startIndex;
    
    /**
     * Read by run: -10007 issues the back command, and any other value does nothing.
     */
    public int command;
    private  class MenuItem
    {
        private boolean enabled;
        
        private String label;
        
        MenuItem()
        {
            enabled = true;
            label = "";
        }
        
        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }
    
        public void setLabel(String label)
        {
            this.label = label;
        }
    
        public boolean isEnabled()
        {
            return enabled;
        }
    }
    
    /**
     * Discards any earlier items; every new slot is null until addItem is called for it.
     */
    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
        this.items = new MenuItem[this.itemCount];
    }
    
    public void setSelected(int s) 
    {
        selected =  s;
    }
    
    /**
     * Slot i must already have been filled by addItem.
     */
    public void setItemEnabled(int i, boolean b)
    {
         items[i].setEnabled(b);
    }
    
    public int getSelected() 
    {
        return selected;
    }
    
    public Thread worker;
    
    /**
     * Shared by all menus: lastKey holds the raw code of the last press, and lastCommand holds the
     * code after normalization.
     */
    static int lastKey = 0;
    static int lastCommand = 0;
    
    public void run()
    {
        switch(command)
        {
            // mapped right soft key
            case -10007:
                app.commandAction(app.backCommand, this);
                break;
            default:
                break;
        }
    }
    
    public void paint(Graphics g)
    {
           if (paused ) 
        {
            drawPauseScreen(g);
            return;
        }
        
        int w = getWidth();
        int h = getHeight();
        if (loading == true) 
        {
            g.setColor(0x00ffffff);
            g.fillRect(0,0, w, h);
            if (loadingImage != null ) 
            {
                g.drawImage(loadingImage, w / 2, h / 2,Graphics.HCENTER|Graphics.VCENTER);
            }
            return;
        }
                
        g.setColor(0x00000000);
        g.fillRect(0,0,w, h);
        super.paint(g);
        g.translate(getCenterX(), getCenterY());
                
        if (backgroundImage != null)
            g.drawImage(backgroundImage, 0,0, Graphics.TOP |Graphics.LEFT);
        int cursorX = leftMargin-buttonImage.getWidth();
        // Rows are itemHeight apart and the cursor sits one button height above its row. For
        // example, selected 2, itemHeight 20, topMargin 50 and a 10 pixel button give 2*20+50-10 =
        // 80, measured from the title image's top-left after the translate above.
        int cursorY = selected*itemHeight+topMargin-buttonImage.getHeight();
           g.drawImage(buttonImage, cursorX - buttonImage.getWidth(), cursorY, Graphics.TOP |Graphics.LEFT);
        g.translate(0,0);
    }
    
    /*
     * Key codes are normalized: -10006 left soft key, -10007 right soft key,
     * -1 up, -2 down, -5 fire.
     */
    public synchronized void keyPressed(int keyCode)
    {	
        
        // Soft keys are matched on their raw device codes before any game action mapping, so they
        // are recognized even if the device also maps them to an action.
        lastKey = keyCode;
        if (MediaUtil.softKeyMapped == true) 
        {
            if (keyCode == -MediaUtil.leftSoftKey)
                keyCode = -10006;
            if (keyCode == -MediaUtil.rightSoftKey)
                keyCode = -10007;
        }
        if(keyCode == MediaUtil.leftSoftKey )
            keyCode = -10006;
        if(keyCode == MediaUtil.rightSoftKey)
            keyCode = -10007;
        
        // Debounce: a press more than keyDelay ms after the last accepted one resets the timer. A
        // quicker soft key or raw -5 press is dropped, while other keys still pass. Fire reported
        // under another raw code is not throttled here, because game action mapping happens below.
        if (SuDoKuApp.lastKeyTime+SuDoKuApp.keyDelay < System.currentTimeMillis()) 
        {
            SuDoKuApp.lastKeyTime = System.currentTimeMillis();
        }
        else if ((keyCode == -10006) 
        || (keyCode == -10007)
        || (keyCode == -5)) 
        {
            return;
        }
        
        int j;
        if ((keyCode != -10006) &&(keyCode != -10007)) 
        {
            // Keys with no UP, DOWN or FIRE action keep their raw code and fall to the default
            // case.
            j = getGameAction(keyCode);
            if (j == UP) 
            {
                keyCode = -1;
            }
            
            if (j == DOWN)
            {
                keyCode = -2;
            }
            if (j == FIRE) 
            {
                keyCode = -5;
            }
        }
        
        // While paused no menu action happens; the key is only offered to resumeOnKey.
        if (paused == true)  
        {
            resumeOnKey(keyCode);
            return;
        }

        
        switch(keyCode)
        {
            case -10007:
                app.commandAction(app.backCommand, this);
                break;
            case -10006:
                app.commandAction(app.selectCommand, this);
                break;
            case -5:
                app.commandAction(app.okCommand, this);
                break;
            case -2:
                // Down wraps from the last item to 0 and keeps stepping until it reaches an
                // enabled item. For example, with 4 items, selected 3 and item 0 disabled, the
                // selection ends at 1. At least one item must be enabled, or the loop does not
                // end.
                selected++;
                // loop will check for disabled items
                if (selected == this.itemCount)
                    selected = 0;
                while(items[selected].isEnabled() == false)
                {
                    selected++;
                    if( selected > this.itemCount-1)
                        selected = 0;
                }
                // serviceRepaints makes the moved cursor appear before the key handler returns.
                repaint();
                serviceRepaints();
                break;
            case -1:
                // Up mirrors down, wrapping from 0 to itemCount-1 and skipping disabled items the
                // same way.
                selected--;
                // loop will check for disabled items
                if (selected < 0)
                    selected = this.itemCount-1;
                while(items[selected].isEnabled() == false)
                {
                    selected--;
                    if( selected < 0)
                        selected = this.itemCount-1;
                }
                repaint();
                serviceRepaints();
                break;
            default:
                break;
        }
        lastCommand = keyCode;
    }
    
    public MenuCanvas(SuDoKuApp app)
    {
        itemCount = 0;
        // The selection starts at row 2 until setSelected changes it.
        selected = 2;
        startIndex = -1;
        command = 0;
        this.app = app;
        buttonImage = MediaUtil.loadImage("button.png");
        // Layout offsets come from the application's configuration under these keys.
        leftMargin = SuDoKuApp.config.getInt("LEFT_MARGIN_MENU");
        topMargin = SuDoKuApp.config.getInt("TOP_MARGIN_MENU");
        itemHeight = SuDoKuApp.config.getInt("ITEM_HEIGHT");
        worker = new Thread();
    }
    
    public void setTitleImage(Image i)
    {
        super.setMainImage(i);
    }
    
    public void setBackgroundImage(Image i)
    {
        if( i != null )
        {
            backgroundImage = i;
        }
    }
    
    /**
     * Out-of-range indices are ignored. A valid index gets a fresh enabled item, so adding again
     * re-enables that slot.
     */
    public void addItem(int idx, String label)
    {
        if( idx >= 0 && idx < this.itemCount)
        {
            items[idx] = new MenuItem();
            items[idx].setLabel(label);
        }
    }
}

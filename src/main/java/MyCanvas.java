/*
 * A game canvas whose constructor loads two sprite sheets, places both sprites in a layer manager
 * and starts a thread that loops forever. Each pass reads the keypad to move and animate the first
 * sprite, advances the second sprite's animation, then repaints the screen. Frames are paced to
 * about 100 ms each. The static midlet must be assigned before fire is pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class MyCanvas extends GameCanvas implements Runnable {
    LayerManager manager;
    Sprite sprite;
    Sprite sprite2;
    Image image;
    Image image2;

    int direction; // 0-UP, 1-DOWN, 2-LEFT, 3-RIGHT
    int old_direction;

    // Frame sequences per direction, indexes into the sprite sheet
    int seq[][] = {
        {6 ,7 ,6, 8}, // Up
        {0, 1, 0, 2}, // Down
        {3 , 4, 5, 4}, /// Left
        {9, 10, 11, 10}, // Right
    };

        
    public MyCanvas(){
        super(false);
        
        old_direction = direction = 1;
        
        try{
            image = Image.createImage("/npc.png");
            image2 = Image.createImage("/npc2.png");
        }catch (Exception e){}
        
        // The sheet is cut into 6 columns by 2 rows. For example, a 120x64 image gives 20x32
        // frames numbered 0 to 11, which matches the indexes used in seq.
        sprite = new Sprite(image, image.getWidth()/6, image.getHeight()/2);
        sprite.setFrameSequence(seq[1]);
        sprite.setPosition(50, 80);
        
        // This sheet is a single row of 3 equal frames.
        sprite2 = new Sprite(image2, image2.getWidth()/3, image2.getHeight());
        sprite2.setPosition(100, 40);
        
        manager = new LayerManager();
        manager.append(sprite);
        manager.append(sprite2);
         
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public static MIDlet midlet;
    public void run() {
        Graphics g = getGraphics();
        
        long framePeriod = 100;
        
        for(;;) {
            long startTime = System.currentTimeMillis();
            // handle input and update sprites
            input();
            render(g);
            
            long timeTaken = System.currentTimeMillis() - startTime;
            
            // Sleeping only the remaining time keeps frames even. For example, a pass taking 30 ms
            // sleeps 70 ms.
            if(timeTaken < framePeriod){
                try{
                   Thread.sleep(framePeriod - timeTaken);
                }
                catch(Exception e){}    
            }
            
            flushGraphics();
        }
    }
    
    /*
     * Process all controller here
     */
    public void input(){
        // read from keypad
        int keyState = getKeyStates();
        
        if((keyState & UP_PRESSED)!=0){
            sprite.move(0, -10);
            direction = 0;
        }
        
        if((keyState & DOWN_PRESSED)!=0){
            sprite.move(0, 10);
            direction = 1;
        }
            
        if((keyState & LEFT_PRESSED)!=0){
            sprite.move(-10, 0);
            direction = 2;
        }
            
        if((keyState & RIGHT_PRESSED)!=0){
            sprite.move(10, 0);
            direction = 3;
        }
            
        if((keyState & FIRE_PRESSED)!=0){
            midlet.notifyDestroyed();
        }
        
        
        // When several keys are held, the last test wins, so right overrides left, down and up. A
        // new direction swaps the frame sequence instead of advancing it.
        if(keyState!=0){
            if(direction!=old_direction){
                sprite.setFrameSequence(seq[direction]);
                old_direction = direction;
            }
            else {
                sprite.nextFrame();
            }
            
        }
        
        sprite2.nextFrame();
        
    }
    
    /*
     * draw
     */
    public void render(Graphics g){
        g.setColor(30, 40, 50);
        
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Both layers are drawn shifted so their origin sits at screen point (10,10). The sprite
        // appended first is drawn on top.
        manager.paint(g, 10, 10);
        
    }
    
}

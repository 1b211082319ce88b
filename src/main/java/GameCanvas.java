/*
 * Full-screen canvas that hands painting, visibility changes and key presses and releases to Main,
 * and tops up the backlight before each frame is drawn.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    private long lastKeyTime=0L;
    public final void paint(Graphics g){
        keepBacklight();
        Main.renderFrame(g,getWidth(),getHeight());
    }
    public final void showNotify()  { Main.enterLock(); }
    public final void hideNotify()  { Main.pauseGameLocked(); }
    public final void keyPressed(int key){
        lastKeyTime=System.currentTimeMillis();
        Main.onKeyPressed(key);
    }
    public final void keyReleased(int key){ Main.onKeyReleased(key);           }
    public final void requestRepaint()   { repaint();         }
    /**
     * Turns the lights on at most once per 5000 ticks, and skips it when the last recorded press
     * is 60000 or more ticks old; with no press recorded yet it still lights.
     */
    private final void keepBacklight(){
        long now=Main.getTimerTick();
        if(now-lastKeyTime<5000L)return;
        long lastPress=Main.getLastPressTime();
        if(lastPress>0&&now-lastPress>=60000L)return;
        DeviceControl.setLights(0,100);
        lastKeyTime=now;
    }
}

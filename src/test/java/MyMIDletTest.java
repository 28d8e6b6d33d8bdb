/*
 * Tests launch MyMIDlet in a headless MicroEmulator host, wait for its MyCanvas to appear, then
 * check painted pixels, sprite frames and player movement by sending key events through the
 * display access. start() runs before each test; await polls conditions, pixel renders the canvas
 * off-screen, walk holds keys until the player has moved and then settled, and assertFacing reads
 * Sprite's private sequence field by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MyMIDletTest {
    MIDlet midlet;
    DisplayAccess display;
    MyCanvas canvas;

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, then checks once more so the
        // assertion reports the final state.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, done.getAsBoolean());
    }

    // Starts MyMIDlet as the host does and waits until its canvas is shown.
    @Before
    public void start() throws Exception {
        // The MIDlet current before launch lets the wait detect when the newly started one has
        // replaced it.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "MyMIDlet"});
        await("MyMIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        await("MyCanvas is shown", () -> display.getCurrent() instanceof MyCanvas);
        canvas = (MyCanvas) display.getCurrent();
    }

    int pixel(int x, int y) {
        // Each call paints a fresh frame into an off-screen image the size of the canvas; masking
        // with 0xFFFFFF drops alpha so comparisons use plain RGB.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsBothSpritesAndAnimatesTheSecond() throws Exception {
        await("background is painted", () -> pixel(0, 0) == 0x1E2832);
        assertEquals(0x1E2832, pixel(59, 89));
        assertNotEquals("player at 60,90", 0x1E2832, pixel(60, 90));
        assertNotEquals("second sprite at 110,50", 0x1E2832, pixel(110, 50));
        // Frame indices seen across polls accumulate here, so the wait ends once three distinct
        // frames have been observed.
        Set<Integer> frames = new HashSet<Integer>();
        await("second sprite steps 0,1,2", () -> {
            frames.add(canvas.sprite2.getFrame());
            return frames.size() == 3;
        });
    }

    // Holds the keys for three steps or more, waits until the player stands still and returns
    // the steps taken.
    int walk(int... actions) throws Exception {
        int x = canvas.sprite.getX(), y = canvas.sprite.getY();
        for (int action : actions) {
            display.keyPressed(canvas.getKeyCode(action));
        }
        // A Manhattan distance of 30 means at least three 10-pixel steps before the keys are
        // released.
        await("player walks", () -> Math.abs(canvas.sprite.getX() - x) + Math.abs(canvas.sprite.getY() - y) >= 30);
        for (int action : actions) {
            display.keyReleased(canvas.getKeyCode(action));
        }
        // last[0] holds the last packed position and last[1] the time it last changed.
        long[] last = {-1, 0};
        await("player stops", () -> {
            // Packs x and y into one long so a single comparison detects movement on either axis.
            long now = canvas.sprite.getX() * 1000L + canvas.sprite.getY();
            if (now != last[0]) {
                last[0] = now;
                last[1] = System.currentTimeMillis();
            }
            // The player counts as stopped once its position has been unchanged for 500 ms.
            return System.currentTimeMillis() - last[1] >= 500;
        });
        // Uses the larger axis distance, so a diagonal walk of 40 pixels per axis gives 4 steps,
        // not 8.
        return Math.max(Math.abs(canvas.sprite.getX() - x), Math.abs(canvas.sprite.getY() - y)) / 10;
    }

    void assertFacing(int direction, int steps) throws Exception {
        Field sequence = Sprite.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        assertArrayEquals(canvas.seq[direction], (int[]) sequence.get(canvas.sprite));
        // The walk animation has four frames and the first step shows frame 0, so after 5 steps
        // the frame is (5-1)%4 = 0.
        assertEquals((steps - 1) % 4, canvas.sprite.getFrame());
    }

    @Test
    public void arrowsWalkAndTurnThePlayer() throws Exception {
        int steps = walk(Canvas.RIGHT);
        assertEquals(50 + 10 * steps, canvas.sprite.getX());
        assertEquals(80, canvas.sprite.getY());
        assertFacing(3, steps);

        // Both moves apply; LEFT is checked after DOWN, so it wins the facing and restarts there.
        int x = canvas.sprite.getX();
        steps = walk(Canvas.DOWN, Canvas.LEFT);
        assertEquals(x - 10 * steps, canvas.sprite.getX());
        assertEquals(80 + 10 * steps, canvas.sprite.getY());
        assertFacing(2, steps);
    }

    @Test
    public void fireQuits() throws Exception {
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        display.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        await("MyMIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

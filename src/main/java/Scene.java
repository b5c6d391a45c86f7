/*
 * Contract for a screen that can be painted, updated, started and stopped.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void paint(Graphics g);

    void update();

    void start();

    void stop();
}

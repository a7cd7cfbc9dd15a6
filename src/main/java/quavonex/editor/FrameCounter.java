/*
 * Counts ticks of a repeating Swing timer that starts when the counter is built and fires about
 * every 17 ms. On each tick, every listener whose interval divides the new frame number is called;
 * a listener with interval 3 runs on frames 3, 6, 9 and so on.
 */
package quavonex.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

public class FrameCounter {

    public static abstract class Listener {
        public Listener(int interval) {
            this.interval = interval;
        }
        abstract void OnFrame(int frameNumber);
        private int interval;
    }

    public FrameCounter() {
        timer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextFrame();
            }
        });
        timer.setDelay(17);
        timer.setRepeats(true);
        timer.start();
    }
	
	public int getFrame() {
		return frame;
	}

    public void addListener(Listener l) {
        listeners.add(l);
    }

    private void nextFrame() {
        frame++;
        for (Listener l : listeners) {
            if ((frame % l.interval) == 0) {
                l.OnFrame(frame);
            }
        }
    }
	
	private int frame = 0;
    private List<Listener> listeners = new LinkedList<>();
    private Timer timer;
}

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * Starts the real sketch once for all tests. Each test begins on a new game built by the
 * program's own way back to the menu, with the sketch paused, and drives the screens that it
 * made: directly while paused, or a frame at a time on the sketch's own thread.
 */
public abstract class SketchTest {
	static RepairEarth app;
	static final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

	/** Registered as the sketch's "post" method: runs a queued task after a drawn frame, then pauses. */
	public static class AfterFrame {
		public void post() {
			Runnable task = tasks.poll();
			if (task != null) {
				app.noLoop();
				task.run();
			}
		}
	}

	RepairEarth.Play play;
	RepairEarth.Player p1;
	PVector aim;

	@BeforeClass
	public static void startSketch() throws Exception {
		if (app == null) {
			app = new RepairEarth();
			app.registerMethod("post", new AfterFrame());
			PApplet.runSketch(new String[] {"RepairEarth"}, app);
			onSketch(() -> {});
		}
	}

	/** Back to the menu with all three screens built anew; the mouse rests where it steers nowhere. */
	static void newGame() throws Exception {
		app.keyPressed = false;
		app.mouseX = 397;
		app.mouseY = 275;
		app.currentState = 0;
		onSketch(() -> app.CheckGameStateChange(0));
	}

	@Before
	public void startPlay() throws Exception {
		newGame();
		app.CheckGameStateChange(1);
		play = (RepairEarth.Play) app.gameState.get(1);
		p1 = play.p1;
		play.Update(1);
		aim = play.crosshair.center.copy();
	}

	/** Lets the sketch draw one frame, runs task on its thread after it, and pauses the sketch again. */
	static void onSketch(Runnable task) throws Exception {
		FutureTask<Void> done = new FutureTask<>(task, null);
		tasks.add(done);
		app.loop();
		done.get(30, TimeUnit.SECONDS);
	}

	/** Draws one frame and returns the colours at the window pixels x0, y0, x1, y1, ... */
	static int[] frame(int... xy) throws Exception {
		int[] seen = new int[xy.length / 2];
		onSketch(() -> {
			app.loadPixels();
			for (int i = 0; i < seen.length; i++) {
				seen[i] = app.pixels[xy[2 * i + 1] * app.width + xy[2 * i]];
			}
		});
		return seen;
	}

	/** A settlement of the given type at an offset from the crosshair. */
	RepairEarth.Human human(float dx, float dy, int type) {
		RepairEarth.Human h = app.new Human(new PVector(aim.x + dx, aim.y + dy, 0), 7, type);
		play.earth.humans.humanList.add(h);
		return h;
	}

	boolean alive(RepairEarth.Human h) {
		return play.earth.humans.humanList.contains(h);
	}

	void press(int button) {
		app.mouseButton = button;
		app.mousePressed();
	}

	void release(int button) {
		app.mouseButton = button;
		app.mouseReleased();
	}

	static void assertColor(int want, int got) {
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(want >> shift & 0xff, got >> shift & 0xff, 8);
		}
	}
}

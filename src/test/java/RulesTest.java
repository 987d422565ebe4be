/*
 * Checks the rules that the power tests rely on: nature and rage bounds, unmet costs, entangle
 * expiry, world-wrap geometry, land weights, waves and key lookup. Spawning is switched off before
 * each test, so only the settlements a test places exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static processing.core.PConstants.LEFT;

import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import processing.core.PVector;

/** The rules that the jobs rest on. */
public class RulesTest extends SketchTest {

	RepairEarth.AllHumans humans;

	@Before
	public void noSpawns() {
		humans = play.earth.humans;
		humans.humanSpawnTime = Integer.MAX_VALUE;
	}

	/** Each call passes one nature and one rage interval. */
	void tick() {
		play.Update(1000);
	}

	@Test
	public void natureLossIsCutToAQuarterClampedAndCostsHealthAtZero() {
		// Thirty type-3 settlements far from the crosshair pull nature down by 8 per second. At
		// nature 5 the loss clamps nature to 0, and that tick costs 5 health.
		for (int i = 0; i < 30; i++) {
			human(5000, 0, 3);
		}
		p1.nature = 500;
		tick();
		assertEquals(-8, p1.natureDiff);
		assertEquals(492, p1.nature);
		assertEquals(100, p1.planetHealth);
		p1.nature = 5;
		tick();
		assertEquals(0, p1.nature);
		assertEquals(95, p1.planetHealth);
		humans.humanList.clear();
		// With no settlements, regrowth from 990 stops at 1000 and health stays at 95.
		p1.nature = 990;
		tick();
		assertEquals(1000, p1.nature);
		assertEquals(95, p1.planetHealth);
	}

	@Test
	public void rageDrainsWithinZeroToHundred() {
		// A rage of 150 is clamped to 100, and a rage of 0 stays at 0.
		p1.rage = 150;
		tick();
		assertEquals(100, p1.rage);
		p1.rage = 0;
		tick();
		assertEquals(0, p1.rage);
	}

	@Test
	public void aPowerWhoseCostIsNotMetSpendsNothingAndStartsNoCooldown() {
		// Every resource is below every cost. Each power is tried with the button held, and none
		// spends, starts a cooldown or changes the target.
		RepairEarth.Human target = human(0, 0, 1);
		p1.nature = 15;
		p1.rage = 5;
		p1.luck = 0;
		p1.ether = 0;
		press(LEFT);
		for (int power = 1; power <= 5; power++) {
			p1.activeA = power;
			play.Update(1);
		}
		assertEquals(15, p1.nature);
		assertEquals(5, p1.rage);
		assertEquals(0, p1.luck + p1.ether);
		assertEquals(0, p1.nextSmiteInterval + p1.nextVirusInterval + p1.nextEntInterval + p1.nextSaucerInterval + p1.nextFingInterval);
		assertTrue(alive(target) && target.infected == -1 && target.type == 1);
		assertEquals(0, play.effects.size() + play.earth.entangles.size() + play.earth.saucers.size());
	}

	@Test
	public void anExpiringEntangleRevertsEveryEntangledHuman() {
		// The settlement at 5000 lies outside the circle, yet it reverts from 6 to 3 when the
		// entangle ends at 13001 ms.
		RepairEarth.Human farAway = human(5000, 0, 6);
		p1.activeA = 3;
		press(LEFT);
		play.Update(1);
		play.Update(13000);
		assertEquals(3, farAway.type);
	}

	@Test
	public void anEntangleKeepsSettlementsOffItsWrappedCopy() {
		// With the camera at 9000 in a 10000-wide world, 10400 counts as on the circle but 10600
		// does not. The circle's own side still counts at 400.
		RepairEarth.Camera3D camera = app.new Camera3D(new PVector(9000, 0, 0));
		play.earth.entangles.add(app.new BoundingCircle(new PVector(200, 0, 0), 1200, false, 0));
		assertTrue(humans.HumanOnEntangle(new PVector(10400, 0, 0), 12, play.earth.entangles, camera, 10000));
		assertFalse(humans.HumanOnEntangle(new PVector(10600, 0, 0), 12, play.earth.entangles, camera, 10000));
		assertTrue(humans.HumanOnEntangle(new PVector(400, 0, 0), 12, play.earth.entangles, camera, 10000));
	}

	@Test
	public void setQuadXMovesAQuadToItsNearerCopy() {
		RepairEarth.Camera3D camera = app.new Camera3D(new PVector(1000, 0, 0));
		RepairEarth.Quad2D quad = app.new Quad2D(new PVector(9500, 0, 0), 100, 100);
		// The quad at 9500 is nearer to the camera at 1000 as its copy at -500, so it shifts by
		// -10000 and its corners span -550 to -450. A second call returns 0. Moving the camera to
		// 9000 shifts it back by +10000.
		assertEquals(-10000, humans.SetQuadX(camera, quad, 10000), 0);
		assertEquals(-550, quad.points[0].x, 0);
		assertEquals(-450, quad.points[2].x, 0);
		assertEquals(0, humans.SetQuadX(camera, quad, 10000), 0);
		camera.pos.x = 9000;
		assertEquals(10000, humans.SetQuadX(camera, quad, 10000), 0);
		assertEquals(9500, quad.center.x, 0);
	}

	@Test
	public void landWeightsLayEachDiameterEndToEnd() {
		RepairEarth.BoundingCircle small = app.new BoundingCircle(new PVector(), 900, true, 0);
		RepairEarth.BoundingCircle big = app.new BoundingCircle(new PVector(), 1800, true, 1);
		// Ranges follow array order end to end, each half the circle's size argument: 900 gives
		// 0–450 and 1800 gives 450–1350. landMaxWeight takes the last maximum.
		humans.AssignWeights(new RepairEarth.BoundingCircle[] {small, big});
		assertEquals(0, small.weightMin, 0);
		assertEquals(450, small.weightMax, 0);
		assertEquals(450, big.weightMin, 0);
		assertEquals(1350, big.weightMax, 0);
		assertEquals(1350, humans.landMaxWeight, 0);
	}

	@Test
	public void wavesComeEveryFortySecondsDownToTheFloor() {
		humans.humanSpawnTime = 170;
		// The level rises at 40000 ms, not 39999, and the spawn interval falls from 170 to 140.
		play.Update(39999);
		assertEquals(1, play.earth.level);
		play.Update(1);
		assertEquals(2, play.earth.level);
		assertEquals(140, humans.humanSpawnTime);
	}

	@Test
	public void keysReachTheCurrentScreenAndUnknownNamesAreFalse() throws Exception {
		newGame();
		RepairEarth.Menu menu = (RepairEarth.Menu) app.gameState.get(0);
		// A press of VK_S is found under "S", and an unknown name reads false. After release, "s"
		// reads false.
		app.keyCode = KeyEvent.VK_S;
		app.keyPressed();
		assertTrue(menu.checkKey("S"));
		assertFalse(menu.checkKey("no such key"));
		app.keyReleased();
		assertFalse(menu.checkKey("s"));
	}
}

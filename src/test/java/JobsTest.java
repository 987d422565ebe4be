/*
 * Drives the sketch through every feature a player can reach: the menu, steering, the world wrap,
 * settlement waves, the five powers, the shooting star, the HUD and game over. Each test starts
 * from the fresh play screen that SketchTest's @Before builds, with the crosshair centre stored as
 * aim, and places settlements at offsets from it. Screen output is checked with frame(), which
 * draws one frame on the sketch thread. Game time is advanced directly with play.Update(ms) while
 * the sketch is paused, and press and release call the sketch's mouse handlers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static processing.core.PConstants.LEFT;
import static processing.core.PConstants.RIGHT;

import org.junit.Test;

import processing.core.PVector;

/** One test for each thing the game offers a player, from the menu to a new game. */
public class JobsTest extends SketchTest {

	@Test
	public void opensOnTheMenuFillingTheView() throws Exception {
		// The @Before has already entered play, so this returns to the menu before its colours are
		// checked.
		newGame();
		assertEquals(800, app.width);
		assertEquals(600, app.height);
		assertEquals(0, app.currentState);
		// The colour at (32, 32) of the menu background image is the reference. The samples near
		// each corner and at the centre of the 800×600 window must match it within assertColor's
		// tolerance of 8 per channel.
		int menuColour = ((RepairEarth.Menu) app.gameState.get(0)).backgroundImg.get(32, 32);
		for (int colour : frame(2, 2, 400, 300, 797, 597)) {
			assertColor(menuColour, colour);
		}
	}

	@Test
	public void anyKeyOnTheMenuStartsPlay() throws Exception {
		newGame();
		app.key = 'q';
		app.keyPressed = true;
		frame();
		assertEquals(1, app.currentState);
	}

	@Test
	public void mouseOffsetSteersWithinTheMapAndTheWorldWraps() throws Exception {
		PVector cam = play.cameraa.pos, start = cam.copy(), player = p1.pos.copy();
		// 397 is the resting mouse x, so +201 is a rightward offset. That one update moves both
		// camera and player by 20.
		app.mouseX = 397 + 201;
		play.Update(16);
		assertEquals(start.x + 20, cam.x, 0.01f);
		assertEquals(player.x + 20, p1.pos.x, 0.01f);
		// The second update adds only 50 more, to 70 in total, although the offset is 5000, so the
		// step is capped.
		app.mouseX = 397 + 5000;
		play.Update(16);
		assertEquals(start.x + 70, cam.x, 0.01f);
		app.mouseX = 397;
		app.mouseY = 275 + 5000;
		for (int i = 0; i < 100; i++) {
			play.Update(16);
		}
		// After 100 downward updates, the camera's bottom edge rests on point 2 of the first map
		// quad, and the player has moved exactly as far as the camera.
		assertEquals(play.earth.worldMapQuads[0].points[2].y, cam.y + play.cameraa.cheight, 0.01f);
		assertEquals(cam.y - start.y, p1.pos.y - player.y, 0.01f);

		app.mouseY = 275;
		// The camera is 200 short of the world's right end, and a settlement is placed at x =
		// -100. After a frame, the map quad, land circle 0 and the settlement all show at their
		// copies shifted right by worldWidth.
		cam.x = play.earth.worldWidth - 200;
		RepairEarth.Human onLand0 = app.new Human(new PVector(-100, 600, 0), 0, 1);
		play.earth.humans.humanList.add(onLand0);
		frame();
		assertEquals(play.earth.worldWidth, play.earth.worldMapQuads[0].center.x, 0.01f);
		assertEquals(play.earth.worldWidth - 100, play.earth.humans.landCircles[0].pos.x, 0.01f);
		assertEquals(play.earth.worldWidth - 100, onLand0.pos.x, 0.01f);
	}

	@Test
	public void settlementsSpreadOutsideEntanglesAndWavesComeFaster() {
		// A fixed seed makes the spawn positions repeatable.
		app.randomSeed(4);
		RepairEarth.AllHumans humans = play.earth.humans;
		// A circle of radius 1e6 with an unlimited lifetime covers every spawn point, so twenty
		// spawn intervals produce no settlement.
		RepairEarth.BoundingCircle everywhere = app.new BoundingCircle(new PVector(), 1e6f, false, 0);
		everywhere.lifeTime = Integer.MAX_VALUE;
		play.earth.entangles.add(everywhere);
		for (int i = 0; i < 20; i++) {
			play.Update(humans.humanSpawnTime + 1);
		}
		assertEquals(0, humans.humanList.size());
		play.earth.entangles.clear();
		// Once the cover is cleared, 30 updates of 1701 ms each let settlements appear. Added to
		// the earlier time, this carries the clock through two waves to level 3.
		for (int i = 0; i < 30; i++) {
			play.Update(1701);
		}
		assertTrue(humans.humanList.size() > 3);
		RepairEarth.Human first = (RepairEarth.Human) humans.humanList.get(0);
		RepairEarth.BoundingCircle land = humans.landCircles[first.currentCircle];
		assertTrue(PVector.dist(first.pos, land.pos) <= land.radius);
		assertEquals(3, play.earth.level);
		assertEquals(1700 - 2 * 60, humans.humanSpawnTime);
		// Right after a level-up, the banner counter stands at its full display time.
		assertEquals(play.earth.levelUpDisplayTime, play.earth.levelUpDisplayTimeCounter);
	}

	@Test
	public void keysPickThePowerTheRingAndTheRadius() throws Exception {
		RepairEarth.GUI gui = play.gui;
		RepairEarth.Quad2D[] icons = {gui.ISmiteQ, gui.IVirusQ, gui.IEntangleQ, gui.ISaucerQ, gui.IFingGodQ};
		RepairEarth.Quad2D[] radii = {p1.smiteRadiusQ, p1.virusRadiusQ, p1.entRadiusQ, p1.saucerRadiusQ, p1.fingRadiusQ};
		// Keys 1 to 5 select activeA values 1, 5, 3, 4 and 2, in the icon order smite, virus,
		// entangle, saucer and finger. Each key moves the active marker onto its icon and centres
		// that power's radius ring on the crosshair.
		int[] activeA = {1, 5, 3, 4, 2};
		app.keyPressed = true;
		for (int i = 0; i < 5; i++) {
			app.key = (char) ('1' + i);
			frame();
			assertEquals(activeA[i], p1.activeA);
			assertAt(icons[i].center, gui.IActiveQ.center);
			assertAt(play.crosshair.center, radii[i].center);
		}
	}

	@Test
	public void smiteKillsWithinFiftyForTwentyNatureThenCoolsDown() {
		// The kill edge lies between offsets 61 and 63. One smite costs 20 nature (1000 to 980)
		// and leaves rage at 26.
		RepairEarth.Human hit = human(61, 0, 1), missed = human(63, 0, 1);
		press(LEFT);
		play.Update(1);
		assertFalse(alive(hit));
		assertTrue(alive(missed));
		assertEquals(980, p1.nature);
		assertEquals(26, p1.rage);
		assertEquals(1, play.effects.size());
		// The button stays held, so a second smite fires only after the cooldown ends, between 850
		// and 852 ms after the first.
		play.Update(849);
		assertEquals(980, p1.nature);
		play.Update(2);
		assertEquals(960, p1.nature);
	}

	@Test
	public void virusSpreadsOnlyFromHumansInfectedBeforeTheTick() {
		play.earth.humans.humanSpawnTime = Integer.MAX_VALUE;
		// Only a, at the crosshair, is infected (2), while b and c stay at -1. The cast costs 10
		// nature.
		RepairEarth.Human b = human(100, 0, 1), c = human(250, 0, 1), a = human(0, 0, 1);
		p1.activeA = 5;
		press(LEFT);
		play.Update(1);
		release(LEFT);
		assertEquals(2, a.infected);
		assertEquals(-1, b.infected);
		assertEquals(990, p1.nature);
		assertEquals(15, p1.rage);
		assertEquals(4002, p1.nextVirusInterval);
		// a dies at 1251 ms. By then b has caught the virus but c, 150 further out, has not, so
		// each 1251 ms step spreads the virus only one link, a to b to c.
		play.Update(1250);
		assertTrue(alive(a));
		play.Update(1);
		assertFalse(alive(a));
		assertTrue(alive(b) && b.infected > -1);
		assertTrue(alive(c) && c.infected == -1);
		play.Update(1251);
		assertFalse(alive(b));
		assertTrue(c.infected > -1);
		play.Update(1251);
		assertFalse(alive(c));
	}

	@Test
	public void entangleConvertsEthersTheStarAndExpires() {
		// Types 1, 2 and 3 become 4, 5 and 6 at offsets up to 311, while the settlement at 313
		// keeps its type. The cast costs 75 nature and puts the star, placed 200 away, into ether
		// mode.
		RepairEarth.Human green = human(0, 0, 1), red = human(100, 0, 2), terror = human(0, 311, 3), out = human(313, 0, 1);
		RepairEarth.Star star = play.earth.star;
		star.active = true;
		star.quadd = app.new Quad2D(new PVector(aim.x + 200, aim.y, 0), 130, 130);
		p1.activeA = 3;
		press(LEFT);
		play.Update(1);
		release(LEFT);
		assertEquals(4, green.type);
		assertEquals(5, red.type);
		assertEquals(6, terror.type);
		assertEquals(1, out.type);
		assertEquals(925, p1.nature);
		assertEquals(300, ((RepairEarth.BoundingCircle) play.earth.entangles.get(0)).radius, 0);
		assertTrue(star.etherMode);
		// With nature lowered and no plain settlements left, nature regrows by 100 per second.
		p1.nature = 500;
		play.Update(999);
		assertEquals(100, p1.natureDiff);
		// 1 + 999 + 11999 = 12999 ms is still inside the entangle. At 13000 it expires, every type
		// reverts and the circle is removed.
		play.Update(11999);
		assertEquals(4, green.type);
		play.Update(1);
		assertEquals(1, green.type);
		assertEquals(2, red.type);
		assertEquals(3, terror.type);
		assertEquals(0, play.earth.entangles.size());
	}

	@Test
	public void saucerCostsLuckAndEtherKillsAndRoams() {
		// The saucer kills at 68 below the aim but not at 69. It spends luck to 1, adds ether to 2
		// and has moved 0.12 × 17 = 2.04 from the aim after one update.
		RepairEarth.Human hit = human(0, 68, 1), missed = human(0, 69, 1);
		p1.activeA = 4;
		press(LEFT);
		play.Update(1);
		RepairEarth.Saucer saucer = (RepairEarth.Saucer) play.earth.saucers.get(0);
		assertFalse(alive(hit));
		assertTrue(alive(missed));
		assertEquals(1, saucer.kills);
		assertEquals(1, p1.luck);
		assertEquals(2, p1.ether);
		assertEquals(0.12f * 17, PVector.dist(aim, saucer.quadd.center), 0.01f);
	}

	@Test
	public void fingerOfGodKillsWithinFiveHundredFiftyWithItsBeam() {
		// The edge lies between 561 and 563. Rage ends at 25 − 20 + 1 = 6, and the beam quad is
		// centred 1000 above the aim.
		RepairEarth.Human hit = human(561, 0, 1), missed = human(563, 0, 1);
		p1.activeA = 2;
		press(LEFT);
		play.Update(1);
		assertFalse(alive(hit));
		assertTrue(alive(missed));
		assertEquals(25 - 20 + 1, p1.rage);
		assertEquals(2, p1.ether);
		assertEquals(aim.y - 1000, ((RepairEarth.Effect) play.effects.get(0)).beamQuadd.center.y, 0.01f);
	}

	@Test
	public void theShootingStarCrossesAndGivesLuckOrEther() {
		RepairEarth.Star star = play.earth.star;
		// The star's spawn time is drawn from [10000, 25000). It becomes active on exactly that
		// millisecond, within half a view width (+10) of the camera.
		assertTrue(star.spawnTime >= 10000 && star.spawnTime < 25000);
		play.Update(star.spawnTime - 1);
		assertFalse(star.active);
		play.Update(1);
		assertTrue(star.active);
		assertEquals(play.cameraa.pos.x, star.quadd.center.x, play.cameraa.cwidth / 2 + 10);
		// A right click on the star yields luck 3. In ether mode the same click yields ether 4 and
		// ends both modes.
		star.quadd = app.new Quad2D(aim, 130, 130);
		press(RIGHT);
		release(RIGHT);
		assertEquals(3, p1.luck);
		assertFalse(star.active);
		star.active = true;
		star.GoToEtherMode();
		press(RIGHT);
		release(RIGHT);
		assertEquals(4, p1.ether);
		assertFalse(star.etherMode || star.active);
	}

	@Test
	public void natureRageAndTheHudFollowTheSettlements() throws Exception {
		// There is one settlement of each type 1, 2 and 3. The expected regrowth is 100 − 13/2 =
		// 94 with integer division, so nature goes from 500 to 594.
		human(0, 0, 1);
		human(0, 0, 2);
		human(0, 0, 3);
		p1.nature = 500;
		play.Update(1000);
		assertEquals(100 - 13 / 2, p1.natureDiff);
		assertEquals(594, p1.nature);
		assertEquals(24, p1.rage);
		// Pixel (535, 530) lies in the HUD. With luck at 0, its blue channel drops by more than
		// 40.
		int ready = frame(535, 530)[0];
		p1.luck = 0;
		int notReady = frame(535, 530)[0];
		assertTrue((notReady & 0xff) < (ready & 0xff) - 40);
	}

	@Test
	public void zeroHealthEndsTheGameAndAKeyAfterThreeSecondsStartsAnew() throws Exception {
		p1.planetHealth = 0;
		frame();
		assertEquals(2, app.currentState);
		RepairEarth.GameOver over = (RepairEarth.GameOver) app.gameState.get(2);
		assertColor(over.backgroundImg.get(32, 32), frame(400, 300)[0]);
		app.keyPressed = true;
		// With the key held, Update one millisecond before liveTime still returns -1. The
		// following frame then returns to the menu, with all three screens built anew and a fresh
		// play state.
		assertEquals(-1, over.Update(over.liveTime - 1));
		Object menu = app.gameState.get(0);
		frame();
		assertEquals(0, app.currentState);
		assertNotSame(menu, app.gameState.get(0));
		assertNotSame(over, app.gameState.get(2));
		RepairEarth.Play fresh = (RepairEarth.Play) app.gameState.get(1);
		assertNotSame(play, fresh);
		assertEquals(0, fresh.clockTime);
		assertEquals(0, fresh.earth.humans.humanList.size());
		assertEquals(1000, fresh.p1.nature);
		assertEquals(100, fresh.p1.planetHealth);
	}

	/**
	 * Compares only x and y, each within 0.01. z is ignored.
	 */
	static void assertAt(PVector want, PVector got) {
		assertEquals(want.x, got.x, 0.01f);
		assertEquals(want.y, got.y, 0.01f);
	}
}

/*
 * Runs each job of the game through the shared running canvas. Tests press keys by code, step
 * frames with the helpers from Game, and check scene fields, saved records or screen pixels. Some
 * set fuel, speed or scrollY directly to reach a case in a frame or two.
 */
package mivevan;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through the running game. */
public class JobsTest extends Game {

	@Test
	public void startOpensLevelMenuWhoseSelectionStaysInFiveLevelsAndStartsOne() throws Exception {
		assertEquals(8, startState);
		assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		canvas.levelMenu.init();
		canvas.screenState = 8;
		// Six presses, one more than the five levels need, show that the selection stops at 4 and
		// at 0.
		for (int i = 0; i < 6; i++) canvas.keyPressed(-2);
		assertEquals(4, canvas.levelMenu.selectedLevel);
		for (int i = 0; i < 6; i++) canvas.keyPressed(50);
		assertEquals(0, canvas.levelMenu.selectedLevel);
		canvas.keyPressed(56);
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		assertEquals(9, canvas.screenState);
		assertEquals(1, canvas.scene.levelIndex);
		assertEquals(5, canvas.scene.gameState);
		// The frame loop steps the intro while the test lets go of the canvas.
		canvas.wait(500);
		assertTrue(canvas.scene.animFrame > 0);
	}

	@Test
	public void introLightsCountDownThenDrivingStartsAndTheLightSlidesAway() {
		canvas.startLevel(2);
		RoadScene s = canvas.scene;
		assertTrue(s.obstacles.isEmpty() && s.pickups.isEmpty());
		canvas.keyPressed(-1);
		frames(10);
		assertEquals(0xE02020, pixel(68, 10));
		assertEquals(0x303030, pixel(88, 10));
		frames(20);
		assertEquals(0xF0D020, pixel(88, 10));
		assertEquals(0x303030, pixel(108, 10));
		frames(20);
		assertEquals(0x20C040, pixel(108, 10));
		assertEquals(-5, s.speed);
		// 10 + 20 + 20 + 9 makes 59 intro frames, and GameCanvas.paint moves gameState from 5 to 7
		// only when animFrame reaches 60, so that happens on the next frame.
		frames(9);
		assertEquals(5, s.gameState);
		frames(1);
		assertEquals(7, s.gameState);
		drive(30);
		assertNotEquals(0x20C040, pixel(108, 10));
	}

	@Test
	public void drivingAcceleratesBrakesSteersAndScrolls() {
		RoadScene s = level(0);
		canvas.keyPressed(-1);
		drive(20);
		assertEquals(-20, s.speed);
		canvas.keyReleased(-1);
		drive(5);
		assertEquals(-20, s.speed);
		int x = (int)s.player.x;
		// With -3 held, the player moves 3 pixels a frame and its frame drops by one, down to 20,
		// as in Sprite.updatePlayer: 4 frames give x - 12 and frame 20.
		canvas.keyPressed(-3);
		drive(4);
		assertEquals(20, s.player.frame);
		assertEquals(x - 12, (int)s.player.x);
		assertTrue(s.speed > -20);
		canvas.keyReleased(-3);
		canvas.keyPressed(54);
		drive(8);
		assertEquals(28, s.player.frame);
		canvas.keyReleased(54);
		drive(4);
		assertEquals(24, s.player.frame);
		int scroll = s.scrollY;
		drive(1);
		// scrollY grows by speed on each driving frame, and the distance is expected to be
		// -scrollY / 100.
		assertEquals(scroll + s.speed, s.scrollY);
		assertEquals(-s.scrollY / 100, s.runDistance);
		canvas.keyPressed(56);
		drive(15);
		assertEquals(0, s.speed);
	}

	@Test
	public void trafficSpawnsFromSpeedTwelveDrivesForwardAndEveryFifthIsFuel() {
		RoadScene s = level(0);
		drive(1);
		assertTrue(s.obstacles.isEmpty());
		// Traffic is expected only from speed -12 on. drive empties the road before each frame, so
		// element 0 is that frame's spawn, and the fifth spawn is fuel.
		s.speed = -12;
		canvas.keyPressed(-1);
		for (int i = 1; i <= 6; i++) {
			drive(1);
			int type = ((Sprite)s.obstacles.elementAt(0)).type;
			assertTrue(i == 5 ? type == 5 : type >= 6 && type <= 10);
		}
		Sprite car = (Sprite)s.obstacles.elementAt(0);
		float y = car.y;
		frames(1);
		assertEquals(y - 2, car.y, 0);
		s.obstacles.removeAllElements();
		s.fuel = 50;
		// A fuel can on the player adds 10 fuel. On the next frame, Sprite.update marks the
		// crashed, still-collectible can as expired and it is dropped.
		Sprite can = add(5, 90, s.scrollY + 160);
		frames(1);
		assertEquals(60, s.fuel);
		frames(1);
		assertFalse(s.obstacles.contains(can));
	}

	@Test
	public void jumpPassesOverTrafficThenLands() {
		RoadScene s = level(0);
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		assertEquals(14, s.player.state);
		// The jump (state 14) ends on its 20th frame in Sprite.updatePlayer. A car placed after 18
		// frames is passed on frame 19 and hit on frame 20, costing 12 fuel.
		drive(18);
		Sprite car = add(6, 90, s.scrollY + 170);
		frames(1);
		assertFalse(car.crashed);
		assertEquals(100, s.fuel);
		frames(1);
		assertEquals(13, s.player.state);
		assertTrue(car.crashed);
		assertEquals(88, s.fuel);
	}

	@Test
	public void coinRowsAndOilAppearByDistanceAndAct() {
		RoadScene s = level(1);
		s.scrollY = -1000;
		frames(1);
		int n = s.pickups.size();
		assertTrue(n >= 4 && n <= 6);
		for (int i = 0; i < n; i++) {
			Sprite coin = (Sprite)s.pickups.elementAt(i);
			assertEquals(13, coin.type);
			assertEquals(((Sprite)s.pickups.elementAt(0)).x, coin.x, 0);
		}
		s.scrollY = -2100;
		drive(1);
		s.scrollY = -3200;
		drive(1);
		assertEquals(11, ((Sprite)s.pickups.elementAt(0)).type);
		s.pickups.removeAllElements();

		int bonus = canvas.records.totalBonus;
		// Coins and oil move in screen space, so y 175 places them on the player's box.
		Sprite coin = add(13, 98, 175);
		frames(2);
		assertFalse(s.pickups.contains(coin));
		add(11, 90, 175);
		frames(1);
		assertEquals(-20, s.speed);
		assertEquals(50, s.player.slideTimer);
		add(11, 90, 175);
		frames(1);
		assertEquals(-25, s.speed);
		s.endRun(9);
		assertEquals(bonus + 50, canvas.records.totalBonus);
	}

	@Test
	public void hudShowsDigitsOnEachPanel() {
		// The mask 0x808080 counts pixels with every channel at 128 or more, which are the light
		// digits on the dark panels.
		level(3);
		frames(1);
		// fuel, speed, bonus, level and distance panels
		int[][] panels = {{0, 0, 32, 14}, {144, 0, 32, 14}, {30, 201, 46, 19},
			{76, 201, 31, 19}, {107, 201, 41, 19}};
		for (int p = 0; p < panels.length; p++) {
			int white = 0; // light pixels, where the panels are dark
			for (int x = panels[p][0]; x < panels[p][0] + panels[p][2]; x++) {
				for (int y = panels[p][1]; y < panels[p][1] + panels[p][3]; y++) {
					if ((pixel(x, y) & 0x808080) == 0x808080) white++;
				}
			}
			assertTrue("panel " + p, white > 5);
		}
	}

	@Test
	public void gameOverMenuWrapsAndReturnsToTheSameLevelWithRecordsSaved() {
		RoadScene s = level(2);
		canvas.records.bestDistance = 0;
		// With 8 fuel, the crash, which costs 12, ends the run. scrollY -1234 is distance 12, and
		// the store is expected to hold that as the best distance.
		s.fuel = 8;
		s.scrollY = -1234;
		frames(1);
		add(6, 90, s.scrollY + 170);
		s.updateObstacles(g);
		assertEquals(9, s.gameState);
		assertTrue(s.player.crashed);
		assertEquals(0, s.speed);
		assertEquals(1, s.menuSelection);
		// The end menu wraps: -4 steps 1, 2 and then 0, and -3 from 0 goes to 2.
		key(-4);
		key(-4);
		assertEquals(0, s.menuSelection);
		key(-3);
		assertEquals(2, s.menuSelection);
		key(-3);
		key(-3);
		assertEquals(12, new Records().bestDistance);
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		assertEquals(8, canvas.screenState);
		assertEquals(2, canvas.levelMenu.selectedLevel);
	}

	@Test
	public void levelCompleteAtGoalDistanceSelectsTheNextLevel() {
		RoadScene s = level(1);
		// Past the goal, the next driving frame calls endRun(10). Fire on the middle item then
		// restarts the level's intro.
		s.scrollY = -20000;
		drive(2);
		assertEquals(10, s.gameState);
		assertEquals(1, s.menuSelection);
		key(-5);
		assertEquals(5, s.gameState);
		frames(60);
		s.scrollY = -20000;
		drive(2);
		key(-3);
		key(-5);
		assertEquals(8, canvas.screenState);
		assertEquals(2, canvas.levelMenu.selectedLevel);
	}

	@Test
	public void softKeysRestartOrLeaveWhileDriving() {
		RoadScene s = level(3);
		drive(10);
		// While driving, -6 restarts the level from its intro, and -7 leaves to the menu and
		// releases the scene.
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		assertEquals(5, s.gameState);
		assertEquals(0, s.scrollY);
		frames(60);
		key(-7);
		assertEquals(8, canvas.screenState);
		assertNull(canvas.scene);
		assertEquals(3, canvas.levelMenu.selectedLevel);
	}
}

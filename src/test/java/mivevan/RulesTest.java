/*
 * Checks the rules under the jobs in the running game: collision sides and pushes, crashes passed
 * along a pile-up, road edges, the last level's menu choice, and when the best distance is saved.
 * Sprites are placed with add and stepped through updateObstacles directly.
 */
package mivevan;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends Game {

	@Test
	public void eachCollisionSideKnocksTheCarItsOwnWay() {
		// The player's box on frame 24 spans x 97 to 113 and y 173 to 209 on screen.
		int[][] cars = {{89, 131, 1}, {107, 167, 2}, {89, 197, 3}, {72, 167, 4}};
		for (int i = 0; i < cars.length; i++) {
			RoadScene s = level(0);
			s.speed = -10;
			// The third column is the side expected from GameCanvas.hitSide: 1 top, 2 right, 3
			// bottom, 4 left.
			Sprite car = add(6, cars[i][0], cars[i][1]);
			s.updateObstacles(g);
			assertTrue(car.crashed);
			assertEquals(88, s.fuel);
			// One more frame shows the push: 1 forward, 2 right, 3 stopped, 4 left.
			float x = car.x, y = car.y;
			s.updateObstacles(g);
			assertEquals(cars[i][2] == 2, car.x > x);
			assertEquals(cars[i][2] == 4, car.x < x);
			assertEquals(cars[i][2] == 3, car.y == y);
		}
	}

	@Test
	public void crashesPassOnAlongAPileUp() {
		RoadScene s = level(0);
		Sprite struck = add(8, 22, 20);
		Sprite knocked = add(6, 22, 40);
		knocked.crashed = true;
		// A crashed car moving into another passes its velocities on. Each frame the slide keeps
		// momentum / (momentum + 1) of its speed, so 10 * 19 / 20 gives 9, and at momentum 0 both
		// velocities are 0.
		knocked.velocityY = 10;
		knocked.velocityX = -2;
		s.updateObstacles(g);
		assertTrue(struck.crashed);
		assertEquals(knocked.velocityY, struck.velocityY);
		assertEquals(knocked.velocityX, struck.velocityX);
		// The slide fades out: 10 became 9 on the first frame, and all stop within 20.
		assertEquals(9, knocked.velocityY);
		for (int i = 0; i < 20; i++) s.updateObstacles(g);
		assertEquals(0, struck.velocityY);
	}

	@Test
	public void roadEdgesPinCarsAndPushThePlayerBackForFuel() {
		RoadScene s = level(0);
		// Cars past the edges are pinned at x 20 and 124 with momentum 0. The player is pushed
		// back to 8 or 132 and loses 12 fuel each time.
		Sprite left = add(6, 10, -100);
		Sprite right = add(6, 150, -200);
		s.updateObstacles(g);
		assertEquals(20, left.x, 0);
		assertEquals(124, right.x, 0);
		assertTrue(left.crashed && left.hitEdge && right.crashed && right.hitEdge);
		assertEquals(0, left.momentum);
		s.updateObstacles(g);
		assertEquals(20, left.x, 0);
		s.obstacles.removeAllElements();
		s.player.x = 0;
		s.updateObstacles(g);
		assertEquals(8, s.player.x, 0);
		assertEquals(88, s.fuel);
		s.player.x = 140;
		s.updateObstacles(g);
		assertEquals(132, s.player.x, 0);
		assertEquals(76, s.fuel);
	}

	@Test
	public void lastLevelStaysSelectedAfterItIsCompleteByFireOrSoftKey() {
		int[] keys = {-5, -6};
		for (int i = 0; i < keys.length; i++) {
			// The last level has no next one, so the menu keeps index 4 and Fire starts it again.
			RoadScene s = level(4);
			assertEquals(5, s.levelNumber);
			s.endRun(10);
			key(-3);
			key(keys[i]);
			assertEquals(8, canvas.screenState);
			assertEquals(4, canvas.levelMenu.selectedLevel);
			canvas.keyPressed(-5);
			assertEquals(4, canvas.scene.levelIndex);
		}
	}

	@Test
	public void bestDistanceIsKeptOnlyWhenBeaten() {
		// endRun saves bestDistance only when runDistance beats it, while the saved totalBonus
		// matches the canvas's either way.
		canvas.records.bestDistance = 150;
		RoadScene s = level(0);
		s.runDistance = 100;
		s.endRun(9);
		assertEquals(150, new Records().bestDistance);
		s = level(0);
		s.runDistance = 160;
		int bonus = canvas.records.totalBonus;
		s.endRun(9);
		Records saved = new Records();
		assertEquals(160, saved.bestDistance);
		assertEquals(bonus, saved.totalBonus);
	}
}

/*
 * Runs one level of a vertically scrolling road game. startLevel resets the per-run counters and
 * loads road art. The update methods spawn, move and collide obstacles and pickups against the
 * player sprite. The paint methods draw scenery, sprites and the HUD digits, and the key handlers
 * turn input into pendingAction codes or menu choices. State is held in fields shared with
 * GameCanvas, and gameState gates which branches run (5 intro, 7 playing, 9 and 10 end menus).
 * Obstacles use world y and are shifted by scrollY, pickup boxes use y unshifted, and a run ends
 * through endRun, which loads menu art and updates the saved records.
 */
package mivevan;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadScene {

	GameCanvas canvas; // main canvas
	Image bannerImage; 
	Image horizonImage;

	Image roadImage, roadAltImage, cloudImage, gameOverImage,
	coinImage, menuPressedImage, menuImage,
	resetPressedImage, resetImage, selectionImage;
	private Image spareImageA, spareImageB, pixelImage;

	Image bumperImage, bonusPanel, trafficImage, distancePanel,
	scorePanel, skyImage, oilImage, groundImage, bushImage,
	treeImage, fenceImage, fuelImage, levelPanel, carImage;

	int spawnRow;
	/**
	 * topBound and bottomBound mark the vertical range kept alive around the screen. With a 320
	 * pixel screen they are -160 and 480.
	 */
	private int topBound, bottomBound;
	private int initialSpeed, maxSpeed;

	/**
	 * scrollY is subtracted from world y to get screen y for the player and obstacles. While
	 * playing, runDistance is derived from it as abs(scrollY)/100.
	 */
	int scrollY, levelNumber, fuel, runDistance;
	private int bonusScore;
	int centerX, centerOffsetX, menuButtonWidth;

	private int bonusPanelX, bonusPanelY, panelPadX, panelPadY,
		digitSpacing, fuelTextX, speedTextX, textY, distancePanelX,
		distancePanelY, levelPanelX, levelPadX, levelPanelY;

	/**
	 * gameState is 11 while startLevel resets, 5 on the intro screen, 7 while playing, 9 on game
	 * over and 10 on level complete. pendingAction holds the held key's action code, and -11111
	 * matches no case in adjustSpeed.
	 */
	int gameState, menuSelection, menuMaxIndex, animFrame,
		pendingAction, tickCounter;
	private int laneDirection, markCount,
		lastMarkDistance, currentDistance, markInterval, spawnCount;

	int spawnDistance, fuelInterval, goalDistance;

	boolean mainMenuPressed, quitPressed, restartPressed, 
		soundEnabled, inputLocked;

	/**
	 * Both Vectors hold Sprite objects and must exist before startLevel, because clearObjects
	 * calls isEmpty on them. disposeAll sets them to null.
	 */
	Vector obstacles, pickups;
	Sprite player;
	/**
	 * Forward motion is a negative speed, so faster means more negative, and the HUD and the
	 * limits use Math.abs(speed).
	 */
	int speed;
	/**
	 * targetSpeed is the value the default branch of adjustSpeed steps speed toward, one unit per
	 * call.
	 */
	private int targetSpeed;

	/**
	 * laneX1 to laneX4 are the x positions of the four lanes. edgeMargin is the width of the
	 * roadside strip on each side of the screen that stops cars.
	 */
	private int laneX1, laneX2, laneX3, laneX4, edgeMargin;
	int distanceTravelled, roadY;

	private int laneIndex = 1;
	int levelIndex, tileWidth, tileHeight, 
		hudMargin, horizonY, turnDelay;
	
	boolean paused = false;

	/**
	 * One row per level, indexed by levelIndex. Column 0 becomes maxSpeed, and column 2 is the
	 * fuel lost per hit in consumeFuel.
	 */
	int[][] levelSettings = {{20, 2, 12}, {25, 3, 10}, {30, 3, 8},
		{35, 4, 4}, {40, 4, 4}};		
	/**
	 * bgScrollY slides the ground art upward after the intro ends and is reset to 0 while
	 * gameState is 5.
	 */
	private int bgScrollY = 0;                 
	int reservedA, reservedB;

	public RoadScene(GameCanvas parent) {
		canvas = parent;
	}

	/**
	 * Resets every run counter for the given zero-based level, and levelNumber is its one-based
	 * form. carImage must already be loaded, because its width sets tileWidth.
	 */
	public final void startLevel(int level) {
		System.out.println("init Start");
		gameState = 11;
		levelIndex = level;
		levelNumber = level + 1;
		// -11111 clears any held action so that adjustSpeed falls to its default branch.
		pendingAction = -11111;
		menuSelection = 0;		
		menuMaxIndex = 2;
		animFrame = 0;
		tickCounter = 0;
		laneDirection = 0;
		canvas.restartToggle = !canvas.restartToggle;
		initialSpeed = 5;
		maxSpeed = levelSettings[levelIndex][0];
		bonusScore = 0;		
		fuel = 100;
		runDistance = 0;
		goalDistance = 200;
		markCount = 0;
		lastMarkDistance = 0;
		currentDistance = 0;
		markInterval = 1000;
		spawnCount = 0;
		spawnDistance = 450;
		// The run starts moving forward at 5 units, and targetSpeed is copied from it so no easing
		// happens at first.
		speed = -initialSpeed;
		distanceTravelled = 0;
		targetSpeed = speed;
		inputLocked = false;
		laneIndex = 1;
		fuelInterval = 5;
		mainMenuPressed = quitPressed = restartPressed = false;
		soundEnabled = !canvas.soundMuted;
		// clearObjects and releaseImages run before the loads below, so the road images are read
		// again on every start. A failed load leaves the field null.
		clearObjects();
		releaseImages();
		try {
			if (roadImage == null) {
				roadImage = Image.createImage("/road.png");
			}
		}catch (Exception e) {
		}
		try {
			if (roadAltImage == null) {
				roadAltImage = Image.createImage("/road1.png");
			}
		}catch (Exception e) {
		}
		
		player = new Sprite(canvas);

		spawnRow = 26;
		// The centre shifts right by half of canvas.heightOffset, and horizonY shifts by the full
		// offset.
		centerX = 135 + canvas.heightOffset / 2;
		centerOffsetX = centerX + 15;
		fuelTextX = 9;
		speedTextX = 155;
		textY = 6;
		bonusPanelX = 30;
		bonusPanelY = canvas.screenHeight - 19;
		panelPadX = 6;
		panelPadY = 5;		
		digitSpacing = 7;
		distancePanelX = 107;
		distancePanelY = bonusPanelY;
		levelPadX = 9;
		levelPanelX = 76;
		levelPanelY = bonusPanelY;		
		scrollY = 0;

		topBound = -canvas.screenHeight / 2;
		bottomBound = (canvas.screenHeight * 3) / 2;
		laneX1 = 38;
		laneX2 = 71;
		laneX3 = 105;
		laneX4 = 137;
		edgeMargin = 20;
		roadY = canvas.screenHeight - 50;
		// carImage holds four frames side by side, so one tile is a quarter of its width.
		tileWidth = carImage.getWidth() / 4; 
		tileHeight = carImage.getHeight();

		hudMargin = 20;
		horizonY = 260 + canvas.heightOffset; 
		turnDelay = 45;
		// The player starts in the third lane at roadY, 50 pixels above the screen bottom.
		player.init(levelIndex, laneX3, roadY);
		// The level opens on the intro screen. Most key input is ignored until another part of the
		// program moves gameState on.
		gameState = 5;	 			
		System.out.println("init End");
	}

	/**
	 * The game-over images are dropped here so endRun loads them again only when needed.
	 */
	private void releaseImages() {		
		roadImage = null;
		roadAltImage = null;
		gameOverImage = null;
		menuPressedImage = null;
		menuImage = null;
		resetPressedImage = null;
		resetImage = null;
		selectionImage = null;
		pixelImage = null;				
		spareImageA = null;		
		spareImageB = null;
		System.gc();
	}

	/**
	 * Drops every image and both sprite lists. After this, obstacles and pickups are null, so they
	 * must be recreated before startLevel runs again.
	 */
	private void disposeAll() {
		clearObjects();		
		bonusPanel = null;
		bannerImage = null;
		horizonImage = null;
		roadImage = null;
		roadAltImage = null;
		coinImage = null;
		cloudImage = null;
		trafficImage = null;		
		distancePanel = null;
		scorePanel = null;
		skyImage = null;
		oilImage = null;
		groundImage = null;
		bushImage = null;
		treeImage = null;
		fenceImage = null;
		fuelImage = null;
		levelPanel = null;
		carImage = null;
		releaseImages();		
		obstacles = null;
		pickups = null;		
		System.gc();
	}

	/**
	 * Each loop removes the last element until the Vector is empty.
	 */
	private void clearObjects() {
		while (!obstacles.isEmpty()) {
			obstacles.removeElement(obstacles.lastElement());
		}
		while (!pickups.isEmpty()) {
			pickups.removeElement(pickups.lastElement());
		}		
		System.gc();
	}
	
	public final void paintScenery(Graphics gx) {		
		// Anchor 3 is HCENTER|VCENTER. The cloud is drawn against scrollY, so it moves with the
		// world.
		gx.drawImage(cloudImage, canvas.screenWidth/2,
				roadY - cloudImage.getHeight() * 3 - scrollY, 3);
		if (gameState == 5) {
			bgScrollY = 0;
		}
		else {
			// bgScrollY drops by 3 per frame, going 0, -3, … -69, and stops at -72, the first
			// value not above -70.
			if (bgScrollY > -70)
				bgScrollY -= 3;
		}		 
		// groundImage holds four equal slices side by side, and pW is the width of one slice.
		int pW = groundImage.getWidth()/4;
		int pH = groundImage.getHeight();		
		canvas.drawRegion(gx, groundImage, pW * 3, pH, canvas.screenWidth/2 - pW * 3 / 2,
				bgScrollY, pW, 0);
		// animFrame picks which pair of slice positions is drawn: one pair below 20, another from
		// 20 to 39, and a third from 40 up.
		if (animFrame < 20) {
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 - pW / 2, bgScrollY, 0, 0);
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 + pW / 2, bgScrollY, 0, 0);
		}
		else if (animFrame < 40) {
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 - pW * 3 / 2, bgScrollY, 0, 0);
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 + pW / 2, bgScrollY, 0, 0);
		}
		else{
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 - pW * 3 / 2, bgScrollY, 0, 0);
			canvas.drawRegion(gx, groundImage, pW, pH,
					canvas.screenWidth/2 - pW / 2, bgScrollY, 0, 0);
		}		
	}

	/**
	 * Draws the fuel and speed readouts on the two halves of scorePanel, then the bonus, level and
	 * distance panels. Each number is written one digit per slot, digitSpacing pixels apart.
	 */
	public final void paintHud(Graphics gx) {		
		canvas.drawRegion(gx, scorePanel, scorePanel.getWidth()/2,
				scorePanel.getHeight(), 0, 0, 0, 0);			
		// Fuel can go below zero in consumeFuel, so the readout shows 0 in that case.
		int fuelShown = fuel < 0 ? 0 : fuel;
		int pow = 1;		
		// pow starts at 100 for three slots. Each pass prints value/pow, keeps value%pow and
		// divides pow by 10, so 57 prints 0, 5, 7. A value longer than the slots puts its whole
		// leading quotient in the first slot, so 1234 prints 12, 3, 4.
		for (int i = 1; i < 3; i++) pow *= 10;
		for (int i = 0; i < 3; i++) {
			if (pow > 0) {
				TextRenderer.drawString(gx, 
						""+(fuelShown / pow), 
						fuelTextX + i * digitSpacing, 
						textY, 3, TextRenderer.digitFont, 3);				
			}
			else {
				TextRenderer.drawString(gx, 
						""+(fuelShown % 10), 
						fuelTextX + i * digitSpacing, 
						textY, 3, TextRenderer.digitFont, 3);				
			}			
			fuelShown %= pow;
			pow /= 10;
		}
		canvas.drawRegion(gx, scorePanel, 
				scorePanel.getWidth()/2, scorePanel.getHeight(), 
				canvas.screenWidth - scorePanel.getWidth()/2, 0,
				scorePanel.getWidth()/2, 0);							
		// The speed readout is four times the absolute speed, so speed -20 shows 080. It shows 0
		// on the intro screen.
		int speedShown = gameState == 5 ? 0 : Math.abs(speed) << 2;
		pow = 1;
		for (int i = 1; i < 3; i++) pow *= 10;
		for (int i = 0; i < 3; i++) {
			if (pow > 0) {
				TextRenderer.drawString(gx, 
						""+( speedShown / pow), 
						speedTextX + i * digitSpacing, 
						textY, 3, TextRenderer.digitFont, 3);				
			}
			else {
				TextRenderer.drawString(gx, 
						""+(speedShown % 10), 
						speedTextX + i * digitSpacing, 
						textY, 3, TextRenderer.digitFont, 3);				
			}
			speedShown %= pow;
			pow /= 10;
		}				
		gx.drawImage(bonusPanel, bonusPanelX, bonusPanelY, 0);
		int shown = bonusScore;
		pow = 1;
		// Six slots for the bonus, so pow starts at 100000.
		for (int i = 1; i < 6; i++) pow *= 10;
		int pX = bonusPanelX + panelPadX;
		int pY = bonusPanelY + panelPadY;
		for (int i = 0; i < 6; i++) {			
			if (pow > 0) {
				TextRenderer.drawString(gx, 
						""+( shown / pow), 
						pX + i * digitSpacing, 
						pY, 3, TextRenderer.digitFont, 3);				
			}
			else {
				TextRenderer.drawString(gx, 
						""+(shown % 10), 
						pX + i * digitSpacing, 
						pY, 3, TextRenderer.digitFont, 3);				
			}
			shown %= pow;
			pow /= 10;
		}
		gx.drawImage(levelPanel, levelPanelX, levelPanelY, 0);
		int levelNum = levelNumber;
		pow = 1;
		for (int i = 1; i < 3; i++) pow *= 10;
		int lx2 = levelPanelX + levelPadX;
		int ly2 = levelPanelY + panelPadY;
		for (int i = 0; i < 3; i++) {
			if (pow > 0) {
				TextRenderer.drawString(gx, 
						""+( levelNum / pow),
						lx2 + i * digitSpacing,
						ly2, 3, TextRenderer.digitFont, 3);
			}
			else {
				TextRenderer.drawString(gx, 
						""+(levelNum % 10),
						lx2 + i * digitSpacing,
						ly2, 3, TextRenderer.digitFont, 3);
			}
			levelNum %= pow;
			pow /= 10;
		}
		gx.drawImage(distancePanel, distancePanelX, distancePanelY, 0);
		// runDistance is refreshed only while playing, so the end screens keep the last value. A
		// scrollY of -12345 gives 123.
		if (gameState == 7) {
			runDistance = Math.abs(scrollY) / 100;
		}
		shown = runDistance;		
		pow = 1;
		// Five slots for the distance, so pow starts at 10000.
		for (int i = 1; i < 5; i++) pow *= 10;
		pX = distancePanelX + panelPadX;
		pY = distancePanelY + panelPadY;
		for (int i = 0; i < 5; i++) {
			if (pow > 0) {
				TextRenderer.drawString(gx, 
						""+( shown / pow), 
						pX + i * digitSpacing, 
						pY, 3, TextRenderer.digitFont, 3);				
			}
			else {
				TextRenderer.drawString(gx, 
						""+(shown % 10), 
						pX + i * digitSpacing, 
						pY, 3, TextRenderer.digitFont, 3);				
			}
			shown %= pow;
			pow /= 10;
		}		
	}
	
	/**
	 * Key codes 52, 54, 53, 50 and 56 are the number keys 4, 6, 5, 2 and 8, and the negative codes
	 * pair with them. Presses only set a pendingAction or a pressed flag. The real menu action
	 * happens on release.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -3:
		case 52:
			switch (gameState) {
			case 7:				
				// Steering keeps the current speed as the target, and adjustSpeed cases -3 and -4
				// ease toward it.
				targetSpeed = speed;
				pendingAction = -3;
				break;
			}
			return;
		case -4:			
		case 54:
			switch (gameState) {
			case 7:				
				targetSpeed = speed;
				pendingAction = -4;
				break;
			}
			return;
		// In the end menus the fire key only marks the selected button as pressed. keyReleased
		// performs the choice.
		case -5:
		case 53:
			switch (gameState) {						
			case 7:
				break;
			case 9:
			case 10:				
				switch (menuSelection) {
				case 0:
					mainMenuPressed = true;
					break;
				case 1:
					restartPressed = true;
					break;
				case 2:
					quitPressed = true;
					return;
				default:
					return;
				}
				break;
			}
			return;
		case -6:	
			switch (gameState) {						
			case 7:
				break;
			case 9:
			case 10:				
				switch (menuSelection) {
				case 0:
					mainMenuPressed = true;
					break;
				case 1:
					restartPressed = true;
					break;
				case 2:
					quitPressed = true;
					return;
				default:
					return;
				}
				break;
			}
			return;
		case -1:
		case 50:
			switch (gameState) {			
			case 7:
				pendingAction = -1;
				break;
			}
			return;
		// This case ends with break rather than return, but nothing follows the switch, so the
		// effect is the same.
		case -2:
		case 56:
			switch (gameState) {			
			case 7:
				pendingAction = -2;
				break;
			}
			break;
		case -7:	
			return;
		}
	}

	/**
	 * Handles key releases: moves the menu cursor, turns the player to state 14, restarts, or
	 * leaves to the level menu with screenState 8.
	 */
	public final void keyReleased(int keyCode) {		
		// Clearing the flags and pendingAction on each release makes every action last only while
		// its key is held.
		mainMenuPressed = restartPressed = quitPressed = false;
		pendingAction = -11111;
		if (gameState == 5) { // game intro screen
			return;
		}
		switch (keyCode) {
		case -3:
			switch (gameState) {			
			case 9:
			case 10:
				// The cursor wraps, so from 0 it goes to menuMaxIndex (2), and from 2 the right
				// key goes back to 0.
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuMaxIndex;
				}
				break;
			}
			return;
		case 52:
			return;
		case -4:	
			switch (gameState) {			
			case 9:
			case 10:				
				menuSelection++;
				if (menuSelection > menuMaxIndex) {
					menuSelection = 0;
				}
				break;
			}
			return;
		case 54:
			return;
		case -5:
			switch (gameState) {
			case 7:				
				// Fire is acted on at release, and only from player state 13. consumeFuel sets
				// that state on each hit.
				if (player.state == 13) {
					player.state = 14;
				}
				break;
			case 9:			
			case 10:
				switch (menuSelection) {
				case 0:							
					disposeAll();						
					canvas.leaveGame();
					canvas.levelMenu.init();						
					// After a completed level the menu preselects the next level, since
					// levelNumber is levelIndex + 1, capped at index 4. After game over it
					// preselects the same level.
					if (gameState == 10) {
						canvas.levelMenu.selectedLevel = levelNumber;
						if (canvas.levelMenu.selectedLevel >= 5) {
							canvas.levelMenu.selectedLevel = 4;
						}
					}
					else {						
						canvas.levelMenu.selectedLevel = levelIndex;
					}
					canvas.screenState = 8;
					break;
				case 1:
					startLevel(levelIndex);
					break;
				// Choice 2 sets quitPressed on press, but here it restarts the level just like
				// choice 1.
				case 2:				
					startLevel(levelIndex);					
					return;
				}				
				break;
			}
			return;
		case 53:
			switch (gameState) {
			case 7:				
				if (player.state == 13) {
					player.state = 14;
				}
				break;
			}
			return;
		case -6:
			switch (gameState) {				
			case 7: // In game screen			
				// The left soft key restarts the level mid-game.
				startLevel(levelIndex);
				break;
			case 9:				
			case 10: // gameover or nextlevel									
				switch (menuSelection) {
				case 0:							
					disposeAll();						
					canvas.leaveGame();
					canvas.levelMenu.init();						
					if (gameState == 10) {
						canvas.levelMenu.selectedLevel = levelNumber;
						if (canvas.levelMenu.selectedLevel >= 5) {
							canvas.levelMenu.selectedLevel = 4;
						}
					}
					else {						
						canvas.levelMenu.selectedLevel = levelIndex;
					}
					canvas.screenState = 8;
					break;
				case 1:
					startLevel(levelIndex);
					break;
				case 2:				
					startLevel(levelIndex);					
					return;
				}				
				break;
			}
			return;
		case -1:
		case 50:
			break;
		case -2:
		case 56:
			break;
		// This soft key leaves from any state except the intro, which returns early above.
		case -7:
			disposeAll();
			canvas.leaveGame();
			canvas.levelMenu.init();			
			canvas.levelMenu.selectedLevel = levelIndex;
			canvas.screenState = 8;
			return;
		}
	}

	/**
	 * Walks the list from the last element to the first, so the oldest obstacle is drawn last and
	 * appears on top.
	 */
	public final void paintObstacles(Graphics gx) {	
		int i = obstacles.size();
		Sprite obstacle;
		while (i > 0) {
			--i;
			obstacle = (Sprite)obstacles.elementAt(i);
			obstacle.paint(gx);
		}
	}

	/**
	 * Draws every pickup except type 11. paintHazards draws those, so the caller can place the two
	 * groups in different layers.
	 */
	public final void paintCoins(Graphics gx) {		
		Sprite coin;
		int j = pickups.size();
		while (j > 0) {
			--j;
			coin = (Sprite)pickups.elementAt(j);			
			switch (coin.type) {
			case 11:
				continue;				
			default:	
				coin.paint(gx);
			}						
		}		
	}

	public final void paintHazards(Graphics gx) {
		Sprite hazard;
		int k = pickups.size();
		while (k > 0) {
			--k;
			hazard = (Sprite)pickups.elementAt(k);
			switch (hazard.type) {
			case 11:
				hazard.paint(gx);
				break;
			}						
		}           		        
	}

	/**
	 * Tests the given screen-space box against one or two boxes fitted to the player's current
	 * frame (20 to 28), with the player's y shifted by scrollY. It returns GameCanvas.hitSide for
	 * the last box that overlaps, or -1. Any other frame never collides.
	 */
	private int checkCollision(Graphics gx, int otherX, int otherY,
		int otherW, int otherH) {
		int hitSide = -1;
		int playerX, playerY, playerW, playerH;
		switch (player.frame) {
		case 20:
			playerX = 19 + (int)player.x;
			playerY = 7 + (int)player.y - scrollY;
			playerW = 2 + player.width / 3;
			playerH = 2 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
				otherH, playerX, playerY, playerW, playerH);
			}
			// When both boxes overlap, this second test overwrites the side found by the first.
			playerX = (int)player.x + 6;
			playerY = (int)player.y - scrollY + player.height / 2;
			playerW = 2 + player.width / 3;
			playerH = 2 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
				otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 21:
			playerX = (int)player.x + 17;
			playerY = (int)player.y - scrollY + 5;
			playerW = 3 + player.width / 3;
			playerH = 3 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 7;
			playerY = (int)player.y - scrollY + player.height / 2;
			playerW = 3 + player.width / 3;
			playerH = 3 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 22:
			playerX = (int)player.x + 17;
			playerY = (int)player.y - scrollY + 4;
			playerW = 1 + player.width / 3;
			playerH = 1 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 10;
			playerY = (int)player.y - scrollY + player.height / 2 + 1;
			playerW = 1 + player.width / 3;
			playerH = 1 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 23:
			playerX = (int)player.x + 15;
			playerY = (int)player.y - scrollY + 3;
			playerW = player.width / 2 - 4;
			playerH = player.height / 2 - 4;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 11;
			playerY = (int)player.y - scrollY + player.height / 2 + 3;
			playerW = player.width / 2 - 4;
			playerH = player.height / 2 - 4;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		// Frame 24 uses a single tall box, half the width minus 6 and the full height minus 8.
		case 24:
			playerX = (int)player.x + 14;
			playerY = (int)player.y - scrollY + 3;
			playerW = player.width / 2 - 6;
			playerH = player.height - 8;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 25:
			playerX = (int)player.x + 11;
			playerY = (int)player.y - scrollY + 3;
			playerW = player.width / 2 - 4;
			playerH = player.height / 2 - 4;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 15;
			playerY = (int)player.y - scrollY + player.height / 2 + 3;
			playerW = player.width / 2 - 4;
			playerH = player.height / 2 - 4;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 26:
			playerX = (int)player.x + 10;
			playerY = (int)player.y - scrollY + 4;
			playerW = 1 + player.width / 3;
			playerH = 1 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 17;
			playerY = (int)player.y - scrollY + player.height / 2 + 1;
			playerW = 1 + player.width / 3;
			playerH = 1 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 27:
			playerX = (int)player.x + 7;
			playerY = (int)player.y - scrollY + 6;
			playerW = 3 + player.width / 3;
			playerH = 3 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 18;
			playerY = (int)player.y - scrollY + player.height / 2;
			playerW = 3 + player.width / 3;
			playerH = 3 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		case 28:
			playerX = (int)player.x + 6;
			playerY = (int)player.y - scrollY + 7;
			playerW = 2 + player.width / 3;
			playerH = 2 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			playerX = (int)player.x + 20;
			playerY = (int)player.y - scrollY + player.height / 2 - 1;
			playerW = 2 + player.width / 3;
			playerH = 2 + player.height / 3;
			if (GameCanvas.intersects(otherX, otherY,
					otherX + otherW, otherY + otherH,
					playerX, playerY, playerX + playerW,
					playerY + playerH)) {
				hitSide = GameCanvas.hitSide(otherX, otherY, otherW,
						otherH, playerX, playerY, playerW, playerH);
			}
			break;
		}
		return hitSide;
	}

	/**
	 * Applies one hit: fuel drops by the level's column-2 cost and the player goes to state 13. At
	 * zero or below the car stops and the run ends as game over.
	 */
	public final void consumeFuel() {		
		// On level 0 the cost is 12, so 100 fuel lasts eight hits (4 left) and the ninth reaches
		// -8.
		fuel -= levelSettings[levelIndex][2];		
		player.state = 13;
		if (fuel <= 0) {
			speed = 0;
			player.crashed = true;
			pendingAction = -2;		
			endRun(9);
		}				
	}

	/**
	 * Ends the run in state 9 (game over) or 10 (level complete): loads the menu images and
	 * updates the records. Images load only while still null, so repeated calls do not reload them.
	 * A failed load leaves the field null.
	 */
	final void endRun(int state) {
		try {
			if (gameOverImage == null) {
				gameOverImage = Image.createImage("/gameover.png");
			}
		} catch (Exception e) {
		}
		try {
			if (menuPressedImage == null) {
				menuPressedImage = Image.createImage("/btn_menu_click.png");
				menuButtonWidth = menuPressedImage.getWidth();
			}
		}catch (Exception e) {
		}
		try {
			if (menuImage == null) {
				menuImage = Image.createImage("/btn_menu_nor.png");
				menuButtonWidth = menuImage.getWidth();
			}
		}catch (Exception e) {
			menuButtonWidth = 40;
		}
		try {
			if (resetPressedImage == null) {
				resetPressedImage = Image.createImage("/btn_reset_click.png");
			}
		}catch (Exception e) {
		}
		try {
			if (resetImage == null) {
				resetImage = Image.createImage("/btn_reset_nor.png");
			}
		}catch (Exception e) {
		}
		try {
			if (selectionImage == null) {
				selectionImage = Image.createImage("/selection.png");
			}
		}catch (Exception e) {
		}
		try {
			if (pixelImage == null) {
				pixelImage = Image.createImage("/pixel.png");
			}
		}catch (Exception e) {
		}			
		// The end menu opens with the middle choice, which restarts the level, selected.
		menuSelection = 1;			
		// The best distance is saved only when beaten. The bonus is then added to totalBonus and
		// saved on every run end.
		if (canvas.records.bestDistance < runDistance) {
			canvas.records.bestDistance = runDistance;
			canvas.records.save(true);
		}
		canvas.records.totalBonus += bonusScore;
		canvas.records.save(true);			
		gameState = state;					 
	}	
	
	/**
	 * Spawns obstacles in a weaving lane pattern, moves them, and resolves player hits,
	 * obstacle-on-obstacle hits and the roadside strips. The gx argument is passed through to
	 * checkCollision.
	 */
	public final void updateObstacles(Graphics gx) {
		Sprite obstacle;
		int spawnReady = 0;
		if (obstacles.size() == 0) {
			spawnReady = 1;
		}
		else {
			obstacle = (Sprite)obstacles.lastElement();
			// A new obstacle is allowed only once the newest one, at the end of the list, has
			// moved more than spawnDistance (450) pixels down the screen.
			if (obstacle.y - scrollY > spawnDistance)
				spawnReady = 1;
		}
		// Nothing spawns below an absolute speed of 12.
		if (spawnReady != 0 && Math.abs(speed) >= 12) {
			int laneX;
			// spawnY is a quarter screen above the top, so new cars enter from out of view.
			int spawnY = scrollY - canvas.screenHeight / 4;
			spawnCount++;
			// The lane walks one step per spawn and bounces at the ends. Going up, 4 becomes 5 and
			// is reset to 3. Going down, 1 becomes 0 and is reset to 2.
			switch (laneDirection) {
			case 0:
				laneIndex++;
				if (laneIndex > 4) laneIndex = 3;
				break;
			case 1:
				laneIndex--;
				if (laneIndex <= 0) laneIndex = 2;
				break;						
			}
			// The walking direction is re-rolled on every fourth spawn.
			if (spawnCount % 4 == 0) {
				laneDirection = canvas.random.range(0, 1);
			}			
			switch (laneIndex) {
			case 1:
				laneX = laneX1;
				break;
			case 2:
				laneX = laneX2;
				break;
			case 3:
				laneX = laneX3;
				break;
			case 4:
				laneX = laneX4;
				break;
			default:
				laneX = 0;
			}
			if (laneIndex != -1) {
				obstacle = new Sprite(canvas);
				// Every fuelInterval-th spawn (every fifth at the start value) is a type 5 that
				// refuels. The rest take their type from canvas.random.range(6, 10).
				if (spawnCount % fuelInterval == 0) {					
					obstacle.init(5, laneX, spawnY);
				}
				else { // create different obstacles						
					int r = canvas.random.range(6, 10);
					obstacle.init(r, laneX, spawnY);
				}					
				// Type 5 is flagged collectible, so touching it refuels instead of costing fuel.
				if (obstacle.type == 5) {
					obstacle.collectible = true;
				}
				obstacles.addElement(obstacle);
			}
		}
		int i = obstacles.size();
		while (i > 0) {
			--i;
			obstacle = (Sprite)obstacles.elementAt(i);
			int collisionSide = -1;
			if (obstacle != null) {					
				obstacle.update();				
				int obsX = 3 + (int)obstacle.x;
				int obsY = 10 + (int)obstacle.y - scrollY;
				int obsW = obstacle.width - 7;
				int obsH = obstacle.height - 2;				
				// Hits count only while neither car has crashed and the player is in state 13. A
				// player just hit, and moved to another state, cannot be hit again until it
				// returns to 13.
				if (!obstacle.crashed && !player.crashed && player.state == 13) {
					collisionSide = checkCollision(gx, obsX, obsY, obsW, obsH);
				}				
				if (collisionSide != -1) { // car collided
					// A refuel adds 10, capped at 999 to fit the three HUD slots.
					if (obstacle.collectible) {
						fuel += 10;						
						if (fuel > 999) fuel = 999;						
					}
					else {
						pendingAction = -11111;
						// Cuts the target by a third toward zero, so -21 becomes -14, and the held
						// action is cleared.
						targetSpeed -= targetSpeed / 3; // slowdown slowly			
						consumeFuel();
					}
					obstacle.crashed = true;
					// Sides 1 to 4 are top, right, bottom and left. The struck car is given a
					// velocity away from the player, scaled by the current speed.
					switch (collisionSide) { 
					case 1:
						System.out.println("TOP_SIDE");
						// top collision - car behind hits																									
						obstacle.velocityY = Math.abs(speed) + 4;																													
						obstacle.velocityX = 0;
						break;
					case 2:
						System.out.println("RIGHT_SIDE");
						// right side collision - car at left hits																									
						obstacle.velocityY = Math.abs(speed) + 4;																			
						// At speed -20, velocityY is 24 and velocityX is -8, so the car drifts
						// left.
						obstacle.velocityX = -obstacle.velocityY / 3;
						if (obstacle.velocityX == 0) {
							obstacle.velocityX = -obstacle.velocityY;
						}
						break;
					case 3:
						System.out.println("BOTTOM_SIDE");
						// bottom collision - car in front hits
						obstacle.velocityY = 0;
						break;
					case 4:
						System.out.println("LEFT_SIDE");
						// left side collision - car at right hits																									
						obstacle.velocityY = Math.abs(speed) + 4;
						obstacle.velocityX = obstacle.velocityY / 3;
						if (obstacle.velocityX == 0) {
							obstacle.velocityX = obstacle.velocityY;
						}
						break;
					}				
				}
				// A car that reaches a roadside strip is pinned at its edge, marked crashed and
				// hitEdge, and loses its momentum.
				if (obstacle.x < edgeMargin) {
					// moved to very left					
					obstacle.crashed = true;
					obstacle.hitEdge = true;
					obstacle.momentum = 0;
					obstacle.x = edgeMargin;
				}
				else {
					if (obstacle.x + obstacle.width > canvas.screenWidth - edgeMargin) {
						// moved to very right						
						obstacle.crashed = true;
						obstacle.hitEdge = true;
						obstacle.momentum = 0;
						obstacle.x = ((canvas.screenWidth - edgeMargin) - obstacle.width);
					}
				}
				// Iterating from the end lets removal happen without skipping elements. The upper
				// limit is twice topBound.
				if (obstacle.y - scrollY < 2 * topBound ||
						obstacle.y - scrollY > bottomBound ||
						obstacle.expired) {
					obstacles.removeElement(obstacle);
				}								
			}			
		}
		// Pairwise pass over the obstacles. A car found expired is removed, which breaks the
		// current loop. Each obstacle1 stops at its first overlapping partner.
		int count = obstacles.size();
		for (int i1 = count - 1; i1 >= 0; --i1) {	
			Sprite obstacle1 = null;
			try {
				obstacle1 = (Sprite)obstacles.elementAt(i1);
				if (obstacle1.expired) {
					obstacles.removeElement(obstacle1);
					break;
				}
			}catch (Exception e) {
				break;
			}	
			for (int i3 = count - 1; i3 >= 0; --i3) {
				Sprite obstacle2 = null;
				try {
					obstacle2 = (Sprite)obstacles.elementAt(i3);
					if (obstacle2.expired) {
						obstacles.removeElement(obstacle2);
						break;
					}
				}catch (Exception e) {
					break;
				}				
				if (obstacle1 == null || obstacle2 == null) continue;
				// Pairs at the same whole-pixel position are skipped, which also skips each car
				// paired with itself.
				if (((int)obstacle1.x != (int)obstacle2.x) 
						|| ((int)obstacle1.y != (int)obstacle2.y)) {																	
					if (!obstacle1.expired && !obstacle2.expired) {					
						int i1X = 2 + (int)obstacle1.x;
						int i1Y = 2 + (int)obstacle1.y;
						int i1W = obstacle1.width - 6;
						int i1H = obstacle1.height - 4;						
						int i2X = 2 + (int)obstacle2.x;
						int i2Y = 2 + (int)obstacle2.y;
						int i2W = obstacle2.width - 6;
						int i2H = obstacle2.height - 4;
						if (GameCanvas.intersects
							(i1X, i1Y, i1X + i1W, i1Y + i1H,
							i2X, i2Y, i2X + i2W, i2Y + i2H)) {
							// collision occurred							
							if (!obstacle1.crashed && !obstacle2.crashed) {
								// When two moving cars touch, the one higher on screen (smaller y)
								// is the one marked crashed, and it loses any collectible status.
								if (obstacle1.y > obstacle2.y) {
									obstacle2.crashed = true;									
									obstacle2.collectible = false;
								}
								else {
									obstacle1.crashed = true;
									obstacle1.collectible = false;
								}
								// The two cars trade vertical velocities, so the faster one hands
								// its speed to the other.
								int t = obstacle1.velocityY;
								obstacle1.velocityY = obstacle2.velocityY;
								obstacle2.velocityY = t;							
							}
							else if (obstacle1.crashed && obstacle1.momentum != 0 && !obstacle1.collectible) {
								obstacle2.crashed = true;
								obstacle2.collectible = false;
								obstacle2.velocityY = obstacle1.velocityY;
								obstacle2.velocityX = obstacle1.velocityX;								
							}
							else if (obstacle2.crashed && obstacle2.momentum != 0 && !obstacle2.collectible) {
								obstacle1.crashed = true;
								obstacle1.collectible = false;
								obstacle1.velocityY = obstacle2.velocityY;
								obstacle1.velocityX = obstacle2.velocityX;								
							}
							break;
						}				
					}				
				}				
			}
		}
		
		// Each roadside strip is tested as a full-height box. A touch costs fuel, moves the player
		// 8 pixels back onto the road and halves the target speed.
		if (checkCollision(gx, 0, 0, edgeMargin, canvas.screenHeight) != -1) {
			// hit the left edge
			consumeFuel();			
			player.x += 8;
			pendingAction = -11111;
			// A target of -20 becomes -10.
			targetSpeed -= targetSpeed / 2;			
		}
		if (checkCollision(gx, canvas.screenWidth - edgeMargin, 0, edgeMargin,
				canvas.screenHeight) != -1) {
			// hit the right edge
			consumeFuel();			
			player.x -= 8;
			pendingAction = -11111;
			targetSpeed -= targetSpeed / 2;			
		}
	}

	/**
	 * Places bonus groups and type 11 pickups at fixed distance marks, moves them, and applies
	 * their effect when the player touches one.
	 */
	public final void updatePickups(Graphics gx) {
		Sprite pickup;
		int spawnLane = -1;
		int pickupType = -1;
		// spawnY is above the screen top by half a screen less a random fifth to third of the
		// screen height, and scrollY is not added.
		int spawnY = topBound + canvas.random.range
				(canvas.screenHeight / 5, canvas.screenHeight / 3);
		int laneX = 0;		 

		currentDistance = Math.abs(scrollY);
		// A spawn event fires each time another markInterval of distance passes, and markCount
		// counts these events.
		if (currentDistance - lastMarkDistance > markInterval) {
			lastMarkDistance = currentDistance;
			spawnLane = canvas.random.range(1, 4);
			markCount++;
		}
		switch (spawnLane) {
		case 1:
			laneX = laneX1;
			break;
		case 2:
			laneX = laneX2;
			break;
		case 3:
			laneX = laneX3;
			break;
		case 4:
			laneX = laneX4;
			break;		
		}
		if (spawnLane != -1) {
			// Every third mark gives one type 11 pickup, and the others give a column of type 13
			// bonus pickups.
			pickupType = markCount % 3 == 0 ? 11 : 13;			
		}
		switch (pickupType) {
		case 11:			
			pickup = new Sprite(canvas);
			pickup.init(pickupType, laneX, spawnY);
			pickups.addElement(pickup);
			break;
		case 13:
			int howMany = canvas.random.range(4, 6);
			for (int c = 0; c < howMany; c++)
			{
				pickup = new Sprite(canvas);
				// The column is spaced 35 pixels apart going upward, so five pickups span spawnY
				// down to spawnY-140.
				pickup.init(pickupType, laneX, spawnY - c * 35);
				pickups.addElement(pickup);
			}
			break;
		}

		int k = pickups.size();
		while (k > 0) {
			--k;
			pickup = (Sprite)pickups.elementAt(k);
			int hitSide = -1;
			if (pickup != null) {
				pickup.update();
				// Unlike obstacles, pickup y is used without subtracting scrollY.
				int pX = 2 + (int)pickup.x;
				int pY = 2 + (int)pickup.y;
				int pW = pickup.width - 4;
				int pH = pickup.height - 6;
				if (!pickup.crashed && !player.crashed) {
					hitSide = checkCollision(gx, pX, pY, pW, pH);
				}
				if (hitSide != -1) { // pickup collected by hero					
					switch (pickup.type) {
					case 11:					
						// Only from state 13: sets slideTimer to 50 and adds 15 units of forward
						// speed, capped at maxSpeed. With speed -10 and maxSpeed 20, -25 is
						// clamped to -20.
						if (player.state == 13) {							
							player.slideTimer = 50;
							speed = (speed - 15);
							targetSpeed = speed;
							if (Math.abs(speed) > maxSpeed) {
								speed = -maxSpeed;
								targetSpeed = speed;
							}
						}
						break;					
					case 13:
						// bonus points
						bonusScore += 50;
						break;
					}
					// Marking the pickup crashed keeps it from being collected again on later
					// frames.
					pickup.crashed = true;				
				}
				// Pickups are removed only when below bottomBound or expired. Nothing here removes
				// one that has left the top of the screen.
				if (pickup.y > bottomBound || pickup.expired) {
					pickups.removeElement(pickup);
				}												
			}		
		}
	}

	/**
	 * Applies one step for the held action code. -1 accelerates, -2 brakes, -3 and -4 ease off
	 * while steering, and any other code steps speed one unit toward targetSpeed.
	 */
	public final void adjustSpeed(int pending) {
		switch (pending) {
		case -1:
			if (Math.abs(speed) < maxSpeed) {
				--speed;
				targetSpeed = speed;
			}
			break;
		case -2:
			// Braking adds 2 while speed is negative, so -1 can become +1. The default branch then
			// sets any non-negative speed to 0.
			if (speed < 0) {
				speed += 2;
				targetSpeed = speed;
			}
			break;
		case -3:
			if (speed < -1) {
				// While steering, speed eases toward zero until it passes five sixths of the
				// target. With a target of -18 the limit is -15, so speed rises to -14 and then
				// stays there.
				if (speed <= targetSpeed - targetSpeed / 6) {
					++speed;
				}
			}
			break;
		case -4:
			if (speed < -1) {
				if (speed <= targetSpeed - targetSpeed / 6) {
					++speed;
				}
			}
			break;
		// Here both a zero and a positive speed are forced to 0. A negative speed moves one unit
		// per call toward targetSpeed.
		default:
			if (speed < 0) {
				if (speed > targetSpeed) {
					speed--;
				}
				else if (speed < targetSpeed) {
					speed++;
				}
			}
			else {
				speed = 0;
			}
			break;
		}
	}
}

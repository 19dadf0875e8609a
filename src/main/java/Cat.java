/*
 * Drives the player-controlled fighter as a numbered state machine. handleInput reads keys and
 * either calls setState at once or queues nextState. update runs the timers and the hit
 * bookkeeping, then runStateAction applies the movement for the current state. paint draws,
 * advances the animation and, when a clip finishes with autoTransition set, moves to nextState or
 * back to idle. The three-hit combo is chained through comboStep and comboWindow, and the dander
 * gauge fills on landed hits and pays for the special moves.
 */
import javax.microedition.lcdui.Graphics;

public final class Cat extends Actor2 {

	/**
	 * Set to 5 by a horizontal tap that matches the current facing and counted down in update;
	 * while it is above zero, holding that direction from idle dashes instead of walking.
	 */
	public int   dashTimer;
	public int   pressCount;
	/**
	 * Running hit total added to as hits register; cleared once comboTimer counts down to zero.
	 */
	public int   comboHits;
	public int   comboTimer;
	public int   bestCombo;

	private boolean lockedTarget;
	private int  lockTimer;

	public boolean attackChained;
	/**
	 * Which combo hit the next attack press plays, 0 to 3; steps 1 to 3 need an open comboWindow.
	 */
	public int   comboStep;
	/**
	 * Ticks left to press attack for the next combo hit; when it runs out, update resets comboStep
	 * and attackChained.
	 */
	public int   comboWindow;
	/**
	 * Set in update when an outgoing hit registers; cleared by setState and consumed by the combo
	 * update methods.
	 */
	public boolean hitLanded;
	public boolean walkingIn;
	public boolean landed;
	/**
	 * 0 while steering toward the screen centre in approach, 1 once there.
	 */
	public int   approachPhase;

	public boolean extraFlag   = false;
	public boolean specialActive  = false;
	public boolean posed   = false;

	public int   experience;
	public int   experienceToLevel;
	public int   levelCount;
	public int   level;
	public boolean levelUpReady;

	/**
	 * Gauge capped at maxDander by setDander but not floored there; specials need more than 100.
	 */
	public int   dander;
	public int   maxDander;
	public int   attack;
	public int   defense;
	public int   luck;
	public int   accuracy;
	public int   critChance;
	public int   rank;
	public int   maxRank;
	public int   points;
	public int   maxPoints;
	public int   talkState;
	public int   timer;
	public int   skinId;
	public int   shieldId;
	public int   weaponId;

	/**
	 * Freeze ticks after landing a hit; tickDelay counts them down and holds the animation frame.
	 */
	public int   hitPauseFrames;
	public int   shakeCount;
	public int   recoverTimer;
	/**
	 * Added to velY each tick in falls, dives and slides, and passed to calcLaunchSpeed so the
	 * launch matches the fall rate.
	 */
	public int   gravity;
	public int   invincibleTimer;
	public int   invincibleFrames;
	/**
	 * When true, paint leaves a finished clip for nextState or idle; states that must be ended by
	 * code, such as stagger and jumps, clear it.
	 */
	public boolean autoTransition;
	public boolean hitPending;


	/**
	 * Every transition goes through here. It restarts the clip at frame 0, loads the animation
	 * mapped for the new state, clears hit pause, shake and hitLanded, then does per-state entry
	 * work. Callers that want gravity, velocity or autoTransition for the new state must set them
	 * after this call, because entering state 0 zeroes velocity and gravity.
	 */
	public final void setState(int newState) {

		frame = 0;
		state = newState;

		setFrames(actorData[typeIndex], animationMap[typeIndex][state]);

		hitPauseFrames = 0;
		shakeCount = 0;
		hitLanded = false;

		switch (state) {
			case 0:
				// low health uses the hurt idle animation
				if (hp < maxHp >> 2) {
					// With maxHp 100 the threshold is 25, so hp 24 swaps to clip 27 while hp 25
					// keeps the normal idle.
					setFrames(actorData[typeIndex], animationMap[typeIndex][27]);
				}

				recoverTimer = 0;
				autoTransition = true;

				setVelocity(0, 0, 0);
				gravity = 0;
				break;

			case 2:
				// Entering the dead state hides the actor and costs a life; updateDead then
				// handles revive.
				visible = false;
				GameScreen.loseLife();
				break;

			// States 3 and 4 fall through into the reset for 21, so stagger and both fall states
			// cancel any dash, combo and queued state.
			case 3:
			case 4:

			case 21:
				dashTimer     = 0;
				pressCount    = 0;
				comboStep     = 0;
				comboWindow   = 0;
				attackChained = false;
				nextState = 0;
				break;

			case 17:
				break;

			case 18:
				// Sets the gauge to 50 outright; the caller's guard has already required more than
				// 100.
				resetDander();
				break;

			case 19:
				// Entering the special state pays its cost through consumeDander.
				consumeDander();
				break;

			case 20:
				break;

			case 26:
				comboStep = 0;
				nextState = 0;
				break;
			case 28:
				// Snaps back to ground height for the level-up state.
				setPosition(xPos, 0, zPos);
				break;
		}
	}


	/**
	 * Places the actor and derives its size from the type tables. The set calls pass the current
	 * field values, so existing stats carry into a new stage. costumeType picks accuracy and crit:
	 * 0 gives 50/10, 1 gives 60/20, 2 gives 70/30, and any other value keeps the old ones.
	 * setState comes last because it reads typeIndex and the fields set above.
	 */
	public final void setup(int type, int charIndex, int initialState,
	                        int spawnX, int spawnY, int spawnZ, int facing) throws Exception {

		this.type = type;
		this.typeIndex   = charIndex;
		frame       = 0;

		setFacing(facing, true);

		xPos  = spawnX;
		yPos  = spawnY;
		this.zPos  = spawnZ;

		width = actorSizes[this.typeIndex][0];
		height  = actorSizes[this.typeIndex][1];

		setHp(hp);
		setDander(dander);
		setAttack(attack);
		setDefense(defense);
		setLuck(luck);

		experienceToLevel = 200;

		if (costumeType == 0) {
			accuracy = 50;
			critChance  = 10;
		} else if (costumeType == 1) {
			accuracy = 60;
			critChance  = 20;
		} else if (costumeType == 2) {
			accuracy = 70;
			critChance  = 30;
		}

		visible  = true;
		// Ten blink ticks used by updateLanding before a zero-hp actor enters the dead state.
		blinkTimer   = 10;
		invincibleFrames     = 5;

		recoverTimer      = 0;
		autoTransition    = true;
		walkingIn   = false;
		landed = false;
		approachPhase  = 0;

		nextState = 0;

		setState(initialState);
	}


	/**
	 * Restores new-game values. maxHp and maxDander are set before setHp and setDander because
	 * setDander clamps against maxDander.
	 */
	public final void resetStats() {
		maxHp = 100;
		setHp(maxHp);

		maxDander = 200;
		experienceToLevel = 200;
		maxRank = 100;
		maxPoints = 99999;

		setDander(0);   // reset dander
		setAttack(10);
		System.out.println("getattack = " + attack);

		accuracy = 100;
		setDefense(0);
		setLuck(0);

		experience = 0;
		bestCombo    = 0;
		level = 0;
		levelCount = 0;
	}

	/**
	 * Applies one tick of velocity: y is always added, x only if GameScreen.canMove allows it from
	 * xPos, and z only if the target depth is ground.
	 */
	public final void move() {
		yPos += velY;

		if (GameScreen.canMove(xPos, velX)) {
			xPos += velX;
		}

		if (GameScreen.isOnGround(zPos + velZ)) {
			zPos += velZ;
		}
	}


	/**
	 * Reads the blow from hitData slots 0 and 4 to 7, faces the attacker, spawns the hit effect,
	 * applies damage, then picks a reaction. recoveryType 0 staggers in state 3 for 5 ticks, or
	 * launches into a fall at hp 0 or while airborne; 1 always launches high with gravity 6 and
	 * height 60; other values only deal damage. bossFlag 0 uses fall state 4, otherwise 21.
	 */
	public final void takeHit() {
		int attackerX    = hitData[0];
		int damage       = hitData[4];
		int recoveryType = hitData[5];
		int effectType   = hitData[6];
		int bossFlag     = hitData[7];

		// Equal x keeps the current facing.
		if (xPos < attackerX) {
			setFacing(0, false);
		} else if (xPos > attackerX) {
			setFacing(1, false);
		}

		effect.spawn(effectType, xPos, yPos, zPos, facing, -30);

		shakeCount = 2;

		applyDamage(damage);

		int stunState = (bossFlag == 0) ? 4 : 21;

		switch (recoveryType) {
			case 0:
				if (hp <= 0) {
					setState(stunState);
					gravity = 1;
					// gravity is assigned after setState so calcLaunchSpeed uses the same value
					// updateFall adds each tick.
					setVelocity(2, calcLaunchSpeed(gravity, 5), 0);
					autoTransition = false;
				} else {
					setState(3);
					recoverTimer = 5;
					autoTransition = false;
				}

				// Runs after the branch above, so a mid-air hit replaces the stagger just set with
				// a wider launch at speed 10.
				if (yPos < 0) {
					setState(stunState);
					gravity = 2;
					setVelocity(10, calcLaunchSpeed(gravity, 5), 0);
					autoTransition = false;
				}

				GameScreen.fadeActive = true;
				break;

			case 1:
				setState(stunState);
				gravity = 6;
				setVelocity(6, calcLaunchSpeed(gravity, 60), 0);
				autoTransition = false;
				GameScreen.fadeActive = true;
				break;

			default:
				break;
		}

		spareEffect.spawn(3, xPos, yPos, zPos, facing, -30);
	}


	public final void startWalkIn() {
		walkingIn = true;
	}


	/**
	 * Called each tick while walkingIn. It only sets facing, velocity (4 on x and -4 on z) and
	 * nextState; the actual movement happens elsewhere. It ends the walk-in once x passes
	 * cameraMinX + 30.
	 */
	public final void walkIn() {
		setFacing(1, true);
		setVelocity(4, 0, -4);
		nextState = 1;

		if (xPos > GameScreen.cameraMinX + 30) {
			walkingIn = false;
		}
	}


	public final void checkLanding() {
		if (yPos >= 0) {
			landed = true;
		}
	}


	/**
	 * Scripted walk before posing. Phase 0 steers toward the horizontal screen centre and depth
	 * targetZ at 2 per axis until both are within 10, then phase 1 faces right and queues pose
	 * state 31. Each call overwrites facing, velocity and nextState.
	 */
	public final void approach() {
		int targetState  = 1;
		int targetFacing = 1;
		int speedX       = 0;
		int speedZ       = 0;

		int screenCenterX  = GameScreen.screenWidth >> 1;
		// For example, minimap width 40 and height 20 give targetZ 50.
		int targetZ        = GameScreen.tileMap.getMinimapWidth()
				+ (GameScreen.tileMap.getMinimapHeight() >> 1);

		if (approachPhase == 0) {
			if (Math.abs(zPos - targetZ) <= 10
					&& Math.abs(xPos - GameScreen.cameraX - screenCenterX) <= 10) {
				approachPhase++;
			} else {
				targetFacing = (xPos - GameScreen.cameraX - screenCenterX > 0) ? 0 : 1;
				speedX       = 2;
				targetState  = 1;
				speedZ       = (zPos - targetZ > 0) ? -2 : 2;
			}
		} else if (approachPhase == 1) {
			targetFacing = 1;
			targetState  = 31;
		}

		setFacing(targetFacing, true);
		setVelocity(speedX, 0, speedZ);
		nextState = targetState;
	}


	/**
	 * Dispatches key handling by state. During a combo hit, an attack press inside comboWindow
	 * only queues the next hit in nextState, so it plays when the current clip ends. costumeType
	 * picks one of three parallel chains: 0 uses 14 to 17, 1 uses 22 to 25, and any other value
	 * uses 6 to 9.
	 */
	public final void handleInput() {

		switch (state) {

			case 0:
				handleIdleInput();
				break;

			case 1:
				handleWalkInput();
				break;

			case 3:
				break;

			case 4:
				break;

			case 6:

			case 14:

			case 22:
				if (GameScreen.isKeyPressed(16) && comboWindow > 0) {
					comboWindow = 0;
					// Only the step from the first hit to the second lunges forward at speed 6.
					setVelocity(6, 0, 0);

					if (costumeType == 0) {
						nextState = 15;
					} else if (costumeType == 1) {
						nextState = 23;
					} else {
						nextState = 7;
					}
				}
				break;

			case 7:

			case 15:

			case 23:
				if (GameScreen.isKeyPressed(16) && comboWindow > 0) {
					comboWindow = 0;
					if (costumeType == 0) {
						nextState = 16;
					} else if (costumeType == 1) {
						nextState = 24;
					} else {
						nextState = 8;
					}
				}
				break;

			case 8:

			case 16:

			case 24:
				if (GameScreen.isKeyPressed(16) && comboWindow > 0) {
					comboWindow = 0;
					if (costumeType == 0) {
						nextState = 17;
					} else if (costumeType == 1) {
						nextState = 25;
					} else {
						nextState = 9;
					}
				}
				break;

			case 10:
				handleDashInput();
				break;

			case 12:
				if (GameScreen.isKeyPressed(16)) {
					// Attack during a jump switches to 13 at once instead of queuing.
					setState(13);
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Two separate chains run here. The first picks walk or dash from held keys: bits 1 and 2 move
	 * in depth, and bits 4 and 8 move left and right with facing 0 and 1. The second reacts to
	 * fresh presses, so in one tick a walk can be started and then replaced by an attack.
	 */
	private void handleIdleInput() {

		if (GameScreen.isKeyHeld(1)) {
			setVelocity(0, 0, -5);
			setState(1);

		} else if (GameScreen.isKeyHeld(2)) {
			setVelocity(0, 0, 5);
			setState(1);

		} else if (GameScreen.isKeyHeld(4)) {
			// a second tap inside the window starts a dash
			if (dashTimer > 0) {
				setVelocity(-10, 0, 0);
				setState(10);
			} else {
				setVelocity(-6, 0, 0);
				setState(1);
			}
			setFacing(0, true);

		} else if (GameScreen.isKeyHeld(8)) {
			if (dashTimer > 0) {
				setVelocity(10, 0, 0);
				setState(10);
			} else {
				setVelocity(6, 0, 0);
				setState(1);
			}
			setFacing(1, true);
		}

		if (GameScreen.isKeyHeld(16)) {
			// Counts ticks with attack held; it is only reset when entering states 3, 4 or 21.
			pressCount++;
		}

		if (GameScreen.isKeyPressed(16)) {

			// Steps 1 to 3 do nothing once comboWindow has closed; by then update has reset
			// comboStep to 0, so the next press restarts at step 0.
			switch (comboStep) {

				case 0:
					if (costumeType == 0) {
						setState(14);
					} else if (costumeType == 1) {
						setState(22);
					} else {
						setState(6);
					}
					break;

				case 1:
					if (comboWindow > 0) {
						comboWindow = 0;
						if (costumeType == 0) {
							setState(15);
						} else if (costumeType == 1) {
							setState(23);
						} else {
							setState(7);
						}
					}
					break;

				case 2:
					if (comboWindow > 0) {
						comboWindow = 0;
						if (costumeType == 0) {
							setState(16);
						} else if (costumeType == 1) {
							setState(24);
						} else {
							setState(8);
						}
					}
					break;

				case 3:
					if (comboWindow > 0) {
						comboWindow = 0;
						if (costumeType == 0) {
							setState(17);
						} else if (costumeType == 1) {
							setState(25);
						} else {
							setState(9);
						}
					}
					break;
			}

		} else if (GameScreen.isKeyPressed(256)) {

			// Needs at least 101, so exactly 100 is refused.
			if (dander - 100 > 0) {
				comboStep     = 0;
				comboWindow   = 0;
				attackChained = false;
				nextState = 0;
				setState(19);
				// Set so the special returns to idle when its clip finishes.
				autoTransition = true;
			}

		} else if (GameScreen.isKeyPressed(512)) {

			if (dander - 100 > 0) {
				comboStep     = 0;
				comboWindow   = 0;
				attackChained = false;
				nextState = 0;
				setState(18);
			}

		} else if (GameScreen.isKeyPressed(64)) {

			// Jumps back-left with gravity 3 to a height of 50; autoTransition is off so only
			// landing in updateDive ends it.
			setState(12);
			setFacing(0, true);
			autoTransition = false;
			gravity = 3;
			setVelocity(-5, calcLaunchSpeed(gravity, 50), 0);

		} else if (GameScreen.isKeyPressed(128)) {

			setState(12);
			setFacing(1, true);
			autoTransition = false;
			gravity = 3;
			setVelocity(5, calcLaunchSpeed(gravity, 50), 0);

		} else if (GameScreen.isKeyPressed(4)) {

			// A tap of key 4 while facing 0 arms the 5-tick dash window, and a tap against the
			// facing clears it; key 8 mirrors this for facing 1.
			if (facing == 1) {
				dashTimer = 0;
			} else {
				dashTimer = 5;
			}

		} else if (GameScreen.isKeyPressed(8)) {
			if (facing == 0) {
				dashTimer = 0;
			} else {
				dashTimer = 5;
			}
		} else if (GameScreen.isKeyPressed(1024)) {
		} else if (GameScreen.isKeyPressed(32)) {
		}
	}


	/**
	 * Releasing all direction keys returns to idle. Attack chooses 6 or 14 by lockedTarget,
	 * whatever the costume.
	 */
	private void handleWalkInput() {

		if (GameScreen.isKeyHeld(1)) {
			setVelocity(0, 0, -5);

		} else if (GameScreen.isKeyHeld(2)) {
			setVelocity(0, 0, 5);

		} else if (GameScreen.isKeyHeld(4)) {
			setVelocity(-6, 0, 0);
			setFacing(0, true);

		} else if (GameScreen.isKeyHeld(8)) {
			setVelocity(6, 0, 0);
			setFacing(1, true);

		} else {
			setState(0);
		}

		if (GameScreen.isKeyPressed(16)) {
			if (!lockedTarget) {
				setState(6);
			} else {
				setState(14);
			}
		}
	}


	/**
	 * Runs each dash tick. Up or down cancels into walking, attack turns into the costume's dash
	 * attack at speed 8, the jump keys leap further than from idle (speed 10, height 60), and key
	 * 512 enters state 18 with slide 26 queued. Any other fresh key drops to idle; with no keys
	 * the x speed is kept and nextState 10 loops the dash.
	 */
	private void handleDashInput() {

		if (GameScreen.isKeyHeld(1)) {
			setVelocity(0, 0, -5);
			setState(1);
			nextState = 0;
			return;
		}

		if (GameScreen.isKeyHeld(2)) {
			setVelocity(0, 0, 5);
			setState(1);
			nextState = 0;
			return;
		}

		if (GameScreen.isKeyPressed(16)) {
			setVelocity(8, 0, 0);

			if (costumeType == 0) {
				setState(29);
			} else if (costumeType == 1) {
				setState(30);
			} else {
				setState(11);
			}
			nextState = 0;
			return;
		}

		if (GameScreen.isKeyPressed(64)) {
			setState(12);
			nextState = 0;
			setFacing(0, true);
			autoTransition = false;
			gravity = 4;
			setVelocity(-10, calcLaunchSpeed(gravity, 60), 0);

		} else if (GameScreen.isKeyPressed(128)) {
			setState(12);
			nextState = 0;
			setFacing(1, true);
			autoTransition = false;
			gravity = 4;
			setVelocity(10, calcLaunchSpeed(gravity, 60), 0);

		} else if (GameScreen.isKeyPressed(512)) {
			if (dander - 100 > 0) {
				comboStep     = 0;
				comboWindow   = 0;
				attackChained = false;
				nextState = 26;
				setState(18);
				return;
			}

		} else {
			if (GameScreen.anyKeyPressed()) {
				nextState = 0;
				setState(0);
				return;
			}

			setVelocity(velX, 0, 0);
			nextState = 10;
		}
	}


	/** Consumes one frame of hit pause; returns true while the pause lasts. */
	public final boolean tickDelay() {
		if (hitPauseFrames <= 0) {
			hitPauseFrames = 0;
			return false;
		}
		hitPauseFrames--;
		// Undoes paint's advanceFrame so the pose holds still during the pause.
		frame--;
		return true;
	}

	/**
	 * Per-tick logic, skipped entirely during hit pause, though effects still follow the actor. An
	 * incoming hit is handled before outgoing hit credit, and the timers count down before
	 * runStateAction so the states see the current comboWindow.
	 */
	public final void update() {

		if (!tickDelay()) {

			if (wasHit) {
				visible  = true;
				takeHit();
				wasHit = false;
			}
			if (hitPending) {
				if (state == 18) {
					GameScreen.startFlash(1);
				}

				// Hits are added when a chain is new or its 10-tick timer is still running: two
				// hits, then three more within 10 ticks, make 5.
				if (comboHits == 0) {
					comboHits += CollisionChecker.hitCount;
					comboTimer  = 10;
				} else if (comboTimer > 0) {
					comboHits += CollisionChecker.hitCount;
					comboTimer  = 10;
				}

				updateBestCombo();

				// Each registered hit adds 5 dander, clamped to the maximum.
				dander += 5;
				if (dander >= maxDander) {
					dander = maxDander;
				}

				hitLanded = true;
				hitPending = false;
				// Two-tick freeze after landing a hit.
				hitPauseFrames  = 2;
			}
			if (comboWindow > 0) {
				comboWindow--;

				if (comboWindow <= 0) {
					comboWindow   = 0;
					comboStep     = 0;
					attackChained = false;
				}
			}
			if (dashTimer > 0) {
				dashTimer--;

				if (dashTimer <= 0) {
					dashTimer = 0;
				}
			}
			if (comboTimer > 0) {
				comboTimer--;

				if (comboTimer <= 0) {
					comboHits = 0;
					comboTimer  = 0;
				}
			}
			if (invincibleTimer > 0) {
				invincibleTimer--;

				if (invincibleTimer <= 0) {
					invincibleTimer = 0;
				}
			}
			tickLock();
			runStateAction();
		}
		effect.setPosition(xPos, yPos, zPos);
		spareEffect.update();
	}


	/**
	 * Draws the body and effects, then advances the animation. Transitions at the end of a clip
	 * happen here, so paint must run every frame for finished states to be left. nextState is
	 * cleared after use.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		if (getHitBox() != null) {
			g.setColor(0xFFF000);
		}

		if (visible) {
			drawShadow(g, 0x14);
			drawParts(g);
		}

		effect.render(g);
		spareEffect.render(g);
		advanceFrame();

		if (isFinished() && autoTransition) {
			if (nextState != 0) {
				setState(nextState);
				nextState = 0;
			} else {
				setState(0);
			}
		}
	}


	/**
	 * After the per-state action it sets CollisionChecker.hitRange: 30 for dash attacks 11, 29 and
	 * 30 and for state 18, 100 for special 19, and 10 otherwise. specialActive is cleared in every
	 * state except 19.
	 */
	public final void runStateAction() {

		switch (state) {

			case 0:
				updateIdle();
				break;

			case 1:
				updateMove();
				break;

			case 2:
				updateDead();
				break;

			case 3:
				updateStagger();
				break;

			case 4:
				updateFall();
				break;

			case 5:
				updateLanding();
				break;

			case 6:
				updateChain();
				break;

			case 7:
				updateChainTwo();
				break;

			case 8:
				updateChainThree();
				break;

			case 9:
				resetChain();
				break;

			case 10:
				updateDash();
				break;

			case 11:

			case 29:

			case 30:
				updateDashAttack();
				break;

			case 12:
				updateDive();
				break;

			case 13:
				updateDiveLand();
				break;

			case 14:
				updateComboStart();
				break;

			case 15:
				updateComboTwo();
				break;

			case 16:
				updateComboThree();
				break;

			case 17:
				resetCombo();
				break;

			case 19:
				markSpecialActive();
				break;

			case 21:
				updateFall();
				break;

			case 22:
				updateComboStart();
				break;

			case 23:
				updateComboTwo();
				break;

			case 24:
				updateComboThree();
				break;

			case 25:
				resetCombo();
				break;

			case 26:
				updateSlide();
				break;

			case 31:
				updatePose();
				break;

			default:
				break;
		}

		if (state == 11
				|| state == 30
				|| state == 29
				|| state == 18) {

			CollisionChecker.hitRange = 30;

		} else {

			CollisionChecker.hitRange = 10;
		}

		if (state == 19) {

			CollisionChecker.hitRange = 100;

		} else {

			specialActive = false;
		}
	}

	private void updateIdle() {
		checkLevelUp();
	}

	private void updateMove() {
		move();
	}

	/**
	 * After frame 10 it either shows the restore prompt or revives in place and consumes the
	 * purchased flag; exceptions are only printed.
	 */
	private void updateDead() {
		if (frame > 10) {
			try {
				if (!Actor.current.dialogScreen.purchased) {
					Actor.current.dialogScreen.showRestorePrompt();
				} else {
					GameScreen.revivePlayer(xPos, 0, zPos);
					Actor.current.dialogScreen.purchased = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Lets the clip end once recoverTimer reaches zero. The shake alternates with the parity of
	 * shakeCount, so pairs of ticks cancel: facing 0 with shakeCount 2 moves +1, then -1.
	 */
	private void updateStagger() {
		recoverTimer--;
		if (recoverTimer <= 0) {
			recoverTimer = 0;
			autoTransition = true;
		}

		// shake back and forth while staggered
		int shift = 0;
		switch (facing) {
			case 0:
				if (shakeCount % 2 == 0) {
					shift = 1;
				} else {
					shift = -1;
				}
				break;
			case 1:
				if (shakeCount % 2 == 0) {
					shift = -1;
				} else {
					shift = 1;
				}
				break;
		}
		xPos += shift;
		shakeCount--;
	}

	/**
	 * Adds gravity only while airborne, then checks the recovery type stored in hitData. Types 0
	 * to 3 clamp x to the view bounds, while type 4 bounces off an edge with a small relaunch.
	 * Every type lands in state 5 once y reaches 0.
	 */
	private void updateFall() {
		move();

		if (yPos < 0) {
			velY += gravity;
		}

		setVelocity(velX, velY, velZ);

		switch (hitData[5]) {
			case 0:
				if (xPos > Actor2.viewRight) {
					xPos = Actor2.viewRight;
				} else if (xPos < Actor2.viewLeft) {
					xPos = Actor2.viewLeft;
				}
				if (yPos >= 0) {
					yPos = 0;
					setState(5);
				}
				break;

			case 1:
				if (xPos > Actor2.viewRight) {
					xPos = Actor2.viewRight;
				} else if (xPos < Actor2.viewLeft) {
					xPos = Actor2.viewLeft;
				}
				if (yPos >= 0) {
					yPos = 0;
					setState(5);
				}
				break;

			case 2:
				if (xPos > Actor2.viewRight) {
					xPos = Actor2.viewRight;
				} else if (xPos < Actor2.viewLeft) {
					xPos = Actor2.viewLeft;
				}
				if (yPos >= 0) {
					yPos = 0;
					setState(5);
				}
				break;

			case 3:
				if (xPos > Actor2.viewRight) {
					xPos = Actor2.viewRight;
				} else if (xPos < Actor2.viewLeft) {
					xPos = Actor2.viewLeft;
				}
				if (yPos >= 0) {
					yPos = 0;
					setState(5);
				}
				break;

			case 4:
				// bounce off the stage edges
				if (xPos > Actor2.viewRight) {
					gravity = 1;
					setFacing(0, false);
					setVelocity(-6, calcLaunchSpeed(gravity, 5), velZ);
					xPos = Actor2.viewRight;
				} else if (xPos < Actor2.viewLeft) {
					gravity = 1;
					setFacing(1, false);
					setVelocity(6, calcLaunchSpeed(gravity, 5), velZ);
					xPos = Actor2.viewLeft;
				}
				if (yPos >= 0) {
					yPos = 0;
					setState(5);
				}
				break;
		}
	}

	/**
	 * On the ground a zero-hp actor blinks: blinkTimer counts down from the value set in setup,
	 * the actor is hidden on even values, and it enters dead state 2 at zero. Otherwise the actor
	 * gets invincibleFrames and the clip may end. From the second-to-last frame on, bullets[0] is
	 * activated.
	 */
	private void updateLanding() {
		yPos++;
		if (yPos >= 0) {
			if (hp <= 0) {
				blinkTimer--;
				visible = true;
				if (blinkTimer % 2 == 0) {
					visible = false;
				}
				if (blinkTimer <= 0) {
					blinkTimer = 0;
					setState(2);
				}
			} else {
				invincibleTimer = invincibleFrames;
				autoTransition = true;
			}
			yPos = 0;
		}
		if (frame >= frames.length - 2) {
			GameScreen.bullets[0].activate();
		}
	}

	/**
	 * On contact, this first hit of the chain steps forward once and opens a 10-tick window for
	 * step 1; the next two methods step forward every tick and keep reopening the window while the
	 * chain holds.
	 */
	private void updateChain() {
		if (hitLanded) {
			if (GameScreen.canMove(xPos, velX)) {
				xPos += velX;
			}
			attackChained = true;
			comboStep = 1;
			comboWindow = 10;
			hitLanded = false;
		}
	}

	private void updateChainTwo() {
		if (GameScreen.canMove(xPos, velX)) {
			xPos += velX;
		}
		if (attackChained) {
			comboStep = 2;
			comboWindow = 10;
		}
	}

	private void updateChainThree() {
		if (GameScreen.canMove(xPos, velX)) {
			xPos += velX;
		}
		if (attackChained) {
			comboStep = 3;
			comboWindow = 10;
		}
	}

	/**
	 * Finisher clears the chain; from frame 6 on it shakes the screen.
	 */
	private void resetChain() {
		comboStep = 0;
		comboWindow = 0;
		attackChained = false;
		if (frame >= 6) {
			GameScreen.startShake(2, 6);
		}
	}

	private void updateDash() {
		move();
	}

	private void updateDashAttack() {
		move();
	}

	/**
	 * Gravity is folded into velY each tick; touching ground stops vertical motion and enters
	 * slide 26, which setState also uses to clear comboStep.
	 */
	private void updateDive() {
		move();
		setVelocity(velX, velY + gravity, velZ);
		if (yPos >= 0) {
			yPos = 0;
			velY = 0;
			setState(26);
			autoTransition = true;
		}
	}

	private void updateDiveLand() {
		move();
		setVelocity(velX, velY + gravity, velZ);
		if (yPos >= 0) {
			yPos = 0;
			velY = 0;
			setState(26);
			autoTransition = true;
		}
	}

	private void updateComboStart() {
		if (hitLanded) {
			attackChained = true;
			comboStep = 1;
			comboWindow = 10;
			hitLanded = false;
		}
	}

	private void updateComboTwo() {
		if (attackChained) {
			comboStep = 2;
			comboWindow = 10;
		}
	}

	private void updateComboThree() {
		if (attackChained) {
			comboStep = 3;
			comboWindow = 10;
		}
	}

	private void resetCombo() {
		comboStep = 0;
		comboWindow = 0;
		attackChained = false;
		if (frame >= 6) {
			GameScreen.startShake(2, 6);
		}
	}

	private void markSpecialActive() {
		specialActive = true;
	}

	/**
	 * Keeps applying gravity but has no ground check; it ends when its clip finishes.
	 */
	private void updateSlide() {
		move();
		setVelocity(velX, velY + gravity, velZ);
	}

	/**
	 * posed turns true once the pose clip passes frame 3.
	 */
	private void updatePose() {
		if (frame > 3) {
			posed = true;
		} else {
			posed = false;
		}
	}

	/**
	 * Subtracts 100, and a shortfall costs half of it in hp: dander 60 leaves -40, so 20 hp is
	 * lost and the gauge is set to 0.
	 */
	private void consumeDander() {
		int remaining = dander - 100;
		setDander(remaining);
		if (remaining <= 0) {
			int extra = Math.abs(remaining) >> 1;
			setHp(hp - extra);
			setDander(0);
		}
	}

	private void resetDander() {
		setDander(50);
	}


	public final void resetBest() {
		bestCombo = 0;
	}

	public final void updateBestCombo() {
		if (comboHits > bestCombo) {
			bestCombo = comboHits;
		}
	}


	/**
	 * The lock lasts 350 ticks; when it expires, tickLock opens a 10-tick comboWindow, but
	 * lockedTarget itself stays as set.
	 */
	public final void setLockedTarget(boolean locked) {
		lockedTarget = locked;
		lockTimer    = 350;
	}

	private void tickLock() {
		if (lockTimer > 0) {
			lockTimer--;

			if (lockTimer <= 0) {
				lockTimer   = 0;
				comboWindow = 10;
			}
		}
	}

	/**
	 * Adds 10 per call, so 200 is reached after 20 calls. Experience then resets to 0, dropping
	 * any excess, and the level-up waits for checkLevelUp in idle.
	 */
	public final void addExperience() {
		experience += 10;
		if (experience >= experienceToLevel) {
			levelCount++;
			experience = 0;
			levelUpReady = true;
		}
	}


	/**
	 * Each level gives +2 attack, +10 maxHp and +1 defense and enters state 28.
	 */
	public final void checkLevelUp() {
		if (levelUpReady) {
			levelUpReady = false;
			level++;
			autoTransition = true;
			setState(28);
			setAttack(attack + 2);
			maxHp += 10;
			setDefense(defense + 1);
		}
	}

	/**
	 * Type 0 adds hp, 1 adds dander with clamping, and 2 adds experience without triggering a
	 * level-up check.
	 */
	public final void applyBonus(int type, int amount) {
		switch (type) {
			case 0:
				setHp(hp + amount);
				break;
			case 1:
				setDander(dander + amount);
				break;
			case 2:
				experience += amount;
				break;
		}
		System.out.println("blood  = " + hp);
		System.out.println("dander = " + dander);
		System.out.println("experience = " + experience);
	}

	public final void setDander(int value) {
		dander = value;
		if (dander >= maxDander) {
			dander = maxDander;
		}
	}

	/**
	 * Keeps attackBonus equal to attack.
	 */
	public final void setAttack(int value) {
		attack = value;
		attackBonus = value;
	}

	public final void setDefense(int value) {
		defense = value;
	}

	public final void setLuck(int value) {
		luck = value;
	}

	public final void setLevel(int value) {
		level = value;
	}

	public final void setExp(int value) {
		experience = value;
	}


	/**
	 * False while invincible or in the dead, fall, landing, special, state 20 or level-up states.
	 */
	public final boolean isActionable() {
		if (invincibleTimer != 0
				|| state == 20
				|| state == 2
				|| state == 4
				|| state == 21
				|| state == 5
				|| state == 19
				|| state == 18
				|| state == 28) {
			return false;
		}
		return true;
	}
}

/**
 * Runs the per-frame collision passes over the shared arrays in GameScreen: the player, enemies,
 * bullets, traps, goods, npcs, exits, buildings and effects. Each pass tests rectangle overlap
 * with intersects and, for combat and pickups, also limits the gap between element 4 of the two
 * boxes, which carries depth. Results are not returned but written as flags and data on the
 * objects (wasHit, hitData, attackLanded, hitFlag, touched, alerted), or as position and state
 * changes, for later game logic to read. runAllChecks fixes the order of the passes, and the
 * static hitCount and hitRange are shared between calls.
 */
public final class CollisionChecker {
	/**
	 * Set to zero at the start of collideWithEnemies and raised once per enemy the player's attack
	 * reaches, so afterwards it holds that frame's count. It is left unchanged when the player has
	 * no hit box.
	 */
	public static int hitCount = 0;
	/**
	 * Largest allowed difference between element 4 of the player's hit box and an enemy's body box
	 * in collideWithEnemies. The other passes use a fixed 10 or 5 instead.
	 */
	public static int hitRange = 10;

	/**
	 * Passes run in a fixed order: player attacks, enemy attacks, bullets, traps, NPC proximity,
	 * pickups, building push-out and effects. A RuntimeException from any pass prints its stack
	 * trace and skips every pass after it for this call.
	 */
	public static final void runAllChecks(GameScreen ctx) {
		try {
			collideWithEnemies();
			enemyAttacksPlayer();
			checkSpecialHits();
			checkTriggerHits();
			checkUnitHits();
			checkTrapHits();
			checkTrapEnemyHits();
			updateOverlapFlags();
			collectPickups();
			checkUnitHits();
			pushOutOfBlocks();
			checkExitHits();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns at once when the player has no hit box, leaving every enemy's wasHit and hitCount as
	 * the previous call set them. Otherwise each enemy's wasHit is cleared before testing, so only
	 * enemies struck in this pass keep it. checkSpecialHits later sets wasHit again without
	 * clearing it.
	 */
	public static final void collideWithEnemies() {
		int[] hitBox;

		if ((hitBox = GameScreen.player.getHitBox()) == null) {
			return;
		}
		hitCount = 0;
		for (int slot = 0; slot < GameScreen.enemies.length; ++slot) {
			GameScreen.enemies[slot].wasHit = false;
			if (!GameScreen.enemies[slot].isActive()
					|| !GameScreen.enemies[slot].canAttack())
				continue;
			int[] enemyBox = GameScreen.enemies[slot].getBodyBox();
			// The rectangles may overlap and still miss on depth: with hitBox[4] = 100 and
			// enemyBox[4] = 112, the gap is 12, which exceeds hitRange 10, so the enemy is
			// skipped.
			if (!intersects(hitBox, enemyBox)
					|| Math.abs(hitBox[4] - enemyBox[4]) > hitRange)
				continue;
			// hitPending is set once any enemy is struck, and each struck enemy receives the
			// player's attack box as its hitData.
			GameScreen.player.hitPending = true;
			GameScreen.enemies[slot].hitData = GameScreen.player
					.getAttackBox();
			GameScreen.enemies[slot].wasHit = true;
			++hitCount;
		}
	}

	/**
	 * attackLanded is cleared on every enemy, inactive ones included, before the conditions are
	 * checked. A hit needs an active, attackable enemy, an actionable player and a non-null enemy
	 * hit box within 10 depth units. When several enemies land, player.hitData keeps the attack
	 * box of the last one in array order.
	 */
	public static final void enemyAttacksPlayer() {
	    for (int slot = 0; slot < GameScreen.enemies.length; ++slot) {
	        GameScreen.enemies[slot].attackLanded = false;
	        
	        int[] enemyAttackBox;
	        if (GameScreen.enemies[slot].isActive()
	                && GameScreen.enemies[slot].attackable
	                && GameScreen.player.isActionable()
	                && (enemyAttackBox = GameScreen.enemies[slot].getHitBox()) != null) {
	            int[] playerHurtBox = GameScreen.player.getBodyBox();
	            if (!intersects(enemyAttackBox, playerHurtBox) || Math.abs(enemyAttackBox[4] - playerHurtBox[4]) > 10)
	                continue;
	            
	            GameScreen.enemies[slot].attackLanded = true;
	            GameScreen.player.hitData = GameScreen.enemies[slot].getAttackBox();
	            GameScreen.player.wasHit = true;
	        }
	    }
	}

	/**
	 * Traps in state -1, traps whose current frame equals frameLimits for their type, and traps
	 * with null bounds are skipped. The player's attack must lie within 5 depth units of the trap.
	 */
	public static final void checkTrapHits() {
		for (int p = 0; p < GameScreen.traps.length; ++p) {
			int[] trapBox;
			if (GameScreen.traps[p].state == -1
					|| GameScreen.traps[p].currentFrame() == TrapObject.frameLimits[GameScreen.traps[p].type]
					|| (trapBox = GameScreen.traps[p].getBounds()) == null)
				continue;
			int[] pHurt = GameScreen.player.getBodyBox();
			int[] pAttack = GameScreen.player.getHitBox();

			// The trap touches the player's hurt box (no effect).
			if (intersects(trapBox, pHurt)
					&& Math.abs(trapBox[4] - pHurt[4]) <= 5
					&& GameScreen.traps[p].type != 0) {
				GameScreen.traps[p].getClass();
			}

			// The player's attack hits the trap.
			if (intersects(pAttack, trapBox)
					&& Math.abs(pAttack[4] - trapBox[4]) <= 5) {
				// For types 0 and 1, a first hit in state 0 knocks the trap away in state 1, and a
				// hit in state 1 removes it. For type 1, setState(-1) also drops a pickup.
				if (GameScreen.traps[p].type == 0
						|| GameScreen.traps[p].type == 1) {
					if (GameScreen.traps[p].state == 1) {
						GameScreen.traps[p].state = -1;
						GameScreen.traps[p].setState(-1);
					} else if (GameScreen.traps[p].state == 0) {
						// A facing of 1 sends the trap right at speed 10, and any other facing
						// sends it left. The upward speedY of -4 is applied each update while the
						// trap is in state 1.
						if (GameScreen.player.facing == 1) {
							GameScreen.traps[p].speedX = 10;
						} else {
							GameScreen.traps[p].speedX = -10;
						}
						GameScreen.traps[p].speedY = -4;
						GameScreen.traps[p].setState(1);
					}
				}
				// Type 2 moves one step per frame in which the attack overlaps, 0 to 1 to 2 to 3.
				// It stays in state 3, where TrapObject.update counts down its lifetime.
				if (GameScreen.traps[p].type == 2) {
					if (GameScreen.traps[p].state == 0) {
						GameScreen.traps[p].setState(1);
					} else if (GameScreen.traps[p].state == 1) {
						GameScreen.traps[p].setState(2);
					} else if (GameScreen.traps[p].state == 2) {
						GameScreen.traps[p].setState(3);
					}
				}
			}
		}
	}

	/**
	 * Pairs each trap not in state -1 with every enemy, active or not. It uses the same
	 * frame-limit and bounds gate as checkTrapHits and a depth tolerance of 5. Types 0 and 1 are
	 * passed over after the overlap test.
	 */
	public static final void checkTrapEnemyHits() {
		for (int p = 0; p < GameScreen.traps.length; ++p) {
			if (GameScreen.traps[p].state == -1)
				continue;
			for (int e = 0; e < GameScreen.enemies.length; ++e) {
				int[] trapBox;
				if (GameScreen.traps[p].currentFrame() == TrapObject.frameLimits[GameScreen.traps[p].type]
						|| (trapBox = GameScreen.traps[p].getBounds()) == null)
					continue;
				int[] eHurt = GameScreen.enemies[e].getBodyBox();
				if (!intersects(trapBox, eHurt)
						|| Math.abs(trapBox[4] - eHurt[4]) > 5)
					continue;
				if (GameScreen.traps[p].type == 1)
					continue;
				if (GameScreen.traps[p].type == 0)
					continue;
				GameScreen.traps[p].getClass();
			}
		}
	}

	/**
	 * Pickups are skipped when they have no bounds, are inactive or are already in state -2.
	 * Collection needs overlap with the player's body box within 10 depth units. Types up to 4 add
	 * VALUES[type] to gold, types 5 to 16 add it to hp, and higher types add nothing. For example,
	 * type 3 adds VALUES[3] to gold.
	 */
	public static final void collectPickups() {
		for (int i = 0; i < GameScreen.goods.length; ++i) {
			int[] goodsBox;
			if ((goodsBox = GameScreen.goods[i].getBounds()) == null
					|| !GameScreen.goods[i].isActive()
					|| GameScreen.goods[i].state == -2)
				continue;
			int[] pHurt = GameScreen.player.getBodyBox();
			if (!intersects(goodsBox, pHurt)
					|| Math.abs(goodsBox[4] - pHurt[4]) > 10)
				continue;
			if (GameScreen.goods[i].type <= 4) {
				GameScreen.player
						.setGold(GameScreen.player.gold
								+ GoodsSprite.VALUES[GameScreen.goods[i].type]);
			} else if (GameScreen.goods[i].type <= 11) {
				GameScreen.player
						.setHp(GameScreen.player.hp
								+ GoodsSprite.VALUES[GameScreen.goods[i].type]);
			} else if (GameScreen.goods[i].type <= 16) {
				GameScreen.player
						.setHp(GameScreen.player.hp
								+ GoodsSprite.VALUES[GameScreen.goods[i].type]);
			}
			// Every collected pickup is moved to state -2, whatever its type, so the check above
			// skips it on later passes.
			GameScreen.goods[i].setState(-2);
		}
	}

	/**
	 * Recomputed on every call: an NPC is alerted only while it is active, the player is within 20
	 * of it by isWithin on xPos and zPos, and the player's yPos is not negative. Otherwise alerted
	 * is cleared.
	 */
	public static final void updateOverlapFlags() {
		for (int i = 0; i < GameScreen.npcs.length; ++i) {
			if (!GameScreen.npcs[i].isActive()
					|| !GameScreen.npcs[i].isWithin(
							GameScreen.player.xPos, GameScreen.player.zPos, 20)
					|| GameScreen.player.yPos < 0) {
				GameScreen.npcs[i].alerted = false;
				continue;
			}
			GameScreen.npcs[i].alerted = true;
		}
	}

	/**
	 * Only type 0 bullets with a hit box take part, and one bullet can strike several enemies in
	 * the same pass. wasHit is only ever set here, never cleared, so it adds to the result of
	 * collideWithEnemies.
	 */
	public static final void checkSpecialHits() {
		for (int s = 0; s < GameScreen.bullets.length; ++s) {
			int[] specialBox;
			if ((specialBox = GameScreen.bullets[s].getHitBox()) == null
					|| GameScreen.bullets[s].type != 0)
				continue;
			for (int e = 0; e < GameScreen.enemies.length; ++e) {
				if (!GameScreen.enemies[e].isActive()
						|| !GameScreen.enemies[e].canAttack())
					continue;
				int[] enemyBox = GameScreen.enemies[e].getBodyBox();
				if (!intersects(specialBox, enemyBox)
						|| Math.abs(specialBox[4] - enemyBox[4]) > 10)
					continue;
				GameScreen.bullets[s].hitFlag = true;
				GameScreen.enemies[e].hitData = GameScreen.bullets[s]
						.getState();
				GameScreen.enemies[e].wasHit = true;
			}
		}
	}

	/**
	 * Type 1 bullets are tested against the player's body box, and only while the player is
	 * actionable. When several bullets overlap, hitData holds the state of the last one in array
	 * order.
	 */
	public static final void checkTriggerHits() {
		for (int trigger = 0; trigger < GameScreen.bullets.length; ++trigger) {
			int[] triggerBox;
			if (!GameScreen.bullets[trigger].isActive()
					|| !GameScreen.player.isActionable()
					|| GameScreen.bullets[trigger].type != 1
					|| (triggerBox = GameScreen.bullets[trigger].getHitBox()) == null)
				continue;
			int[] playerBox = GameScreen.player.getBodyBox();
			if (!intersects(triggerBox, playerBox)
					|| Math.abs(triggerBox[4] - playerBox[4]) > 10)
				continue;
			System.out.println("cccccccccccccccccccccc");
			GameScreen.bullets[trigger].hitFlag = true;
			GameScreen.player.hitData = GameScreen.bullets[trigger]
					.getState();
			GameScreen.player.wasHit = true;
		}
	}

	/**
	 * For active exits only, touched follows plain rectangle overlap with the player's body box,
	 * with no depth limit. Inactive exits keep whatever touched value they had.
	 */
	public static final void checkUnitHits() {
		for (int w = 0; w < GameScreen.exits.length; ++w) {
			if (!GameScreen.exits[w].isActive())
				continue;
			int[] blockBox = GameScreen.exits[w].getBounds();
			if (intersects(GameScreen.player.getBodyBox(), blockBox)) {
				GameScreen.exits[w].touched = true;
				continue;
			}
			GameScreen.exits[w].touched = false;
		}
	}

	/**
	 * For each active building of type below 6: when an x position lies strictly inside the
	 * block's x span and z is not past the block's far edge (blockBounds[1] + blockBounds[3]), z
	 * is snapped to that edge. With bounds {100, 50, 40, 30}, the edge is 80, so a player at x
	 * 120, z 70 moves to z 80, while one at x 100 is left alone. Active enemies are treated the
	 * same way. The return value is always true.
	 */
	public static final boolean pushOutOfBlocks() {
	    for (int b = 0; b < GameScreen.buildings.length; ++b) {
	        if (!GameScreen.buildings[b].isActive()) continue;
	        
	        int[] blockBounds = GameScreen.buildings[b].getBounds();
	        GameScreen.player.getBodyBox();

	        if (GameScreen.buildings[b].type < 6) {
	            
	            // keep the player below the block's bottom edge
	            if (blockBounds[1] + blockBounds[3] >= GameScreen.player.zPos
	                    && blockBounds[0] < GameScreen.player.xPos
	                    && GameScreen.player.xPos < blockBounds[0] + blockBounds[2]) {
	                GameScreen.player.zPos = blockBounds[1] + blockBounds[3];
	            }
	            
	            for (int e = 0; e < GameScreen.enemies.length; ++e) {
	                if (!GameScreen.enemies[e].isActive()) continue;
	                GameScreen.enemies[e].getBodyBox(); 
	                
	                if (blockBounds[1] + blockBounds[3] >= 
	                        GameScreen.enemies[e].zPos
	                        && blockBounds[0] < GameScreen.enemies[e].xPos
	                        && GameScreen.enemies[e].xPos < blockBounds[0] 
	                                + blockBounds[2]) {
	                	GameScreen.enemies[e].zPos = blockBounds[1] + blockBounds[3];
	                }
	            }
	        }
	    }
	    return true;
	}

	/**
	 * Type 5 effects are deactivated as soon as their box overlaps the fire effect's bounds. No
	 * depth limit applies, and a null box on either side skips the effect.
	 */
	public static final void checkExitHits() {
		for (int idx = 0; idx < GameScreen.effects.length; ++idx) {
			if (GameScreen.effects[idx].effectType != 5)
				continue;
			int[] fireBox = GameScreen.fireEffect.getBounds();
			int[] exitBox = GameScreen.effects[idx].getBox();
			if (fireBox == null || exitBox == null
					|| !intersects(fireBox, exitBox))
				continue;
			GameScreen.effects[idx].deactivate();
		}
	}

	// Overlap test of two {x, y, width, height} boxes.
	private static boolean intersects(int[] a, int[] b) {
	    if (a == null || b == null) {
	        return false;
	    }

	    // The comparisons are strict, so boxes that only share an edge do not count. For
	    // {0,0,10,10} and {10,0,5,5}, aRight 10 is not greater than b[0] 10, so the result is
	    // false.
	    int aRight = a[0] + a[2];
	    int aBottom = a[1] + a[3];
	    int bRight = b[0] + b[2];
	    int bBottom = b[1] + b[3];
	    
	    return (a[0] < bRight &&
	                         aRight > b[0] &&
	                         a[1] < bBottom &&
	                         aBottom > b[1]);
	}
}

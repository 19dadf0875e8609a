/*
 * Drives one enemy in a side-scrolling brawler on a 240x320 screen. Each frame, update plays any
 * knockback jitter, turns a pending hit into a launch or stagger through think, counts down
 * invulnerability and runs the per-state behaviour. render draws the enemy and its two effects,
 * then moves the animation forward. When the animation is done and ready is true, render picks the
 * next state and calls decideAction to choose the enemy's next move. Entering state 2 pays out
 * gold and experience and drops goods. The static loadData reads an offset table and then one
 * block of enemy data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor2 {
   /**
    * Set true when a boss enters the death state 2.
    */
   public static boolean cutsceneActive;
    /**
     * True when init gets a priority of zero or more. It changes the invulnerability length, the
     * stagger delay, the stun state, the attack odds in decideAction and how the death drop works.
     */
    public boolean isBoss;
    /**
     * Travel left in states 9 and 10. Each step uses up |velX|, and when it reaches 0 the enemy
     * stops moving on.
     */
    public int distance;
    /**
     * Filled by readEnemyInfo with the block of shorts chosen by the index passed to loadData.
     */
    public static short[] enemyInfo;
    /**
     * Byte offsets into the enemyInfo resource, one per block, read by readSkipTable.
     */
    public static int[] enemyInfoOffsets;
    /**
     * Stored from the first int of the skip resource.
     */
    public static int enemyInfoSkipCount;
    /**
     * Gold and floating text paid out on death, looked up by typeIndex - 1. Type 1 gives 300 and
     * type 12 gives 250.
     */
    private int[] points = {300, 30, 10, 50, 30, 40, 150, 450, 1000, 500, 20, 250};
   /**
    * While true, render still changes state but skips decideAction, so enemies go idle instead of
    * choosing new moves.
    */
   public static boolean paused;
    public static int pauseTimer;
    /**
     * Set when update handles a pending hit.
     */
    public boolean justHit;
    /**
     * Steps taken in the current dash. updateDash resets it to 0 once it reaches the animation
     * length.
     */
    public int frameCount;
    /**
     * -1 after construction and after death, 0 after init.
     */
    public int lastAction;
    /**
     * Invulnerability frames given when a knocked-down enemy gets up: 5, or 10 for a boss.
     */
    public int flashTime;
    /**
     * Counted down once per non-knockback update. While it is above 0, canAttack returns false.
     */
    public int invulnTimer;
    /**
     * Stagger countdown in state 3: 10 frames for a normal enemy, 1 for a boss. updateStagger sets
     * ready when it runs out.
     */
    public int delayTimer;
    /**
     * Set to 2 by each hit. stepBack uses it up before any other update logic runs.
     */
    public int knockbackFrames;
    /**
     * Gravity added to velY each airborne frame in falls, landings and entry. It is also passed to
     * calcLaunchSpeed, so the launch speed matches the gravity used.
     */
    public int accelStep;
    /**
     * Gate for leaving a state. render changes state only when this is true and the animation has
     * finished, so launches and falls clear it until they land.
     */
    public boolean ready;
    /**
     * Cleared on every setState and set again only for the attack states 6, 7, 8, 9, 11 and 13.
     */
    public boolean attackable;
    public boolean attackLanded;
  
    /**
     * Chooses the entry path in updateEnter. 0 walks along z to 200. Any other value drops under
     * gravity.
     */
    public static int lastIndex = -1;

   // drop tables per enemy type; -1 means no drop
   public int[][] dropTables = {
        {}, {11, 3, 3},
        {2, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 6},
            {15,4,4,4,4},  
        {2, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 6},
        {16, 15, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 12},
        {2, 2, 2, 14, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, 7},
                 {1,16,16}, {10,0,0,12},
                 {2,2,2,14,6},
                 {0,0,0,0,7,8,13,9},
        {2, 2, 2, 14, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, 6},
                     {1,5,0}    
    };

    /**
     * Starts in state 2 by direct assignment. setState is not called, so no death reward runs.
     */
    public Enemy() {
        lastAction = -1;
        this.frameCount = 0;
        this.state = 2;
    }

    /**
     * Places the enemy in a slot and sets it up from scratch. typeIndex must be set before
     * setState runs, because setState indexes animationMap with it. A priority of zero or more
     * makes the enemy a boss. The last step, setState(state), loads that state's animation and
     * runs its entry actions.
     */
    public final void init(int slot, int type, int state, int x, int y, int z, int direction, int maxHp, int priority) throws Exception {
        this.lastAction = 0;
        this.slot = slot;
        this.typeIndex = type;
        this.frame = 0;
        this.turnToward(direction, true);
        this.xPos = x;
        this.yPos = y;
        this.zPos = z;
        // Width and height come from the per-type size table, so the type must be valid before
        // this line.
        this.width = actorSizes[this.typeIndex][0];
        this.height = actorSizes[this.typeIndex][1];
        this.maxHp = maxHp;
        // maxHp is assigned first because setHp is given it as the starting value.
        this.setHp(this.maxHp);
        this.setEnergy(0);
        this.visible = true;
        // A boss sets GameScreen.dialogActive, and any other enemy sets GameScreen.eventActive.
        this.isBoss = priority >= 0;
        if (this.isBoss) {
            GameScreen.dialogActive = true;
        } else {
            GameScreen.eventActive = true;
        }

        this.flashTime = 5;
        if (this.isBoss) {
            this.flashTime = 10;
        }

        this.delayTimer = 0;
        this.ready = true;
        // Ten blink frames are played in updateKnockedDown before a defeated enemy enters state 2.
        this.blinkTimer = 10;
        this.setState(state);
    }

    /**
     * Every state change goes through here. It restarts the frame, clears attackable, loads the
     * animation for this type and state, and then runs that state's entry action. An assignment to
     * state that skips this method would leave the old animation frames in place.
     */
    public final void setState(int state) {
        this.frame = 0;
        this.state = state;
        this.attackable = false;
        this.setFrames(actorData[this.typeIndex], animationMap[this.typeIndex][this.state]);
        switch (this.state) {
            // Idle stops all motion and marks the enemy ready, so render can pick a new action as
            // soon as the idle animation ends.
            case 0:
              this.delayTimer = 0;
              this.ready = true;
              this.setVelocity(0, 0, 0);
              return;
         
            // Death. It adds experience, adds points[typeIndex - 1] as gold and, if an effect slot
            // is free, floats that number as text. A boss also knocks down all enemies and spawns
            // its whole drop row. Any other enemy gets one random drop.
            case 2:
                GameScreen.player.addExperience();
                GameScreen.player.setGold(GameScreen.player.gold + points[typeIndex - 1]);
                int id;
                if (GameScreen.effects != null && (id = GameScreen.findFreeSlot(GameScreen.effects)) != -1) {
                    GameScreen.effects[id].spawnText(id, 5, xPos, yPos, zPos, yPos, points[typeIndex - 1] + "", typeIndex);
                }

                if (this.isBoss) {
                    GameScreen.knockDownEnemies(true);
                }
                 // Hidden for both bosses and normal enemies. lastAction -1 marks the enemy as
                 // done.
                 this.visible=false;
                this.lastAction=-1;
                if (this.isBoss) {
                cutsceneActive = true;
                GoodsSprite.spawnBurst(xPos, yPos, zPos, dropTables[typeIndex]);
                  return;
                } else {
                    int slot;
                    int dropType;
                    // The goods slot is found first, so with no free slot no roll is made. A roll
                    // of -1 spawns nothing. For example, row 1 rolls index 0, 1 or 2 and spawns
                    // item 11, 3 or 3.
                    if(GameScreen.goods!=null && (slot=GameScreen.findFreeSlot(GameScreen.goods))!=-1
                            && (dropType = dropTables[typeIndex][ImageUtil.randomBelow(dropTables[typeIndex].length)]) != -1){
                        GameScreen.goods[slot].spawn(slot, dropType, 0, xPos, yPos, zPos);
                        return;
                    }
                    return;
                }
            // The falls and the stagger keep whatever velocity think set just before, so entering
            // them changes nothing else.
            case 3:
            case 4:
            case 21:
            case 32:
                return;
            case 5:
                this.setVelocity(0, 0, 0);
                return;
            // Attack states only become attackable here. Their per-frame work happens in runState.
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
                this.startAction(true);
                return;
            case 10:
                return;
            // Entry drop. It starts moving down at 4 with gravity 2 and is not ready until
            // updateEnter lands it.
            case 20:
                this.accelStep = 2;
                this.setVelocity(0, 4, 0);
                this.ready = false;
                break;
            default:
                break;
        }

    }

    /**
     * y is height, with values below 0 off the ground, so x and y always move. z moves only if
     * GameScreen.isOnGround accepts the new z, which keeps the enemy inside the walkable band.
     */
    public final void moveStep() {
        this.yPos += this.velY;
        this.xPos += this.velX;
        if (GameScreen.isOnGround(this.zPos + this.velZ)) {
            this.zPos += this.velZ;
        }
    }

    /**
     * Moves on all three axes with no ground check. Only the entry state uses it.
     */
    public final void moveFreely() {
        this.yPos += this.velY;
        this.xPos += this.velX;
        this.zPos += this.velZ;
    }

    /**
     * Hit reaction, run once for each pending hit from update. hitData[0] is the attacker's x,
     * hitData[4] the damage and hitData[5] the recovery type. The method turns the enemy, applies
     * the damage, chooses a stun state and sets a launch for the recovery type, then spawns both
     * hit effects. updateFall reads hitData[5] again later, so a change to it here also changes
     * how the fall ends.
     */
    public final void think() {
        int attackerX = this.hitData[0];
        int roll = 0;
        int damage = this.hitData[4];
        int recoveryType = this.hitData[5];
        // Facing becomes 0 when the attacker is to the right and 1 when the attacker is to the
        // left. At equal x the facing stays as it was.
        if (this.xPos < attackerX) {
            this.turnToward(0, false);
        } else if (this.xPos > attackerX) {
            this.turnToward(1, false);
        }

        int effectFacing = this.facing;
        int effectBaseY = -30;
        // Two frames of stepBack jitter follow every hit, even a killing one.
        this.knockbackFrames = 2;
        this.applyDamage(damage);
        int stunState;
        stunState = 0;
        // Bosses always use fall state 4. Other enemies pick 4, 32 or 21 by costume type, or 0 for
        // any other type. All three falls run the same updateFall and differ only in animation.
        if (this.isBoss) {
            stunState = 4;
        } else {
            switch (getCostumeType()) {
                case 0:
                    stunState = 4;
                    break;
                case 1:
                    stunState = 32;
                    break;
                case 2:
                    stunState = 21;
            }
        }

        switch (recoveryType) {
            // A killing grounded hit launches a fall. A grounded hit that does not kill staggers
            // the enemy in state 3. The airborne check below comes after this on purpose: an enemy
            // already in the air is relaunched into a fall even when the hit did not kill it.
            case 0:
                if (this.hp <= 0) {
                    this.setState(stunState);
                    this.accelStep = 1;
                    this.setVelocity(2, this.calcLaunchSpeed(this.accelStep, 5), 0);
                    this.ready = false;
                } else {
                    this.setState(3);
                    if (this.isBoss) {
                        this.delayTimer = 1;
                    } else {
                        this.delayTimer = 10;
                    }

                    this.ready = false;
                }

                if (this.yPos < 0) {
                    this.setState(stunState);
                    this.accelStep = 2;
                    this.setVelocity(10, this.calcLaunchSpeed(this.accelStep, 5), 0);
                    this.ready = false;
                }
                break;
            case 1:
                this.setState(stunState);
                this.accelStep = 2;
                this.setVelocity(3, this.calcLaunchSpeed(this.accelStep, 10), 0);
                this.ready = false;
                break;
            
                case 2:
                this.setState(stunState);
                this.accelStep = 2;
                this.setVelocity(1, this.calcLaunchSpeed(this.accelStep, 40), 0);
                this.ready = false;
                break;
            // Spins the hit effect to a random side (50/50) at a lower height. An airborne target
            // floats up with weak gravity, and a grounded one is knocked along the ground.
            case 3:
                this.setState(stunState);
                effectFacing = 0;
                if (ImageUtil.randomBelow(100) < 50) {
                    effectFacing = 1;
                }

                effectBaseY = -25;
                if (this.yPos < 0) {
                    this.accelStep = 1;
                    this.setVelocity(1, this.calcLaunchSpeed(this.accelStep, 20), 0);
                } else {
                    this.accelStep = 2;
                    this.setVelocity(10, this.calcLaunchSpeed(this.accelStep, 5), 0);
                }

                this.ready = false;
                break;
            // Half the time the enemy is blown away at speed 50 if it is on screen, and hitData[5]
            // stays 4 so updateFall bounces it off the view edges. Off screen, it only downgrades
            // the recovery to 1, with no launch. The other half launches it high with gravity 5
            // and downgrades the recovery to 1, which ends with a plain landing.
            case 4:
                roll = ImageUtil.randomBelow(100);
                if (roll < 50) {
                    if (this.isOnScreen()) {
                        effectBaseY = -20;
                        this.setState(stunState);
                        this.setVelocity(50, 0, 0);
                        this.ready = false;
                    } else {
                        this.hitData[5] = 1;
                    }
                } else {
                    this.setState(stunState);
                    this.accelStep = 5;
                    this.setVelocity(10, this.calcLaunchSpeed(this.accelStep, 40), 0);
                    this.hitData[5] = 1;
                    this.ready = false;
                }

                this.ready = false;
                break;
            // Heavy launch with no launch-speed calculation. The matching updateFall case shakes
            // the screen on landing.
            case 5:
                this.setState(stunState);
                this.setVelocity(15, 30, 0);
                this.ready = false;
                break;
            // Facing is set the opposite way to the turn at the top, and then the enemy is pushed
            // hard at 50. A grounded target gets a small lift of -2, and an airborne one gets
            // none.
            case 6:
                this.setState(stunState);
                if (this.xPos < attackerX) {
                    this.turnToward(1, false);
                } else {
                    this.turnToward(0, false);
                }

                int lift = -2;
                if (this.yPos < 0) {
                    lift = 0;
                }

                this.setVelocity(50, lift, 0);
                this.ready = false;
        }

        // The second effect depends on the costumeType field: 0 spawns effect 3, 1 spawns 2, and
        // anything else spawns 1. Both effects use the facing and base height chosen in the switch
        // above (-30 by default).
        if (costumeType == 0) {
            this.spareEffect.spawn(3, this.xPos, this.yPos, this.zPos, effectFacing, effectBaseY);
        } else if (costumeType == 1) {
            this.spareEffect.spawn(2, this.xPos, this.yPos, this.zPos, effectFacing, effectBaseY);
        } else {
            this.spareEffect.spawn(1, this.xPos, this.yPos, this.zPos, effectFacing, effectBaseY);
        }

        this.effect.spawn(0, this.xPos, this.yPos, this.zPos, effectFacing, effectBaseY);
    }

    /**
     * Shifts x by one pixel, switching sign as the count drops, so the usual two frames add up to
     * nothing. With facing 0 it moves +1 and then -1. The frame is stepped back so that
     * advanceFrame in render leaves the animation where it was. A return of true tells update to
     * skip hits, timers and state logic this frame.
     */
    public final boolean stepBack() {
        if (this.knockbackFrames <= 0) {
            this.knockbackFrames = 0;
            return false;
        } else {
            int offset = 0;
            switch (this.facing) {
                case 0:
                    if (this.knockbackFrames % 2 == 0) {
                        offset = 1;
                    } else {
                        offset = -1;
                    }
                    break;
                case 1:
                    if (this.knockbackFrames % 2 == 0) {
                        offset = -1;
                    } else {
                        offset = 1;
                    }
            }

            this.xPos += offset;
            --this.knockbackFrames;
            --this.frame;
            return true;
        }
    }

    public final void turnToward(int dir, boolean keepFacing) {
        this.setFacing(dir, keepFacing);
    }

    /**
     * Only sets attackable. The setState entry for attack states passes true.
     */
    public final void startAction(boolean flag) {
        this.attackable = flag;
    }

    /**
     * Knockback comes first and blocks hit handling, the invulnerability countdown and runState.
     * Effects follow the position and update every frame, knockback included.
     */
    public final void update() {
        if (!this.stepBack()) {
            if (this.wasHit) {
                this.justHit = true;
                this.think();
                this.wasHit = false;
            }
            if (this.invulnTimer > 0) {
                --this.invulnTimer;
                if (this.invulnTimer <= 0) {
                    this.invulnTimer = 0;
                }
            }
            
                this.runState();
            }
        
        this.effect.setPosition(this.xPos, this.yPos, this.zPos);
        this.effect.update();
        this.spareEffect.update();
    }

    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.getHitBox() != null) {
            graphics.setColor(16773120);
        }

        if (this.getBodyBox() != null) {
            graphics.setColor(16773120);
        }

        if (this.isOnScreen() && this.visible) {
            if (this.isAirborne()) {
                this.drawShadow(graphics, 60);
            } else {
                this.drawShadow(graphics, 20);
            }

            this.drawParts(graphics);
        }

        this.effect.render(graphics);
        this.spareEffect.render(graphics);
        // Frames move on after drawing. State changes are made here in render, not in update, so a
        // queued nextState (0 meaning none) or idle takes over only once the animation has
        // finished, knockback is over and ready is true. After that, only an enemy outside state 5
        // is given a new action by decideAction.
        this.advanceFrame();
  
        if (this.knockbackFrames <= 0 && this.isFinished() && this.ready) {
            if (this.nextState != 0) {
                this.setState(this.nextState);
                this.nextState = 0;
            } else {
                this.setState(0);
            }

            if (this.isAlive() && !paused && !GameScreen.shopOpen) {
                this.decideAction(stateTable[this.typeIndex]);
            }
        }
    }

    /**
     * Runs once per non-knockback update. States 0, 6 and 7 do nothing per frame, and leave only
     * through render once the animation ends.
     */
    public final void runState() {
        switch (this.state) {
            case 0:
                return;
            case 1:
                this.moveState();
                return;
            case 3:
                this.updateStagger();
                return;
            case 4:
                this.updateFall();
                return;
            case 5:
                this.updateKnockedDown();
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                this.fireBullets();
                return;
            case 9:
                this.fireSpread();
                return;
            case 10:
                this.updateAdvance();
                return;
            case 11:
                this.startAdvance();
                return;
            case 12:
                this.updateLanding();
                return;
            case 13:
                this.updateDash();
                return;
            case 14:
                this.fireScatter();
                break;
            case 20:
                this.updateEnter();
                return;
            case 21:
            case 32:
                this.updateFall();
                return;
            default:
                break;
        }

    }

    /**
     * Enters the walk state at once, not queued, facing the target's x side at speed 3.
     */
    private void approachTarget(int targetX, int targetZ) {
        this.setState(1);
        if (this.xPos < targetX) {
            this.turnToward(1, true);
        } else {
            this.turnToward(0, true);
        }

        this.setVelocity(3, 0, 0);
    }

    /**
     * Tests whether the body box overlaps the view rectangle grown by threshold, using yPos + zPos
     * as the screen height. A negative threshold shrinks the view. For example, with viewLeft 0,
     * width 40 and threshold -20, the test needs xPos + 20 >= 20, so xPos >= 0.
     */
    private boolean isInRange(int threshold) {
        if (this.xPos + (this.width >> 1) >= viewLeft - threshold && this.xPos - (this.width >> 1) <= viewRight + threshold && this.yPos + this.zPos + this.height >= viewTop - threshold && this.yPos + this.zPos - this.height <= viewBottom + threshold) {
            return true;
        }

        return false;
    }

    /**
     * Picks the next move from idle. It uses one roll from 0 to 99 for every check, and most
     * branches only set velocity and queue walk state 1 through nextState, which starts after the
     * current animation. setState(1) keeps the velocity, so the speed chosen here carries into the
     * walk. Bosses add 30 to chance, which makes moving and attacking more likely.
     */
    private void decideAction(int actionType) {
        int targetX = GameScreen.player.xPos;
        int targetZ = GameScreen.player.zPos;
        int chance = 0;
        if (this.isBoss) {
            chance = 30;
        }

        int roll;
        switch (actionType) {
            // Melee: walk in if off view, then close a large gap in x (over 100) or z (over 30)
            // 90% of the time. Close a small gap 20% of the time, or 50% for a boss. When lined
            // up, face the player and attack with roll >= 95 (5%), or 35% for a boss.
            case 0:
                if (!this.isInRange(-20)) {
                    this.approachTarget(targetX, targetZ);
                    return;
                }

                roll = ImageUtil.randomBelow(100);
                if (Math.abs(this.xPos - targetX) > 100) {
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(3, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 30) {
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                if (Math.abs(this.xPos - targetX) > 40) {
                    if (roll < 80 - chance) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(3, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 10) {
                    if (roll < 80 - chance) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                if (this.xPos < targetX) {
                    this.turnToward(1, true);
                } else {
                    this.turnToward(0, true);
                }

                if (roll < 95 - chance) {
                    return;
                }

                this.setState(attackIds[this.typeIndex][ImageUtil.randomBelow(attackIds[this.typeIndex].length)]);
                return;
            // Ranged: there is no view check. Far away in x, 10% of rolls fire state 8 if within
            // 200, and the rest walk closer. When lined up in z, it attacks 5% of the time.
            case 1:
                roll = ImageUtil.randomBelow(100);
                if (Math.abs(this.xPos - targetX) > 40) {
                    if (roll < 10) {
                        if (Math.abs(this.xPos - targetX) < 200) {
                            this.setState(8);
                        }

                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(3, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 10) {
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                if (roll < 95) {
                    return;
                }
                System.out.println("arrow!!!!!!!!!!");
                if (this.xPos < targetX) {
                    this.turnToward(1, true);
                } else {
                    this.turnToward(0, true);
                }

                this.setState(attackIds[this.typeIndex][ImageUtil.randomBelow(attackIds[this.typeIndex].length)]);
                return;
                // Keeps its distance. It walks in at speed 4 when far, lines up in z, and runs
                // away at speed 4 when within 30 in x. Otherwise it faces the player and attacks
                // only on a roll of 98 or 99 (2%).
                case 2:
                if (!this.isInRange(-20)) {
                    this.approachTarget(targetX, targetZ);
                    return;
                }

                roll = ImageUtil.randomBelow(100);
                if (Math.abs(this.xPos - targetX) > 100) {
                    System.out.println("coming");
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(4, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 10) {
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                 if (Math.abs(this.xPos - targetX) < 30) {
                    System.out.println("run away");
                     this.nextState = 1;
                     if (this.xPos < targetX) {
                        this.turnToward(0, true);
                    } else {
                        this.turnToward(1, true);
                    }
                    this.setVelocity(4, 0, 0);
                    return;
                 }
                if (this.xPos < targetX) {
                    this.turnToward(1, true);
                } else {
                    this.turnToward(0, true);
                }
                if (roll < 98) {
                    return;
                }
                System.out.println("arrow");
                this.setState(attackIds[this.typeIndex][ImageUtil.randomBelow(attackIds[this.typeIndex].length)]);
                break;
            // Like the melee case, but when 100 to 150 away in x, 10% of rolls start the dash
            // state 13.
            case 6:
                if (!this.isInRange(-20)) {
                    this.approachTarget(targetX, targetZ);
                    return;
                }

                roll = ImageUtil.randomBelow(100);
                if (Math.abs(this.xPos - targetX) > 100) {
                    if (roll < 10) {
                        if (Math.abs(this.xPos - targetX) < 150) {
                            this.setState(13);
                        }

                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(3, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 30) {
                    if (roll < 10) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                if (Math.abs(this.xPos - targetX) > 40) {
                    if (roll < 80 - chance) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.xPos < targetX) {
                        this.turnToward(1, true);
                    } else {
                        this.turnToward(0, true);
                    }

                    this.setVelocity(3, 0, 0);
                    return;
                }

                if (Math.abs(this.zPos - targetZ) > 10) {
                    if (roll < 80 - chance) {
                        return;
                    }

                    this.nextState = 1;
                    if (this.zPos < targetZ) {
                        this.setVelocity(0, 0, 2);
                        return;
                    }

                    this.setVelocity(0, 0, -2);
                    return;
                }

                if (this.xPos < targetX) {
                    this.turnToward(1, true);
                } else {
                    this.turnToward(0, true);
                }

                if (roll >= 95 - chance) {
                    this.setState(attackIds[this.typeIndex][ImageUtil.randomBelow(attackIds[this.typeIndex].length)]);
                }

            default:
                return;
        }

    }

    private void moveState() {
        this.moveStep();
    }

    /**
     * Counts the stagger delay down to 0 and then sets ready, so render returns the enemy to idle.
     */
    private void updateStagger() {
        if (this.isAirborne()) {
            this.delayTimer /= 5;
            this.setVelocity(7, 0, 0);
            this.moveStep();
        }

        --this.delayTimer;
        if (this.delayTimer <= 0) {
            this.delayTimer = 0;
            this.ready = true;
        }

    }

    /**
     * Moves the enemy and adds gravity only while it is airborne. A defeated boss is held inside
     * the camera and turned back at speed 7. Every recovery type lands on yPos >= 0 by snapping to
     * the ground and entering state 5.
     */
    private void updateFall() {
        int baseZ = this.hitData[2];
        int driftZ = 0;
        this.moveStep();
        if (this.yPos < 0) {
            this.velY += this.accelStep;
        }

        this.setVelocity(this.velX, this.velY, this.velZ);
        if (this.isBoss && this.hp <= 0) {
            if (this.xPos > GameScreen.cameraX + GameScreen.screenWidth) {
                this.turnToward(0, false);
                this.setVelocity(7, this.velY, this.velZ);
                this.xPos = GameScreen.cameraX + GameScreen.screenWidth;
            } else if (this.xPos < GameScreen.cameraX) {
                this.turnToward(1, false);
                this.setVelocity(7, this.velY, this.velZ);
                this.xPos = GameScreen.cameraX;
            }
        }

        switch (this.hitData[5]) {
            case 0:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                    return;
                }
                break;
            case 1:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                    return;
                }
                break;
            case 2:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                    return;
                }
                break;
            case 3:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                    return;
                }
                break;
            // Drift in z is 0 or 1, made negative when z is below hitData[2]. When the enemy
            // passes a view edge it is clamped there, turned back with a small relaunch, and
            // switched to recovery 1 so it bounces only once.
            case 4:
                driftZ = ImageUtil.randomBelow(2);
                if (this.zPos < baseZ) {
                    driftZ = -driftZ;
                }

                if (this.xPos > viewRight) {
                    this.accelStep = 1;
                    this.turnToward(0, false);
                    this.setVelocity(-2, this.calcLaunchSpeed(this.accelStep, 5), driftZ);
                    this.xPos = viewRight;
                    this.hitData[5] = 1;
                } else if (this.xPos < viewLeft) {
                    this.accelStep = 1;
                    this.turnToward(1, false);
                    this.setVelocity(2, this.calcLaunchSpeed(this.accelStep, 5), driftZ);
                    this.xPos = viewLeft;
                    this.hitData[5] = 1;
                }

                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                    return;
                }
                break;
            case 5:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    GameScreen.startShake(2, 6);
                    this.setState(5);
                    return;
                }
                break;
            case 6:
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.setState(5);
                }
        }

    }

    /**
     * While down, y is nudged and reset to 0 each frame. A defeated enemy blinks: visible on odd
     * counts, so 9 shows and 8 hides. It enters death state 2 when blinkTimer reaches 0. A
     * survivor gets flashTime frames of invulnerability and becomes ready. A boss also queues the
     * last entry of its attack list to run after getting up.
     */
    private void updateKnockedDown() {
        ++this.yPos;
        if (this.yPos >= 0) {
            if (this.hp <= 0) {
                --this.blinkTimer;
                this.visible = true;
                if (this.blinkTimer % 2 == 0) {
                    this.visible = false;
                }

                if (this.blinkTimer <= 0) {
                    this.blinkTimer = 0;
                    this.setState(2);
                }
            } else {
                if (this.isBoss) {
                    this.turnToward(this.facing, true);
                    this.nextState = Actor2.attackIds[this.typeIndex][Actor2.attackIds[this.typeIndex].length - 1];
                }

                this.invulnTimer = this.flashTime;
                this.ready = true;
            }

            this.yPos = 0;
        }

    }

    /**
     * Fires only on the last animation frame. flagTable picks the projectile: 1 is one wave bullet
     * at speed 5, 2 is two arrows 40 pixels apart at speed 13, and 3 is a fire bullet. Each bullet
     * needs a free slot, and with none it is not fired.
     */
    private void fireBullets() {
        if (this.frame >= this.frames.length - 1) {
            int secondSlot = 0;
            int slot;
            switch (Actor2.flagTable[this.typeIndex]) {
                case 1:
                    if ((slot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) {
                     
                        GameScreen.bullets[slot].launch(slot, 1, 0, this.xPos, this.yPos, this.zPos, 5, 0, 0, this.facing, 1);
                   }
                        System.out.println("wave bullet=" + slot);
                                  return;
                case 2:
                       slot = GameScreen.findFreeSlot(GameScreen.bullets);
                      System.out.println("tempid = "+slot + "tempid1 = "+secondSlot);
                        if (slot >= 0) GameScreen.bullets[slot].launch(slot, 2, 0, this.xPos, this.yPos, this.zPos, 13, 0, 0, this.facing, 1);
                        if ((secondSlot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) GameScreen.bullets[secondSlot].launch(secondSlot, 2, 1, this.xPos+40, this.yPos, this.zPos, 13, 0, 0, this.facing, 1);              
                        System.out.println("arrow bullet");
                        return;
                case 3:
                    if ((slot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) {
                        GameScreen.bullets[slot].launch(slot, 3, 0, this.xPos, this.yPos, this.zPos, 4, 2, 0, this.facing, 1);
                    }
                    System.out.println("fire bullet");
                    

            }
        }

    }

    /**
     * On the last frame it also moves forward, using up distance until ready is set. It then fires
     * the same projectiles as fireBullets.
     */
    private void fireSpread() {
        int secondSlot;
        if (this.frame >= this.frames.length - 1) {
            this.moveStep();
            this.distance -= Math.abs(this.velX);
            if (this.distance <= 0) {
                this.distance = 0;
                this.ready = true;
            }
        }

        if (this.frame >= this.frames.length - 1) {
            secondSlot = 0;
            int slot;
            switch (Actor2.flagTable[this.typeIndex]) {
                case 1:
                    if ((slot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) {
                     
                        GameScreen.bullets[slot].launch(slot, 1, 0, this.xPos, this.yPos, this.zPos, 5, 0, 0, this.facing, 1);
                   }
                        System.out.println("wave bullet=" + slot);
                                  return;
                case 2:
                       slot = GameScreen.findFreeSlot(GameScreen.bullets);
                      System.out.println("tempid = "+slot + "tempid1 = "+secondSlot);
                        if (slot >= 0) GameScreen.bullets[slot].launch(slot, 2, 0, this.xPos, this.yPos, this.zPos, 13, 0, 0, this.facing, 1);
                        if ((secondSlot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) GameScreen.bullets[secondSlot].launch(secondSlot, 2, 1, this.xPos+40, this.yPos, this.zPos, 13, 0, 0, this.facing, 1);              
                        System.out.println("arrow bullet");
                        return;
                case 3:
                    if ((slot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) {
                        GameScreen.bullets[slot].launch(slot, 3, 0, this.xPos, this.yPos, this.zPos, 4, 2, 0, this.facing, 1);
                    }
                    System.out.println("fire bullet");
                    

            }
        }

    }

    /**
     * Picks one random pattern. The pattern's offsets are read in triples of dx, dy, dz, giving
     * one bullet of kind 4 per triple. A pattern of 9 values fires 3 bullets, and any bullet with
     * no free slot is left out.
     */
    private void fireScatter() {
        int pattern;
        if (this.frame >= this.frames.length - 1) {
            pattern = ImageUtil.randomBelow(Bullet.launchOffsets.length);

            for(int i = 0; i < Bullet.launchOffsets[pattern].length / 3; ++i) {
                int dx = Bullet.launchOffsets[pattern][i * 3];
                int dy = Bullet.launchOffsets[pattern][i * 3 + 1];
                int dz = Bullet.launchOffsets[pattern][i * 3 + 2];
                int slot;
                if ((slot = GameScreen.findFreeSlot(GameScreen.bullets)) >= 0) {
                    System.out.println("ENEMYBULLET4   id:" + slot);
                    GameScreen.bullets[slot].launch(slot, 4, 0, this.xPos + dx, this.yPos + dy, this.zPos + dz, 0, 2, 0, this.facing, 1);
                }
            }
        }

    }

    /**
     * Walks until the travel budget is used up, then becomes ready and starts a random attack from
     * the type's list straight away.
     */
    private void updateAdvance() {
        this.moveStep();
        this.distance -= Math.abs(this.velX);
        if (this.distance <= 0) {
            this.distance = 0;
            this.ready = true;
            this.setState(Actor2.attackIds[this.typeIndex][ImageUtil.randomBelow(Actor2.attackIds[this.typeIndex].length)]);
        }

    }

    /**
     * State 11 lasts only until its first runState, which switches to state 10 and clears
     * attackable again.
     */
    private void startAdvance() {
        this.setState(10);
    }

    /**
     * Applies gravity through setVelocity. On touching the ground it stops vertical motion and
     * returns to a ready idle.
     */
    private void updateLanding() {
        this.moveStep();
        this.setVelocity(this.velX, this.velY + this.accelStep, this.velZ);
        if (this.yPos >= 0) {
            this.yPos = 0;
            this.velY = 0;
            this.setState(0);
            this.ready = true;
        }

    }

    /**
     * Pushes forward 5 per frame until frameCount reaches the animation length, then resets the
     * count. Type 8 cuts the dash to 10 steps by jumping the count to the end.
     */
    private void updateDash() {

        if(typeIndex==8 && frameCount==10){
            frameCount= frames.length;
        }

        if (this.frameCount < this.frames.length) {
            this.setVelocity(5, 0, 0);
            this.moveStep();
            ++this.frameCount;

        } else {
            this.frameCount = 0;
        }

    }

    /**
     * Moves with no ground check. Path 0 walks along z at 4, holding y at or below 0, and reaches
     * z 200 in walk state 1. Other paths fall with gravity and land into state 26, ready.
     */
    private void updateEnter() {
      this.moveFreely();
        switch (lastIndex) {
            case 0:
                this.setVelocity(0, 0, 4);
                if (yPos >= 0) {
                    yPos = 0;
                }
                if (zPos >= 200) {
                    zPos = 200;
                    velZ = 0;
                    setState(1);
                    ready = true;
                }
                break;
            default:
                this.setVelocity(this.velX, this.velY + this.accelStep, this.velZ);
                if (this.yPos >= 0) {
                    this.yPos = 0;
                    this.velY = 0;
                    setState(26);
                    this.ready = true;
                }
               
                break;
        }

    }

    public final boolean isAirborne() {
        return false;
    }

    /**
     * Hits are refused while the enemy is invulnerable, knocked down in state 5, or a boss in
     * state 9.
     */
    public final boolean canAttack() {
        if (this.invulnTimer <= 0 && this.state != 5 && (!this.isBoss || this.state != 9)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the knocked-down state 5 counts as not alive. render uses this to keep AI from running
     * while the enemy is down.
     */
    public final boolean isAlive() {
        if (this.state == 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The skip table must be read first, because readEnemyInfo uses its offsets to find the block.
     */
    public static final void loadData(int index) throws Exception {
        readSkipTable();
        readEnemyInfo(index);
    }

    /**
     * Skips to the block's byte offset, reads an int count, and then reads that many shorts into a
     * new array.
     */
    private static void readEnemyInfo(int index) throws Exception {
        DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfo"));
        stream.skip(enemyInfoOffsets[index]);
        enemyInfo = new short[stream.readInt()];

        for (int i = 0; i < enemyInfo.length; ++i) {
            enemyInfo[i] = stream.readShort();
        }

        stream.close();
    }

    /**
     * Resource layout: an int skip count, an int entry count n, then n int offsets.
     */
    private static void readSkipTable() throws Exception {
        DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfoSkip"));
        enemyInfoSkipCount = stream.readInt();
        enemyInfoOffsets = new int[stream.readInt()];

        for (int i = 0; i < enemyInfoOffsets.length; ++i) {
            enemyInfoOffsets[i] = stream.readInt();
        }

        stream.close();
    }
    
}

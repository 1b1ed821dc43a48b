/*
 * Moves, animates and resolves contacts for every actor in the shared static actors array once per
 * frame. Positions are kept at three scales: fixed-point units (1024 per pixel), pixels, and
 * 36-pixel tiles, so one tile is 36864 units. updateActors is the frame entry point: per kind it
 * picks an animation, derives the frame, then runs movement. The kind-0 hero reads
 * GameScreen2.keyFlags, measures free distance with probeDistance and isBlocked, and reacts to
 * tiles and collisions through playEvent and changeState; kind 1 walks tile by tile; actors in
 * doors switch state through setState; kind 21 follows routes built by planPath or an inline A*
 * search. Most data is static and shared (hero timers, search arrays, chase timers and the player,
 * minotaur, doors, tileMap and game references), so setGame, those references and init on each
 * actor (kind 21's init allocates the search arrays) come before updateActors.
 */
package src;

/**
 * Movement code updates pixelX/pixelY and then derives mapX = pixelX >> 10 and tileX = mapX / 36;
 * syncPixelsToTile goes the other way, from tile to units. Door actors reuse pixelX/pixelY and
 * lastTileX/lastTileY for linked tiles instead.
 */
public final class Actor {

    /**
     * changeState(0) runs while kind is still its default 0, so every new actor gets animIndex 8
     * and zeroed frames, then heading and facing are set to 1 over the -1 that state 0 wrote. The
     * static assignments below reset data shared by all actors, so constructing any actor clears
     * the last event, cooldown, leaving flag and chase timers.
     */
    public Actor() {
        changeState(0);
        this.active = true;
        this.enabled = true;
        this.heading = 1;
        this.facing = 1;
        this.frameTick = 0;
        this.frameIndex = 0;
        lastEvent = 0;
        lastEventX = 0;
        lastEventY = 0;
        eventFlag = false;
        cooldown = 0;
        minoLeaving = false;
        chaseTimer = 0;
        idleTimer = 0;
        lastTargetIndex = 0;
    }

    /**
     * Stores the screen used for sprite sheets, view position and game-state changes; changeState,
     * init and updateVisibility read it directly, so it needs to be set before they run.
     */
    public static final void setGame(GameScreen2 screen) {
        game = screen;
    }

    /**
     * Snaps to the top-left corner of the current tile, dropping any sub-tile offset: tileX 3
     * gives mapX 108 and pixelX 108 << 10 = 110592.
     */
    public final void syncPixelsToTile() {
        this.mapX = this.tileX * 36;
        this.mapY = this.tileY * 36;
        this.pixelX = this.mapX << 10;
        this.pixelY = this.mapY << 10;
    }

    /**
     * Applies the entry effects of state s (animation choice, counters, effects on the game
     * screen) and then stores it; cases 9, 12 and 14 rewrite s, so the stored state can differ
     * from the requested one, and 15 is stored on player whichever actor the call is made on.
     */
    public final void changeState(int s) {

        switch (s) {
            case 0:
                this.heading = -1;
                this.facing = -1;
                this.nextHeading = -1;
                lastEvent = 0;
                lastEventX = 0;
                lastEventY = 0;
                // Only the hero's idle animation is reset here; other kinds keep their animation
                // on entering state 0.
                if (kind == 0) {
                    this.animIndex = 8;
                    this.frameIndex = 0;
                    this.frameTick = 0;
                }
                break;

            // Case 10 falls through into case 2 after clearing slideDistance, so both use
            // animation 13 + heading (12 when heading is -1).
            case 10:
                slideDistance = 0;
            case 2:
                this.animIndex = 13 + this.heading;
                this.frameTick = 0;
                this.frameIndex = 0;
                break;

            case 5:
                this.animIndex = 9 + this.heading;
                this.frameTick = 0;
                this.frameIndex = 0;
                slideDistance = 0;
                break;

            case 6:
                this.animIndex = 21 + this.heading;
                this.frameTick = 0;
                this.frameIndex = 0;
                break;

            case 7:
                // Entering state 7 picks animation 17 for heading 1 and 19 otherwise, and sets
                // mapX 18 pixels (half a tile) right of the tile edge while pixelX is left
                // unchanged.
                if (this.heading == 1) {
                    this.animIndex = 17;
                } else {
                    this.animIndex = 19;
                }
                this.frameTick = 0;
                this.frameIndex = 0;
                this.mapX = this.tileX * 36 + 18;
                break;

            case 8:
                // The exit heading comes from the low six bits of the landing tile: code 41 gives
                // heading 3 and animation 20, any other code heading 1 and animation 18.
                if ((GameScreen2.tiles[this.tileX][this.tileY] & 0x3F) == 41) {
                    this.heading = 3;
                    this.animIndex = 20;
                } else {
                    this.heading = 1;
                    this.animIndex = 18;
                }
                this.nextHeading = -1;
                this.frameTick = 0;
                this.frameIndex = 0;
                break;

            case 9:
                // State 9 re-measures the free distance along the current heading; if there is
                // room left, the actor is stored as moving (state 1) instead of 9.
                slideDistance = 0;
                probeDistance(this.heading, 0);
                if (this.moveRemaining > 0) {
                    s = 1;
                }
                this.animIndex = 8;
                this.frameTick = 0;
                this.frameIndex = 0;
                break;

            case 11:
                this.frameIndex = 0;
                this.frameTick = 0;
                break;

            case 12:
                // Entering 12 swaps to the alternate hero sheet, stores state 13 and starts
                // stoneTime at 4000; action presses then count stonePresses down until
                // changeState(14) runs.
                this.animations = game.heroSheetAlt;
                s = 13;
                GameScreen2.stoneTime = 4000;
                break;

            case 14:
                // Leaving 13 restores the normal sheet and returns to moving (1), or to idle
                // through a full changeState(0) when no heading is held, and clears the shake
                // offsets and remaining presses.
                this.animations = game.heroSheet;
                if (this.heading == -1) {
                    changeState(0);
                    s = 0;
                } else {
                    s = 1;
                }
                GameScreen2.shakeX = 0;
                GameScreen2.shakeY = 0;
                GameScreen2.stonePresses = 0;
                break;

            case 15:
                // Entering 15 changes the game state to 9 unless it is 20, drops any queued or
                // planned turn of the player, restores normal speed, ends a running speed effect
                // and clears the slow and freeze timers.
                if (GameScreen2.gameState != 20) {
                    GameScreen2.slideOffset = 0;
                    game.changeState((byte) 9);
                }
                player.nextHeading = -1;
                player.facing = -1;
                currentSpeed = normalSpeed;
                if (GameScreen2.speedTimer > 0) {
                    GameScreen2.endSpeedPotion();
                }
                GameScreen2.slowTimer = 0;
                GameScreen2.freezeTimer = 0;
                break;

            case 16:
                // Coming from state 11 the animation is kept; otherwise pose 31 or 32 is chosen by
                // heading with frame 13, which stays because frame selection is skipped for the
                // hero in state 16. The player's heading is cleared either way.
                if (this.state != 11) {
                    if (this.heading == 1) {
                        this.animIndex = 31;
                    } else {
                        this.animIndex = 32;
                    }
                    this.frameTick = 0;
                    this.frameIndex = 13;
                }
                player.heading = -1;
                break;

            case 22:
                // stepLeft becomes the unit offset past the tile's top-left corner, with a heading
                // (3 for x, 0 for y) that first moves the actor back onto that corner: pixelX 5000
                // past the corner gives stepLeft 5000 and heading 3. minotaur is enabled and the
                // chase timer restarts for the new route.
                if (this.pixelX != this.tileX * 36864) {
                    stepLeft = this.pixelX - this.tileX * 36864;
                    this.heading = 3;
                } else if (this.pixelY != this.tileY * 36864) {
                    stepLeft = this.pixelY - this.tileY * 36864;
                    this.heading = 0;
                } else {
                    stepLeft = 0;
                    this.heading = -1;
                }

                minotaur.enabled = true;
                chaseTimer = 0;
                break;

            case 23:
                // States 23 and 26 keep minotaur active but disabled, so findCollider ignores it;
                // 26 also restarts the chase timer that gates its next move.
                minotaur.active = true;
                minotaur.enabled = false;
                break;

            case 26:
                minotaur.active = true;
                minotaur.enabled = false;
                chaseTimer = 0;
                break;

            default:
                break;
        }

        // state 15 always belongs to the player
        if (s == 15) {
            player.state = s;
            return;
        }
        this.state = s;
    }

    /**
     * Frame update for all actors: after the gate, each actor picks animIndex by kind and state,
     * derives frameIndex from frameTick, then runs the movement logic for its kind. delta is added
     * to the timers and multiplied by the speeds, so all of them share its time unit.
     */
    public static final void updateActors(int delta) {
        for (int i = 0; i < actors.length; i++) {
            Actor actor;
            // Kind 20 actors are never updated here.
            if ((actor = actors[i]).kind == 20) {
                continue;
            }

            actor.updateVisibility();
            // Update gate: nothing runs in game states 10, 11 and 13; kind 1 stops while
            // freezeTimer is positive and, outside game state 20, from game state 9 upward; in
            // game state 30 only kinds 6 and 7 run, and only in phase 2. For example, in state 30
            // phase 2 a kind 6 actor passes while the hero does not.
            if (GameScreen2.gameState != 11 && GameScreen2.gameState != 10 && GameScreen2.gameState != 13
                    && (GameScreen2.freezeTimer <= 0 || actor.kind != 1)
                    && (GameScreen2.gameState != 30 || GameScreen2.phase == 2 && (actor.kind == 6 || actor.kind == 7))
                    && (GameScreen2.gameState == 20 || actor.kind == 0 || GameScreen2.gameState < 9 || actor.kind != 1)
                    && (actor.kind != 0 || GameScreen2.gameState != 10)) {
                // Kinds 0, 1 and 21 advance their animation clock here; other kinds advance theirs
                // in their own movement branch or not at all.
                if (actor.kind < 2 || actor.kind == 21) {
                    actor.frameTick += delta;
                }

                // While speedTimer runs the hero's clock gains half of delta more, so its
                // animations play 1.5 times as fast: delta 40 adds 60.
                if (GameScreen2.speedTimer > 0 && actor.kind == 0) {
                    actor.frameTick += delta >> 1;
                }

                if (actor.kind == 0) {
                    // cooldown is static and counted down only while the hero is processed, so it
                    // measures time only while the hero passes the gate; it may go below zero.
                    if (cooldown > 0) {
                        cooldown -= delta;
                    }

                    // Hero animation per state; one-shot states return to moving once
                    // isAnimationFinished reports the last frame.
                    switch (actor.state) {
                        case 0:
                            actor.animIndex = 8;
                            break;
                        case 2:
                        case 5:
                        case 6:
                        case 10:
                            // Finishing the state 2, 5, 6 or 10 animation clears the action timer
                            // and resumes state 1.
                            if (actor.isAnimationFinished()) {
                                timer = 0L;
                                actor.changeState(1);
                            }
                            break;
                        case 3:
                            // State 3 shows animation 4 + heading, except 39 or 40 when heading is
                            // 1 or 3 and facing is 0.
                            if (actor.facing == 0 && actor.heading == 1) {
                                actor.animIndex = 39;
                                break;
                            }
                            if (actor.facing == 0 && actor.heading == 3) {
                                actor.animIndex = 40;
                                break;
                            }
                            actor.animIndex = 4 + actor.heading;
                            break;
                        case 7:
                            if (actor.isAnimationFinished()) {
                                // jump to the paired tunnel mouth
                                int x_pos = 0;
                                int y_pos = 0;
                                // pairId stays -1 when no tunnel row matches the current tile;
                                // rows pair as ids 2k and 2k + 1, so id 4 leads to 5 and 5 back to
                                // 4.
                                byte pairId = -1;
                                int t = 0;
                                while (t < GameScreen2.tunnels.length) {
                                    if (actor.tileX != GameScreen2.tunnels[t][1]
                                            || actor.tileY != GameScreen2.tunnels[t][2]) {
                                        t++;
                                        continue;
                                    }
                                    if (GameScreen2.tunnels[t][5] % 2 == 0) {
                                        pairId = (byte) (GameScreen2.tunnels[t][5] + 1);
                                    } else {
                                        pairId = (byte) (GameScreen2.tunnels[t][5] - 1);
                                    }
                                    break;
                                }

                                // Column 5 holds the pairing id and columns 1 and 2 the tile; the
                                // first row with the partner id gives the destination, and when
                                // none matches x_pos and y_pos stay 0.
                                for (t = 0; t < GameScreen2.tunnels.length; t++) {
                                    if (pairId == GameScreen2.tunnels[t][5]) {
                                        x_pos = GameScreen2.tunnels[t][1] * 36 << 10;
                                        y_pos = GameScreen2.tunnels[t][2] * 36 << 10;
                                        break;
                                    }
                                }

                                // All three coordinate scales are rewritten from the destination
                                // before state 8 starts, because its setup reads the landing tile.
                                actor.pixelX = x_pos;
                                actor.pixelY = y_pos;
                                actor.tileX = (x_pos >> 10) / 36;
                                actor.tileY = (y_pos >> 10) / 36;
                                actor.mapX = actor.pixelX >> 10;
                                actor.mapY = actor.pixelY >> 10;
                                actor.changeState(8);
                            }
                            break;
                        case 8:
                            // After the exit animation, state 9 decides between idle and moving.
                            if (actor.isAnimationFinished()) {
                                actor.changeState(9);
                            }
                            break;
                        case 11:
                            // State 11, entered through event 22, ends by disabling the hero and
                            // moving to state 16.
                            if (actor.isAnimationFinished()) {
                                actor.enabled = false;
                                actor.changeState(16);
                            }
                            break;
                        case 13:
                            // In state 13 the hero shows the first frame of animation 8 while no
                            // heading is held; frame selection below is skipped for this state.
                            if (actor.heading == -1) {
                                actor.frameIndex = 0;
                                actor.animIndex = 8;
                            }
                            break;
                        case 15:
                            // The reaction animation set by playEvent ends state 15.
                            if (actor.isAnimationFinished()) {
                                actor.changeState(16);
                            }
                            break;
                        case 16:
                            // State 16 asks the game for state 10 every frame unless in game state
                            // 20; after event 21 it waits until minotaur has reached state 26.
                            if (GameScreen2.gameState != 20 && (lastEvent != 21 || minotaur.state == 26)) {
                                game.changeState((byte) 10);
                            }
                            break;
                        default:
                            // Other states (1, 9 and so on) show the walk animation equal to the
                            // heading, or 8 when heading is -1.
                            if (actor.heading == -1) {
                                actor.animIndex = 8;
                                break;
                            }
                            actor.animIndex = actor.heading;
                            break;
                    }
                } else if (actor.kind == 1) {
                    // Kind 1 uses animation heading + 4 in state 30 and the heading itself
                    // otherwise.
                    if (actor.state == 30) {
                        actor.animIndex = actor.heading + 4;
                    } else {
                        actor.animIndex = actor.heading;
                    }
                } else if (actor.kind == 21) {
                    // Kind 21: state 27 uses 8 + heading (8 when none); otherwise the first 300 of
                    // idleTimer show pose 7 when facing 3 and 6 otherwise, after which the
                    // animation equals the heading, keeping the last one while heading is -1.
                    if (actor.state == 27) {
                        if (actor.heading == -1) {
                            actor.animIndex = 8;
                        } else {
                            actor.animIndex = 8 + actor.heading;
                        }
                    } else if (idleTimer < 300) {
                        if (actor.facing == 3) {
                            actor.animIndex = 7;
                        } else {
                            actor.animIndex = 6;
                        }
                    } else if (actor.heading != -1) {
                        actor.animIndex = actor.heading;
                    }
                } else {
                    switch (actor.kind) {
                        case 2:
                            actor.animIndex = 0;
                            break;
                        case 3:
                            actor.animIndex = 1;
                            break;
                        case 4:
                            // Kind 4 switches to animation 3 while the hero stands on its tile,
                            // unless the hero is in state 5.
                            if (player.tileX == actor.tileX && player.tileY == actor.tileY && player.state != 5) {
                                actor.animIndex = 3;
                                break;
                            }
                            actor.animIndex = 2;
                            break;
                        case 5:
                        case 8:
                            actor.animIndex = 0;
                            break;
                        default:
                            break;
                    }
                }

                actor.updateVisibility();
                // The hero in states 16 and 13 keeps the frameIndex set earlier; for other active
                // actors the frame is derived from the accumulated frameTick.
                if (actor.active && (actor.kind != 0 || actor.state != 16 && actor.state != 13)) {
                    actor.frameIndex = actor.animations.getFrame(actor.animIndex, actor.frameTick);
                }

                if (actor.active) {
                    // Hero movement; skipped in game state 20 and in states 7, 8, 11, 15 and 16,
                    // whose progress depends on animations finishing.
                    if (actor.kind == 0 && GameScreen2.gameState != 20) {
                        byte managed = -1;
                        boolean stopAfterMove = false;
                        if (actor.state != 7 && actor.state != 8 && actor.state != 16 && actor.state != 15
                                && actor.state != 11) {
                            int x_pos = actor.pixelX;
                            int y_pos = actor.pixelY;
                            // Without a new key the queued turn is the input; one key flag is
                            // consumed per frame, in the order bit 1 (up, 0), 2 (down, 2), 4
                            // (right, 1), 8 (left, 3), then 0x10 (action).
                            byte input = actor.nextHeading;
                            if (GameScreen2.keyFlags != 0) {
                                if ((GameScreen2.keyFlags & 1) != 0) {
                                    GameScreen2.keyFlags &= ~1;
                                    input = 0;
                                } else if ((GameScreen2.keyFlags & 2) != 0) {
                                    GameScreen2.keyFlags &= ~2;
                                    input = 2;
                                } else if ((GameScreen2.keyFlags & 4) != 0) {
                                    GameScreen2.keyFlags &= ~4;
                                    input = 1;
                                } else if ((GameScreen2.keyFlags & 8) != 0) {
                                    GameScreen2.keyFlags &= ~8;
                                    input = 3;
                                } else if ((GameScreen2.keyFlags & 0x10) != 0) {
                                    GameScreen2.keyFlags &= ~0x10;
                                    // In state 13 each action press shakes the view, restarts
                                    // stoneTime and counts down stonePresses; the press that
                                    // reaches 0 leaves the state via changeState(14).
                                    if (actor.state == 13 && GameScreen2.stonePresses > 0) {
                                        GameCanvas.vibrate(200);
                                        // randomBits & 3 minus 2 gives a jitter of -2 to 1 per
                                        // axis (bits 4 and 5 for y), added to the shake and
                                        // clamped to plus or minus 4.
                                        GameScreen2.shakeX += (int) (GameScreen2.randomBits & 3L) - 2;
                                        GameScreen2.shakeY += (int) (GameScreen2.randomBits >> 4 & 3L) - 2;
                                        if (GameScreen2.shakeX > 4) {
                                            GameScreen2.shakeX = 4;
                                        } else if (GameScreen2.shakeX < -4) {
                                            GameScreen2.shakeX = -4;
                                        }

                                        if (GameScreen2.shakeY > 4) {
                                            GameScreen2.shakeY = 4;
                                        } else if (GameScreen2.shakeY < -4) {
                                            GameScreen2.shakeY = -4;
                                        }

                                        GameScreen2.stonePresses--;
                                        GameScreen2.stoneTime = 4000;
                                        if (GameScreen2.stonePresses == 0) {
                                            player.changeState(14);
                                        }
                                    } else if (actor.state != 0 && timer == 0L) {
                                        actor.changeState(2);
                                        timer = 750L;
                                    }
                                }
                            }

                            // The action timer runs down by delta and is floored at 0 on the
                            // following frame.
                            if (timer > 0L) {
                                timer -= delta;
                            } else {
                                timer = 0L;
                            }

                            // lastTileX holds the hero's step length for this frame in units,
                            // delta times currentSpeed; for example delta 32 at speed 144 gives
                            // 4608, one eighth of a tile.
                            actor.lastTileX = delta * currentSpeed;
                            // A key equal to the already queued turn counts as no new input.
                            byte heading = input;
                            if (actor.nextHeading == heading) {
                                heading = -1;
                            }

                            if (actor.state != 13) {
                                // From idle or state 6 a key starts movement only when
                                // probeDistance finds a positive free distance; state 1 is set
                                // directly, so the current animation is not restarted.
                                if (heading != -1 && (actor.state == 0 || actor.state == 6)) {
                                    actor.probeDistance(heading, 0);
                                    if (actor.moveRemaining > 0) {
                                        actor.state = 1;
                                        actor.heading = heading;
                                        actor.nextHeading = -1;
                                    }
                                } else if (actor.state != 1 && actor.state != 2) {
                                    if (actor.state == 3) {
                                        // Arrived in state 3, choose the next heading: a queued
                                        // side turn is kept only if that side is open, a queued
                                        // reverse always, any other queued value becomes straight
                                        // ahead; with nothing queued, facing & 3 from the last
                                        // probe is used, since facing can hold 4 or more after a
                                        // dead end.
                                        if (actor.moveRemaining <= 0) {
                                            slideDistance = 0;
                                            byte reverse = (byte) (actor.heading + 2 & 3);
                                            if (actor.nextHeading != -1 && actor.nextHeading != (actor.facing & 3)) {
                                                byte right = (byte) (actor.heading + 1 & 3);
                                                byte left = (byte) (actor.heading + 3 & 3);
                                                boolean rightOpen = !actor.isBlocked(right, 1, -1, 0, false);
                                                boolean leftOpen = !actor.isBlocked(left, 1, -1, 0, false);
                                                if (actor.nextHeading == right && rightOpen) {
                                                    actor.nextHeading = right;
                                                } else if (actor.nextHeading == left && leftOpen) {
                                                    actor.nextHeading = left;
                                                } else if (actor.nextHeading == reverse) {
                                                    actor.nextHeading = reverse;
                                                } else {
                                                    actor.nextHeading = actor.heading;
                                                }
                                            } else {
                                                actor.nextHeading = (byte) (actor.facing & 3);
                                            }

                                            // A reverse against a blocked tile ahead, within 144
                                            // units (36 << 2) of the tile corner on both axes,
                                            // either ends in idle after this frame when the action
                                            // timer is clear and facing is a plain direction, or
                                            // plays the state 6 turn with the reversed heading;
                                            // any other choice continues as state 1.
                                            if (actor.nextHeading == reverse && actor.isBlocked(actor.heading, 1, -1, 0, false)
                                                    && actor.pixelX - (actor.tileX * 36 << 10) < 36 << 2
                                                    && actor.pixelY - (actor.tileY * 36 << 10) < 36 << 2) {
                                                if (timer <= 0L && actor.facing <= 3) {
                                                    stopAfterMove = true;
                                                } else {
                                                    actor.heading = actor.nextHeading;
                                                    actor.changeState(6);
                                                }
                                            } else {
                                                actor.state = 1;
                                            }

                                            // The chosen heading is kept in managed so this frame
                                            // takes no step, the queue is cleared and
                                            // probeDistance measures the new free distance before
                                            // the heading is applied below.
                                            managed = actor.nextHeading;
                                            actor.nextHeading = -1;
                                            actor.probeDistance(managed, 0);
                                        } else {
                                            // With distance left in state 3 only side turns are
                                            // considered; a reverse is not allowed.
                                            actor.tryTurn(heading, false);
                                        }
                                    } else {
                                        // Remaining states may queue a side turn or switch to a
                                        // reverse stop through tryTurn.
                                        actor.tryTurn(heading, true);
                                    }
                                } else if (actor.moveRemaining <= slideDistance) {
                                    actor.state = 3;
                                } else {
                                    actor.tryTurn(heading, true);
                                }

                                // The step is clipped to moveRemaining so the hero stops exactly
                                // at the measured point: 3000 left and a step of 4608 moves 3000
                                // and leaves 0.
                                if (actor.state != 0 && actor.state != 6 && actor.heading != -1 && managed == -1) {
                                    if (actor.moveRemaining < actor.lastTileX) {
                                        actor.lastTileX = actor.moveRemaining;
                                    }

                                    actor.moveRemaining -= actor.lastTileX;
                                    if (actor.heading == 0) {
                                        y_pos -= actor.lastTileX;
                                    } else if (actor.heading == 2) {
                                        y_pos += actor.lastTileX;
                                    } else if (actor.heading == 3) {
                                        x_pos -= actor.lastTileX;
                                    } else if (actor.heading == 1) {
                                        x_pos += actor.lastTileX;
                                    }
                                }

                                // A heading chosen on arrival takes effect only now, after this
                                // frame's step was skipped.
                                if (managed != -1) {
                                    actor.heading = managed;
                                }

                                // slideDistance grows by a quarter of each step while not idle;
                                // the one-tile cap (36864) is applied on the next frame, so it can
                                // exceed 36864 by up to a quarter step for one frame.
                                if (actor.state != 0) {
                                    if (slideDistance < 36864) {
                                        slideDistance += actor.lastTileX >> 2;
                                    } else {
                                        slideDistance = 36864;
                                    }
                                }

                                // Positions are committed only when moveRemaining is not negative;
                                // mapX and tileX are then derived from the new units.
                                if (actor.moveRemaining >= 0) {
                                    actor.pixelX = x_pos;
                                    actor.pixelY = y_pos;
                                    actor.mapX = actor.pixelX >> 10;
                                    actor.mapY = actor.pixelY >> 10;
                                    actor.tileX = actor.mapX / 36;
                                    actor.tileY = actor.mapY / 36;
                                    // keep the hero off the outer border tiles
                                    if (actor.tileX <= 0 || actor.tileX >= GameScreen2.mapCols - 1) {
                                        // With mapCols 20 a computed tileX of 19 becomes 18, and
                                        // the position snaps to that tile's corner, dropping the
                                        // sub-tile offset.
                                        actor.tileX = actor.tileX <= 0 ? 1 : GameScreen2.mapCols - 2;
                                        actor.syncPixelsToTile();
                                    }
                                    if (actor.tileY <= 0 || actor.tileY >= GameScreen2.mapRows - 1) {
                                        actor.tileY = actor.tileY <= 0 ? 1 : GameScreen2.mapRows - 2;
                                        actor.syncPixelsToTile();
                                    }
                                }

                                // Contacts: with the action timer clear and cooldown at most 1,
                                // the hero reacts to actors overlapping its own tile (range 1) and
                                // to code 40 under it; otherwise it looks one and then two tiles
                                // ahead and plays a stop animation instead.
                                Actor blocker = null;
                                if (timer <= 0L && cooldown <= 1) {
                                    if (actor.state != 10 && actor.state != 5) {
                                        Actor touched;
                                        // Kinds 2 and 4 add a long vibration; kinds 3, 5 and 8
                                        // only play the event, which records the touched actor's
                                        // pixel position and puts the hero into state 15.
                                        if ((touched = actor.findCollider(actor.heading, 1)) != null) {
                                            switch (touched.kind) {
                                                case 2:
                                                case 4:
                                                    GameCanvas.vibrate(1000);
                                                    playEvent(touched.kind, touched.mapX, touched.mapY);
                                                    break;
                                                case 3:
                                                case 5:
                                                case 8:
                                                    playEvent(touched.kind, touched.mapX, touched.mapY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        // tileMap code 40 under the hero plays event 22, recorded
                                        // with tile rather than pixel coordinates, which leads to
                                        // state 11.
                                        if ((tileMap[actor.tileX][actor.tileY] & 0x3F) == 40) {
                                            playEvent(22, actor.tileX, actor.tileY);
                                        }
                                    }
                                } else if (actor.state != 3 && actor.state != 10 && actor.state != 5) {
                                    Actor hit;
                                    if ((hit = actor.findCollider(actor.heading, 2)) == null) {
                                        blocker = actor.findCollider(actor.heading, 3);
                                    }

                                    if (hit != null || blocker != null) {
                                        actor.changeState(2);
                                    }

                                    if (hit != null) {
                                        timer = 750L;
                                        switch (hit.kind) {
                                            case 2:
                                            case 4:
                                                actor.changeState(5);
                                                break;
                                            case 3:
                                            case 5:
                                            case 8:
                                            case 21:
                                                actor.changeState(10);
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Code 40 on the next tile along the heading also forces state
                                    // 5; (h & 1) * (2 - h) gives dx 1 for heading 1 and -1 for 3,
                                    // and (~h & 1) * (h - 1) gives dy -1 for heading 0 and 1 for
                                    // 2.
                                    if (actor.heading != -1 && (tileMap[actor.tileX + (actor.heading & 1) * (2 - actor.heading)][actor.tileY
                                            + (~actor.heading & 1) * (actor.heading - 1)] & 0x3F) == 40) {
                                        actor.changeState(5);
                                    }
                                }

                                // With the gate open, standing one row below gateRow in column
                                // gateCol or gateCol + 1 changes the game to state 12.
                                if (GameScreen2.gateOpen && actor.tileY - 1 == GameScreen2.gateRow
                                        && (actor.tileX == GameScreen2.gateCol || actor.tileX == GameScreen2.gateCol + 1)) {
                                    game.changeState((byte) 12);
                                }

                                // Pickups use the tile under the hero's centre rather than tileX:
                                // with mapX 130 the top-left tile is 3 but (130 + 18) / 36 is 4.
                                // The code is read from tileMap, while the pickup is cleared in
                                // GameScreen2.tiles by zeroing only its low six bits.
                                int cx = (player.mapX + 18) / 36;
                                int cy = (player.mapY + 18) / 36;
                                int stepTile;
                                switch (stepTile = tileMap[cx][cy] & 0x3F) {
                                    case 32:
                                        GameScreen2.tiles[cx][cy] &= ~0x3F;
                                        GameEngine.levelScore += 10;
                                        GameScreen2.coinCount--;
                                        break;
                                    // Code 33 starts the speed effect and places the four actors
                                    // from firstGhost onto the hero with its current animation and
                                    // frame, enabling them.
                                    case 33:
                                        GameScreen2.tiles[cx][cy] &= ~0x3F;
                                        GameScreen2.speedTimer = 10000;
                                        currentSpeed = fastSpeed;
                                        for (int s = GameScreen2.firstGhost; s < GameScreen2.firstGhost + 4; s++) {
                                            actors[s].tileX = player.tileX;
                                            actors[s].tileY = player.tileY;
                                            actors[s].mapX = player.mapX;
                                            actors[s].mapY = player.mapY;
                                            actors[s].animIndex = player.animIndex;
                                            actors[s].frameIndex = player.frameIndex;
                                            actors[s].enabled = true;
                                        }
                                        break;
                                    case 34:
                                        GameScreen2.tiles[cx][cy] &= ~0x3F;
                                        GameScreen2.slowTimer = 9800;
                                        break;
                                    case 35:
                                        GameScreen2.tiles[cx][cy] &= ~0x3F;
                                        GameScreen2.freezeTimer = 10000;
                                        break;
                                    // Codes 36 to 39 set keyHeld[0] to keyHeld[3]; on difficulty
                                    // other than 0 all four must be held, on difficulty 0 the
                                    // count must be exactly two, and then keysIn is set and,
                                    // except on level 19, the game moves to state 11.
                                    case 36:
                                    case 37:
                                    case 38:
                                    case 39: {
                                        GameScreen2.tiles[cx][cy] &= ~0x3F;
                                        GameScreen2.keyHeld[stepTile - 36] = true;
                                        if (GameEngine.difficulty != 0) {
                                            if (GameScreen2.keyHeld[0] && GameScreen2.keyHeld[1] && GameScreen2.keyHeld[2]
                                                    && GameScreen2.keyHeld[3]) {
                                                GameScreen2.keysIn = true;
                                                if (GameEngine.currentLevel != 19) {
                                                    game.changeState((byte) 11);
                                                }
                                            }
                                            break;
                                        }

                                        int keys = 0;
                                        for (int k = 0; k <= 3; k++) {
                                            if (GameScreen2.keyHeld[k]) {
                                                keys++;
                                            }
                                        }

                                        // Only a count of exactly two triggers, so a third key
                                        // does not repeat the transition.
                                        if (keys == 2) {
                                            GameScreen2.keysIn = true;
                                            if (GameEngine.currentLevel != 19) {
                                                game.changeState((byte) 11);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                int heroTile;
                                switch (heroTile = tileMap[actor.tileX][actor.tileY] & 0x3F) {
                                    case 41:
                                    case 42:
                                        // Entering a code 41 tile heading right or a code 42 tile
                                        // heading left starts the state 7 tunnel animation.
                                        if (heroTile == 42 && actor.heading == 3 || heroTile == 41 && actor.heading == 1) {
                                            actor.changeState(7);
                                        }
                                        break;
                                    case 43:
                                        // A code 43 tile becomes the respawn point only when it
                                        // differs from the current one, which also restarts the
                                        // checkpoint display.
                                        if (GameScreen2.respawnCol == actor.tileX && GameScreen2.respawnRow == actor.tileY) {
                                            break;
                                        }

                                        GameScreen2.respawnCol = actor.tileX;
                                        GameScreen2.respawnRow = actor.tileY;
                                        GameScreen2.checkpointTime = 0;
                                        GameScreen2.checkpointShown = false;
                                        break;
                                    case 44:
                                    case 45:
                                        // A door in state 2 whose first link matches the hero's
                                        // centre tile starts state 4 with lane 0; one in state 1
                                        // whose second link matches starts state 3 with lane 1.
                                        // heading and facing count these triggers, so the camera
                                        // visit (visualize) happens only on the first of each.
                                        // Only the first matching door changes.
                                        for (int d = 0; d < doors.length; d++) {
                                            if (cx == doors[d].pixelX && cy == doors[d].pixelY && doors[d].state == 2) {
                                                doors[d].setState(0, 4, doors[d].heading == 0);
                                                doors[d].heading++;
                                                break;
                                            }

                                            if (cx == doors[d].lastTileX && cy == doors[d].lastTileY && doors[d].state == 1) {
                                                doors[d].setState(1, 3, doors[d].facing == 0);
                                                doors[d].facing++;
                                                break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Sets bit 0x40 on the hero's tile in GameScreen2.tiles every
                                // frame.
                                GameScreen2.tiles[actor.tileX][actor.tileY] |= 0x40;
                                // The stop chosen on arrival is applied last, after this frame's
                                // pickups and tile effects.
                                if (stopAfterMove) {
                                    actor.changeState(0);
                                }
                            }
                        }
                    } else if (actor.kind == 1 && GameScreen2.gameState != 20) {
                        // Kind 1 at a stop chooses the next heading: with both sides open it goes
                        // straight if possible, else right; with one side open it takes that side;
                        // with none it goes straight or reverses.
                        if (actor.state == 0) {
                            byte dir1 = (byte) (actor.heading + 1 & 3);
                            byte dir2 = (byte) (actor.heading + 2 & 3);
                            byte dir3 = (byte) (actor.heading + 3 & 3);
                            boolean turn1 = !actor.isBlocked(dir1, 1, 0, 0, true);
                            boolean turn2 = !actor.isBlocked(dir3, 1, 0, 0, true);
                            if (turn1 && turn2) {
                                boolean turn3 = !actor.isBlocked(actor.heading, 1, 0, 0, true);
                                if (turn3) {
                                    actor.nextHeading = actor.heading;
                                } else {
                                    actor.nextHeading = dir1;
                                }
                            } else if (turn1) {
                                actor.nextHeading = dir1;
                            } else if (turn2) {
                                actor.nextHeading = dir3;
                            } else {
                                boolean turn3 = !actor.isBlocked(actor.heading, 1, 0, 0, true);
                                if (turn3) {
                                    actor.nextHeading = actor.heading;
                                } else {
                                    actor.nextHeading = dir2;
                                }
                            }

                            // The coming walk length is measured with the heading held before the
                            // choice is applied: to the next tile boundary for headings 1 and 2,
                            // otherwise the summed offset past the corner; 0 means a full tile of
                            // 36864.
                            if (actor.heading == 1) {
                                actor.moveRemaining = ((actor.tileX + 1) * 36 << 10) - actor.pixelX;
                            } else if (actor.heading == 2) {
                                actor.moveRemaining = ((actor.tileY + 1) * 36 << 10) - actor.pixelY;
                            } else {
                                actor.moveRemaining = actor.pixelX - (actor.tileX * 36 << 10)
                                        + (actor.pixelY - (actor.tileY * 36 << 10));
                            }

                            if (actor.moveRemaining == 0) {
                                actor.moveRemaining = 36864;
                            }

                            actor.state = 1;
                            actor.heading = actor.nextHeading;
                        } else if (actor.state == 1) {
                            // Walks at walkSpeed, clipped to land exactly on moveRemaining, and
                            // returns to state 0 to choose again.
                            actor.lastTileX = delta * walkSpeed;
                            if (actor.moveRemaining < actor.lastTileX) {
                                actor.lastTileX = actor.moveRemaining;
                            }

                            actor.moveRemaining -= actor.lastTileX;
                            if (actor.moveRemaining == 0) {
                                actor.state = 0;
                            }

                            if (actor.heading == 0) {
                                actor.pixelY -= actor.lastTileX;
                            } else if (actor.heading == 2) {
                                actor.pixelY += actor.lastTileX;
                            } else if (actor.heading == 3) {
                                actor.pixelX -= actor.lastTileX;
                            } else if (actor.heading == 1) {
                                actor.pixelX += actor.lastTileX;
                            }

                            actor.mapX = actor.pixelX >> 10;
                            actor.mapY = actor.pixelY >> 10;
                            actor.tileX = actor.mapX / 36;
                            actor.tileY = actor.mapY / 36;
                            actor.facing = actor.heading;
                            // Seeing the hero in the same row or column within one tile, while the
                            // hero is not already in 13, starts state 30; isAligned also turns
                            // this actor toward the hero.
                            if (player.state != 13 && actor.isAligned(player, 36864)) {
                                actor.state = 30;
                                actor.frameTick = 0;
                            }
                        } else if (actor.state == 30) {
                            // While state 30 lasts, every frame resets stonePresses to 10 and
                            // re-enters the hero's state 12 (stored as 13), restarting stoneTime;
                            // when the animation ends the actor resumes walking in the direction
                            // stored in facing before the alignment.
                            GameScreen2.stonePresses = 10;
                            player.changeState(12);
                            GameCanvas.vibrate(1000);
                            if (GameScreen2.speedTimer > 0) {
                                GameScreen2.endSpeedPotion();
                            }

                            if (actor.isAnimationFinished()) {
                                actor.state = 1;
                                actor.heading = actor.facing;
                            }
                        }
                    } else if (actor.kind >= 2 && actor.kind <= 5 || actor.kind == 8) {
                        // Kinds 2 to 5 and 8: the clock runs forward in state 1; in state 3 kind 2
                        // runs it backwards and the others hold it at 0. It is clamped to the
                        // animation's duration (except kind 4) and to 0, and the state is then set
                        // from proximity: 1 when the hero is on the same or an edge-adjacent tile,
                        // or always for kind 4, else 3.
                        if (actor.state == 1) {
                            actor.frameTick += delta;
                        }

                        if (actor.state == 3) {
                            if (actor.kind == 2) {
                                actor.frameTick -= delta;
                            } else {
                                actor.frameTick = 0;
                            }
                        }

                        if (actor.kind != 4 && actor.frameTick > actor.animations.duration[actor.animIndex]) {
                            actor.frameTick = actor.animations.duration[actor.animIndex] - 1;
                            actor.state = 0;
                        }

                        if (actor.frameTick < 0) {
                            actor.frameTick = 0;
                            actor.state = 0;
                        }

                        if ((actor.tileX == player.tileX + 1 || actor.tileX == player.tileX - 1) && actor.tileY == player.tileY
                                || (actor.tileY == player.tileY + 1 || actor.tileY == player.tileY - 1) && actor.tileX == player.tileX
                                || actor.tileX == player.tileX && actor.tileY == player.tileY || actor.kind == 4) {
                            actor.state = 1;
                        } else {
                            actor.state = 3;
                        }
                    } else if (actor.kind <= 7) {
                        // States 3 and 4 play the door animation; when it ends during the phase 2
                        // camera visit of game state 30, the camera pans back toward the hero and
                        // phase 3 begins, otherwise state 4 settles to 1 and 3 to 2. The clock
                        // advances after this check.
                        if (actor.state == 3 || actor.state == 4) {
                            if (actor.isAnimationFinished()) {
                                if (GameScreen2.phase == 2 && GameScreen2.gameState == 30) {
                                    GameScreen2.setCamera(GameScreen2.camX, GameScreen2.camY, player.pixelX + 18432,
                                            player.pixelY, 0L, true);
                                    GameScreen2.phase = 3;
                                } else if (actor.state == 4) {
                                    actor.state = 1;
                                } else {
                                    actor.state = 2;
                                }
                            }

                            actor.frameTick += delta;
                        }
                    } else if (actor.kind == 21) {
                        switch (actor.state) {
                            // State 22 follows the route one tile at a time, with chaseTimer
                            // counting since the route began: off screen the route is dropped
                            // after 2000 for a new search (state 24), on screen after 1800, unless
                            // leaving or in game state 20.
                            case 22: {
                                chaseTimer += delta;
                                if (!minotaur.visible && !minoLeaving && GameScreen2.gameState != 20) {
                                    if (chaseTimer > 2000) {
                                        chaseTimer = 0;
                                        actor.changeState(24);
                                    }
                                    break;
                                }
                                if (chaseTimer > 1800 && !minoLeaving && GameScreen2.gameState != 20) {
                                    actor.changeState(24);
                                    break;
                                }

                                // Contact needs the hero outside states 10, 15 and 16, cooldown
                                // below 1 and both in one row or column within one tile; isAligned
                                // also turns the hero to face this actor.
                                if (player.state != 16 && player.state != 15 && cooldown < 1 && player.state != 10
                                        && actor.isAligned(player, 36864)) {
                                    // On level 19 with all four keys the contact starts game state
                                    // 20 with fightPresses 10; otherwise the hero is stopped and
                                    // this actor enters the state 27 attack.
                                    if (GameEngine.currentLevel == 19 && GameScreen2.keyHeld[0] && GameScreen2.keyHeld[1]
                                            && GameScreen2.keyHeld[2] && GameScreen2.keyHeld[3]) {
                                        GameScreen2.fightPresses = 10;
                                        game.changeState((byte) 20);
                                        break;
                                    }
                                    player.moveRemaining = 0;
                                    player.nextHeading = -1;
                                    player.changeState(0);
                                    minotaur.frameTick = 0;
                                    minotaur.frameIndex = 0;
                                    minotaur.changeState(27);
                                    break;
                                }

                                // At a tile corner the next step is read from cameFrom, which maps
                                // a window cell to the neighbouring cell one step along the route;
                                // the sign of the column or row difference gives the heading, e.g.
                                // a next cell one column to the left (dx 1) gives heading 3.
                                if (actor.heading == -1) {
                                    int index;
                                    if ((index = minotaur.tileX - originX + (minotaur.tileY - originY) * GameScreen2.searchCols) != goalIndex
                                            && (!minoLeaving || minotaur.visible)) {
                                        int col = index % GameScreen2.searchCols;
                                        int row = index / GameScreen2.searchCols;
                                        int dx = col - cameFrom[index] % GameScreen2.searchCols;
                                        int dy = row - cameFrom[index] / GameScreen2.searchCols;
                                        // A change of facing restarts idleTimer (except when
                                        // leaving), so the turn pose shows for 300 before moving
                                        // resumes.
                                        if (dx > 0) {
                                            if (!minoLeaving && actor.facing != 3) {
                                                idleTimer = 0;
                                            }
                                            actor.heading = 3;
                                            actor.facing = actor.heading;
                                        } else if (dx < 0) {
                                            if (!minoLeaving && actor.facing != 1) {
                                                idleTimer = 0;
                                            }
                                            actor.heading = 1;
                                            actor.facing = actor.heading;
                                        } else if (dy > 0) {
                                            if (!minoLeaving && actor.facing != 0) {
                                                idleTimer = 0;
                                            }
                                            actor.heading = 0;
                                            actor.facing = actor.heading;
                                        } else if (dy < 0) {
                                            if (!minoLeaving && actor.facing != 2) {
                                                idleTimer = 0;
                                            }
                                            actor.heading = 2;
                                            actor.facing = actor.heading;
                                        }
                                        // Each route step covers exactly one tile.
                                        stepLeft = 36864;
                                        break;
                                    }
                                    // At the goal cell, or when leaving and already off screen,
                                    // the route ends and state 24 is stored without entry effects.
                                    actor.heading = -1;
                                    stepLeft = 0;
                                    actor.state = 24;
                                    break;
                                }

                                // Moves at runSpeed once idleTimer passes 300, clipping the last
                                // step: stepLeft 2000 and a step of 5000 give stepLeft -3000, so
                                // the step becomes 2000 and stepLeft 0, which clears the heading
                                // for the next corner.
                                if (idleTimer > 300) {
                                    actor.lastTileX = delta * runSpeed;
                                    if ((stepLeft -= actor.lastTileX) < 0) {
                                        actor.lastTileX = stepLeft + actor.lastTileX;
                                        stepLeft = 0;
                                    }

                                    if (actor.heading == 0) {
                                        actor.pixelY -= actor.lastTileX;
                                    } else if (actor.heading == 2) {
                                        actor.pixelY += actor.lastTileX;
                                    } else if (actor.heading == 3) {
                                        actor.pixelX -= actor.lastTileX;
                                    } else if (actor.heading == 1) {
                                        actor.pixelX += actor.lastTileX;
                                    }

                                    actor.mapX = actor.pixelX >> 10;
                                    actor.mapY = actor.pixelY >> 10;
                                    actor.tileX = actor.mapX / 36;
                                    actor.tileY = actor.mapY / 36;
                                    if (stepLeft == 0) {
                                        actor.heading = -1;
                                    }
                                    break;
                                }
                                idleTimer += delta;
                                break;
                            }
                            case 23: {
                                // State 23 replans only when the hero's tile index (tileX + tileY
                                // * mapCols) changes from the last one seen.
                                int n = player.tileX + player.tileY * GameScreen2.mapCols;
                                if (lastTargetIndex != n) {
                                    lastTargetIndex = n;
                                    actor.planPath(false);
                                }
                                break;
                            }
                            case 24:
                                // A leaving actor goes straight to state 26; otherwise an A*
                                // search checks whether the hero can still be reached inside the
                                // search window.
                                if (!minoLeaving) {
                                    int x_pos = minotaur.tileX;
                                    int y_pos = minotaur.tileY;
                                    int ox = player.tileX;
                                    int oy = player.tileY;
                                    boolean found;
                                    // Sharing a tile counts as found; a hero in states 7 to 9
                                    // counts as unreachable.
                                    if (x_pos == ox && y_pos == oy) {
                                        found = true;
                                    } else if (player.state >= 7 && player.state <= 9) {
                                        found = false;
                                    } else {
                                        // The window starts one tile up and left of the view (not
                                        // below 0); both endpoints are clamped before conversion
                                        // to window indices.
                                        originX = GameScreen2.viewCol != 0 ? GameScreen2.viewCol - 1 : 0;
                                        originY = GameScreen2.viewRow != 0 ? GameScreen2.viewRow - 1 : 0;
                                        if (x_pos < originX) {
                                            x_pos = originX;
                                        }

                                        if (x_pos > GameScreen2.viewCol + GameScreen2.searchCols) {
                                            x_pos = GameScreen2.viewCol + GameScreen2.searchCols;
                                        }

                                        if (y_pos < originY) {
                                            y_pos = originY;
                                        }

                                        if (y_pos > GameScreen2.viewRow + GameScreen2.searchRows) {
                                            y_pos = GameScreen2.viewRow + GameScreen2.searchRows;
                                        }

                                        if (ox < originX) {
                                            ox = originX;
                                        }

                                        if (ox > GameScreen2.viewCol + GameScreen2.searchCols) {
                                            ox = GameScreen2.viewCol + GameScreen2.searchCols;
                                        }

                                        if (oy < originY) {
                                            oy = originY;
                                        }

                                        if (oy > GameScreen2.viewRow + GameScreen2.searchRows) {
                                            oy = GameScreen2.viewRow + GameScreen2.searchRows;
                                        }

                                        // A* search from the hero's tile towards the Minotaur's tile
                                        boolean search = true;
                                        boolean reached = false;
                                        int cursor = -1;
                                        resetSearch();
                                        // The search runs from the hero's cell (goalIndex) to this
                                        // actor's cell (targetIndex), so the parents written into
                                        // cameFrom lead back toward the hero and state 22 can
                                        // follow them from this actor's tile.
                                        goalIndex = ox - originX + (oy - originY) * GameScreen2.searchCols;
                                        targetIndex = x_pos - originX + (y_pos - originY) * GameScreen2.searchCols;
                                        gScore[goalIndex] = 0;
                                        // h is the Manhattan distance to the target, e.g. 3
                                        // columns and 4 rows away give 7, and each move costs 1.
                                        hScore[goalIndex] = Math.abs(ox - x_pos) + Math.abs(oy - y_pos);
                                        fScore[goalIndex] = gScore[goalIndex] + hScore[goalIndex];
                                        openSet[goalIndex] = true;

                                        while (search) {
                                            // The first scan finds any open cell; with none,
                                            // cursor ends as -4 and the search fails. The second
                                            // scan then picks the open cell with the lowest
                                            // fScore, the lowest index on ties.
                                            for (int n = 0; n < nodeCount - 1; n++) {
                                                if (openSet[n]) {
                                                    cursor = n;
                                                    break;
                                                }
                                                cursor = -4;
                                            }

                                            if (cursor == -4) {
                                                search = false;
                                                reached = false;
                                            } else {
                                                for (int n = 0; n < nodeCount - 1; n++) {
                                                    if (openSet[n] && fScore[n] < fScore[cursor]) {
                                                        cursor = n;
                                                    }
                                                }

                                                // The chosen cell is closed before its neighbours
                                                // up, right, down and left are examined; each must
                                                // lie inside the window, not be closed and pass
                                                // isBlocking.
                                                openSet[cursor] = false;
                                                closedSet[cursor] = true;
                                                int col = cursor % GameScreen2.searchCols;
                                                int row = cursor / GameScreen2.searchCols;
                                                int offX = 0;
                                                int offY = -1;
                                                boolean neighbours = true;

                                                // visit up, right, down, left
                                                while (neighbours) {
                                                    if (row + offY >= 0 && col + offX >= 0 && row + offY < GameScreen2.searchRows
                                                            && col + offX < GameScreen2.searchCols) {
                                                        int n = col + offX + (row + offY) * GameScreen2.searchCols;
                                                        if (!GameScreen2.isBlocking(tileMap[col + offX + originX][row + offY + originY], true)
                                                                && !closedSet[n]) {
                                                            if (!openSet[n]) {
                                                                openSet[n] = true;
                                                                // The search stops when the target is first opened,
                                                                // not when it is closed. If this actor is hidden or
                                                                // disabled it is moved onto the clamped tile that
                                                                // the route starts from.
                                                                if (n == targetIndex) {
                                                                    if (!actor.visible || !actor.enabled) {
                                                                        actor.tileX = x_pos;
                                                                        actor.tileY = y_pos;
                                                                        actor.syncPixelsToTile();
                                                                    }
                                                                    search = false;
                                                                    reached = true;
                                                                }

                                                                cameFrom[n] = cursor;
                                                                gScore[n] = gScore[cursor] + 1;
                                                                hScore[n] = Math.abs(col + offX + originX - x_pos) + Math.abs(row + offY + originY - y_pos);
                                                                fScore[n] = gScore[n] + hScore[n];
                                                            } else if (gScore[cursor] + 1 < gScore[n]) {
                                                                cameFrom[n] = cursor;
                                                                gScore[n] = gScore[cursor] + 1;
                                                                hScore[n] = Math.abs(col + offX + originX - x_pos) + Math.abs(row + offY + originY - y_pos);
                                                                fScore[n] = gScore[n] + hScore[n];
                                                            }
                                                        }
                                                    }

                                                    // Neighbour offsets rotate (0,-1), (1,0), (0,1),
                                                    // (-1,0); after the fourth the loop ends.
                                                    if (offX == 0 && offY == -1) {
                                                        offY = 0;
                                                        offX = 1;
                                                        continue;
                                                    }
                                                    if (offX == 1 && offY == 0) {
                                                        offY = 1;
                                                        offX = 0;
                                                        continue;
                                                    }
                                                    if (offX == 0 && offY == 1) {
                                                        offY = 0;
                                                        offX = -1;
                                                        continue;
                                                    }
                                                    if (offX == -1 && offY == 0) {
                                                        neighbours = false;
                                                    }
                                                }
                                            }
                                        }
                                        found = reached;
                                    }

                                    // Reachable: follow the route in state 22. Unreachable but
                                    // visible: stay in 24 and search again next frame; otherwise
                                    // wait in 26.
                                    if (found) {
                                        actor.changeState(22);
                                        break;
                                    }
                                    if (minotaur.visible) {
                                        idleTimer = 0;
                                        break;
                                    }
                                    actor.changeState(26);
                                    break;
                                }
                                actor.changeState(26);
                                break;
                            case 26:
                                // State 26 waits for more than 600 of chaseTimer, then enters 23
                                // only while the hero is moving (state 1) and cooldown is below 1.
                                if ((chaseTimer += delta) > 600 && player.state == 1 && cooldown < 1) {
                                    minotaur.changeState(23);
                                }
                                break;
                            case 27:
                                // The hit lands once the clock reaches half of frameTicks;
                                // playEvent(21) puts the hero in state 15, which blocks repeats.
                                // When the animation ends planPath(true) builds the leaving route.
                                if (cooldown < 1 && player.state != 15
                                        && actor.frameTick >= actor.animations.frameTicks[actor.animIndex] >> 1) {
                                    playEvent(21, minotaur.mapX, minotaur.mapY);
                                }
                                if (actor.isAnimationFinished()) {
                                    actor.planPath(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks whether target shares this actor's column within range units vertically, or its row
     * within range horizontally, excluding equal positions, and points this.heading at it: y
     * 100000 against 70000 with range 36864 gives heading 0. Actors other than kind 1 also turn
     * the target to the opposite heading.
     */
    private boolean isAligned(Actor target, int range) {
        boolean aligned = false;
        if (this.tileX == target.tileX && (this.pixelY > target.pixelY && this.pixelY - target.pixelY < range
                || this.pixelY < target.pixelY && target.pixelY - this.pixelY < range)) {
            this.heading = (byte) (this.pixelY > target.pixelY ? 0 : 2);
            aligned = true;
        } else if (this.tileY == target.tileY && (this.pixelX > target.pixelX && this.pixelX - target.pixelX < range
                || this.pixelX < target.pixelX && target.pixelX - this.pixelX < range)) {
            this.heading = (byte) (this.pixelX > target.pixelX ? 3 : 1);
            aligned = true;
        }
        if (this.kind != 1 && aligned) {
            target.heading = (byte) (this.heading + 2 & 3);
        }
        return aligned;
    }

    // Breadth-first search: hScore holds the queued cell indices, gScore the queue slot of each parent.
    private boolean planPath(boolean forPartner) {
        boolean found = true;
        minoLeaving = forPartner;
        resetSearch();
        // Fails while the hero is in states 7 to 9; minoLeaving has already been set by then.
        if (player.state >= 7 && player.state <= 9) {
            return false;
        }
        originX = GameScreen2.viewCol != 0 ? GameScreen2.viewCol - 1 : 0;
        originY = GameScreen2.viewRow != 0 ? GameScreen2.viewRow - 1 : 0;
        if (minoLeaving) {
            goalIndex = minotaur.tileX - originX + (minotaur.tileY - originY) * GameScreen2.searchCols;
        } else {
            goalIndex = player.tileX - originX + (player.tileY - originY) * GameScreen2.searchCols;
        }

        // Queue slot 0 holds the start cell with parent -1, which ends the walk-back loop below.
        gScore[0] = -1;
        hScore[0] = goalIndex;
        openCount = 0;
        for (int i = 0; i < nodeCount - 1; i++) {
            // i passing openCount means every queued cell was expanded without reaching an exit
            // cell, so the plan fails.
            if (i > openCount) {
                found = false;
                break;
            }
            int index = hScore[i];
            int x = index % GameScreen2.searchCols;
            int y = index / GameScreen2.searchCols;
            // The || chain stops at the first neighbour canStep accepts, so that cell is the last
            // queued one, in slot openCount.
            if (canStep(x - 1, y, index - 1, i)
                    || canStep(x + 1, y, index + 1, i)
                    || canStep(x, y - 1, index - GameScreen2.searchCols, i)
                    || canStep(x, y + 1, index + GameScreen2.searchCols, i)) {
                break;
            }
        }

        if (!found) {
            return false;
        }
        // Walking parent slots back from openCount: a chase links each cell to its parent, leading
        // from the new tile toward the hero; leaving links each parent to its child, leading from
        // this actor's tile out to the exit cell.
        for (int bestIndex = openCount; bestIndex > 0; bestIndex = gScore[bestIndex]) {
            if (!minoLeaving) {
                cameFrom[hScore[bestIndex]] = hScore[gScore[bestIndex]];
            } else {
                cameFrom[hScore[gScore[bestIndex]]] = hScore[bestIndex];
            }
        }

        changeState(22);
        return found;
    }

    /**
     * Plays the hero's reaction to event: most cases pick one of two animations by whether the
     * hero heads right (1). The hero then enters state 15, or 11 for event 22, and the event and
     * position are recorded; callers pass pixel coordinates except for event 22, which passes tile
     * coordinates.
     */
    public static void playEvent(int event, int x, int y) {
        switch (event) {
            case -1:
            case 5:
            case 8:
                if (player.heading == 1) {
                    player.resetAnimation(33);
                    break;
                }
                player.resetAnimation(34);
                break;
            case 2:
                if (player.heading == 1) {
                    player.resetAnimation(35);
                    break;
                }
                player.resetAnimation(36);
                break;
            case 3:
                if (player.heading == 1) {
                    player.resetAnimation(29);
                    break;
                }
                player.resetAnimation(30);
                break;
            case 4:
                if (player.heading == 1) {
                    player.resetAnimation(31);
                    break;
                }
                player.resetAnimation(32);
                break;
            case 21:
                // For event 21 the hero takes minotaur's heading before the animation is chosen.
                player.heading = minotaur.heading;
                if (minotaur.heading == 1) {
                    player.resetAnimation(37);
                    break;
                }
                player.resetAnimation(38);
                break;
            case 22:
                // Event 22 snaps the hero to its tile and chooses animation 25 + heading.
                player.syncPixelsToTile();
                player.resetAnimation(25 + player.heading);
                break;
            default:
                break;
        }
        if (event != 22) {
            player.changeState(15);
        } else {
            player.changeState(11);
        }
        lastEvent = event;
        lastEventX = x;
        lastEventY = y;
    }

    /**
     * Door state change: states 3 and 4 play the lane's animation (9 - lane for kind 6, 11 - lane
     * otherwise), optionally switching to game state 30 with a camera pan from the hero to the
     * door. The door tile then gets code lane + 15 and each linked tile lane + 44, so lane 0 gives
     * 15 and 44 and lane 1 gives 16 and 45; the hero's tile handling reacts to those codes.
     */
    private void setState(int lane, int state, boolean visualize) {
        this.state = state;
        if (this.state == 4 || this.state == 3) {
            if (visualize) {
                game.changeState((byte) 30);
                GameScreen2.setCamera(player.pixelX + 18432, player.pixelY, this.tileX * 36 + 18 << 10,
                        (this.tileY * 36 << 10) + 18, 0L, true);
            }

            if (kind == 6) {
                resetAnimation(9 - lane);
            } else {
                resetAnimation(11 - lane);
            }
        }

        tileMap[this.tileX][this.tileY] &= ~0x3F;
        tileMap[this.tileX][this.tileY] |= lane + 15;
        // doors keep their linked tiles in pixelX/pixelY and lastTileX/lastTileY
        if (pixelX > 0) {
            tileMap[pixelX][pixelY] &= ~0x3F;
            tileMap[pixelX][pixelY] |= lane + 44;
        }

        // A link is skipped when its x coordinate is 0.
        if (lastTileX > 0) {
            tileMap[lastTileX][lastTileY] &= ~0x3F;
            tileMap[lastTileX][lastTileY] |= lane + 44;
        }
    }

    /**
     * Handles a key while moving, only once slideDistance exceeds 18 units. With allowReverse, the
     * opposite key switches to state 3 with moveRemaining = slideDistance and facing set to the
     * reverse, which the arrival logic then takes.
     */
    private void tryTurn(byte dir, boolean allowReverse) {
        if (slideDistance > 18 && dir != -1) {
            if (allowReverse && dir == (byte) (this.heading + 2 & 3)) {
                this.state = 3;
                this.moveRemaining = slideDistance;
                this.facing = dir;
                this.nextHeading = -1;
                return;
            }
            // A side key not yet queued is tested by probeDistance in turn mode, which stops at
            // the first tile where that side is open; if that point is no farther than the current
            // remaining distance it becomes the new stop, e.g. 30000 against 50000, otherwise the
            // old distance is restored and the queue cleared.
            if (dir != this.heading) {
                int previous = this.moveRemaining;
                if (this.nextHeading != dir) {
                    this.nextHeading = dir;
                    probeDistance(this.heading, 1);
                    if (this.moveRemaining <= previous) {
                        this.facing = this.nextHeading;
                        return;
                    }
                    this.moveRemaining = previous;
                    this.nextHeading = -1;
                }
            }
        }
    }

    /**
     * Returns the first actor in actors order that is active, enabled, visible, not kind 20 and
     * not this one, whose inner 18-pixel square (mapX + 9 to mapX + 27) overlaps a box anchored at
     * this actor's tile: range 1 covers its own 36-pixel cell and each extra range adds one tile
     * toward dir. dir -1 leaves a zero-size box at mapX, mapY.
     */
    private Actor findCollider(byte dir, int range) {
        int leftLimit = 0;
        int rightDist = 0;
        int topLimit = 0;
        int bottomLimit = 0;

        switch (dir) {
            case 0:
                topLimit = -(range - 1) * 36;
                rightDist = 36;
                bottomLimit = 36;
                break;
            case 1:
                rightDist = range * 36;
                bottomLimit = 36;
                break;
            case 2:
                rightDist = 36;
                bottomLimit = range * 36;
                break;
            case 3:
                leftLimit = -(range - 1) * 36;
                bottomLimit = 36;
                rightDist = 36;
                break;
            default:
                break;
        }

        for (int i = 0; i < actors.length; i++) {
            Actor target;
            if ((target = actors[i]).kind != 20 && target.active && target.enabled && target.visible && this != target
                    && target.mapX + 9 + 18 >= this.mapX + leftLimit
                    && target.mapX + 9 <= this.mapX + rightDist
                    && target.mapY + 9 + 18 >= this.mapY + topLimit
                    && target.mapY + 9 <= this.mapY + bottomLimit) {
                return target;
            }
        }

        return null;
    }

    /**
     * Measures in units how far the actor can move along heading and stores it in moveRemaining.
     * dmx is the signed offset to the tile corner: 5000 units past the corner heading right gives
     * -5000. Each pass tests the tile diag_step ahead; the loop stops at the first blocked tile,
     * leaving moveRemaining at the corner of the last free one.
     */
    private int probeDistance(byte heading, int speed) {
        int dmx;
        if (heading == 0) {
            dmx = this.pixelY - (this.tileY * 36 << 10);
        } else if (heading == 1) {
            dmx = -(this.pixelX - (this.tileX * 36 << 10));
        } else if (heading == 2) {
            dmx = -(this.pixelY - (this.tileY * 36 << 10));
        } else {
            dmx = this.pixelX - (this.tileX * 36 << 10);
        }

        // At a corner (dmx 0) with two free tiles ahead, diag_step runs 0, 1, 2, 3; tile 3 is
        // blocked, giving 2 * 36864 = 73728.
        int diag_step = dmx < 0 ? 0 : -1;
        boolean turnOpen = false;
        boolean dmy;
        do {
            ++diag_step;
            // With speed 1 the loop also stops at the first free tile whose nextHeading side is
            // open; diag_step is raised once more so the distance reaches that tile's corner
            // rather than the one before.
            if ((dmy = !this.isBlocked(heading, diag_step, 0, 0, false)) && speed == 1
                    && (turnOpen = !this.isBlocked(heading, diag_step, this.nextHeading, 1, false))) {
                ++diag_step;
            }
            this.moveRemaining = (diag_step - 1) * 36864 + dmx;
        } while (dmy && (speed == 0 || speed == 1 && !turnOpen));

        // With no turn queued and speed 0, facing records what the stop tile offers: the open side
        // if only one is open, the reverse if both are, and the reverse plus 4 if neither is
        // (heading 1 gives 7), a value above 3 that the arrival logic tests with facing <= 3.
        if (this.nextHeading == -1 && speed == 0) {
            byte dir1 = (byte) (heading + 1 & 3);
            byte dir2 = (byte) (heading + 3 & 3);
            boolean turn1 = !this.isBlocked(heading, diag_step - 1, dir1, 1, false);
            boolean turn2 = !this.isBlocked(heading, diag_step - 1, dir2, 1, false);
            if (turn1 && turn2) {
                this.facing = (byte) (heading + 2 & 3);
            }

            if (!turn1 && !turn2) {
                this.facing = (byte) (heading + 2 | 4);
            } else if (turn1 && !turn2) {
                this.facing = dir1;
            } else if (!turn1 && turn2) {
                this.facing = dir2;
            }
        }

        return this.moveRemaining;
    }

    /**
     * Tests the tile i steps along h and then k steps along j from this actor's tile, where -1
     * adds nothing: h 1, i 2, j 0, k 1 tests two tiles right and one up. The tile is open when
     * isBlocking(code, false) is false and, with visibilityOnly, bit 0 or the sign bit of the code
     * is also set (tile & ~0x7E).
     */
    private boolean isBlocked(int h, int i, int j, int k, boolean visibilityOnly) {
        int mx = h != -1 ? (h & 1) * (2 - h) * i : 0;
        int mx_2 = mx + (j != -1 ? (j & 1) * (2 - j) * k : 0);
        int my = h != -1 ? (~h & 1) * (h - 1) * i : 0;
        int my_2 = my + (j != -1 ? (~j & 1) * (j - 1) * k : 0);
        if (!GameScreen2.isBlocking(tileMap[this.tileX + mx_2][this.tileY + my_2], false)
                && (!visibilityOnly || (tileMap[this.tileX + mx_2][this.tileY + my_2] & ~0x7E) != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Clears all six search arrays over nodeCount cells; they exist only after a kind 21 actor ran
     * init.
     */
    private static void resetSearch() {
        for (int i = 0; i < nodeCount; i++) {
            fScore[i] = -1;
            gScore[i] = -1;
            hScore[i] = -1;
            cameFrom[i] = -1;
            openSet[i] = false;
            closedSet[i] = false;
        }
    }

    /**
     * Queues cell idx with parent slot parentIndex for planPath; cells already queued, outside the
     * window or blocked are rejected. An accepted cell outside the screen rectangle (view plus
     * screenCols and screenRows) ends the search: when chasing it becomes this actor's tile unless
     * it shares the hero's row or column outside game state 20, in which case it stays queued and
     * the search goes on; when leaving it becomes goalIndex.
     */
    private boolean canStep(int x, int y, int idx, int parentIndex) {
        for (int i = 0; i <= openCount; ++i) {
            if (hScore[i] == idx) {
                return false;
            }
        }

        if (x < GameScreen2.searchCols && x >= 0 && y >= 0 && y < GameScreen2.searchRows) {
            if (!GameScreen2.isBlocking(tileMap[x + originX][y + originY], true)) {
                ++openCount;
                hScore[openCount] = idx;
                gScore[openCount] = parentIndex;
                if (x + originX < GameScreen2.viewCol
                        || x + originX > GameScreen2.viewCol + GameScreen2.screenCols
                        || y + originY < GameScreen2.viewRow
                        || y + originY > GameScreen2.viewRow + GameScreen2.screenRows) {
                    if (!minoLeaving) {
                        if (GameScreen2.gameState != 20 && (x + originX == player.tileX || y + originY == player.tileY)) {
                            return false;
                        }

                        this.tileX = x + originX;
                        this.tileY = y + originY;
                        syncPixelsToTile();
                    } else {
                        goalIndex = idx;
                    }

                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Prepares an actor from its kind, its tileX/tileY and, for doors, nextHeading and the link
     * fields already set on it; it returns true in every case.
     */
    public final boolean init() {
        this.mapX = this.tileX * 36;
        this.mapY = this.tileY * 36;
        // Kinds 6 and 7 skip the unit assignment because their pixelX/pixelY hold a linked tile.
        if (kind != 6 && kind != 7) {
            this.heading = 1;
            this.pixelX = this.mapX << 10;
            this.pixelY = this.mapY << 10;
            // Kinds 2 and 4 above an open tile are drawn 7 pixels lower; only mapY moves.
            if (kind == 2 && !GameScreen2.isBlocking(tileMap[this.tileX][this.tileY + 1], true)) {
                this.mapY += 7;
            }
            if (kind == 4 && !GameScreen2.isBlocking(tileMap[this.tileX][this.tileY + 1], true)) {
                this.mapY += 7;
            }
            if (kind == 21) {
                // Kind 21 sizes the shared search arrays to the window (searchCols * searchRows)
                // and starts inactive and disabled in state 21 with no heading.
                fScore = new int[nodeCount = GameScreen2.searchCols * GameScreen2.searchRows];
                gScore = new int[nodeCount];
                hScore = new int[nodeCount];
                cameFrom = new int[nodeCount];
                openSet = new boolean[nodeCount];
                closedSet = new boolean[nodeCount];
                this.heading = -1;
                this.nextHeading = -1;
                this.state = 21;
                this.active = false;
                this.enabled = false;
                this.animIndex = 0;
            }
        } else {
            // nextHeading 1 starts the door in lane 1 state 2, otherwise lane 0 state 1, writing
            // its tile codes; animation index is 8, plus 2 for kind 7 and 1 when nextHeading is 0,
            // and the clock starts at duration - 1 so the door shows that animation's final frame.
            if (this.nextHeading == 1) {
                setState(1, 2, false);
            } else {
                setState(0, 1, false);
            }
            int variant = 0;
            int side = 0;
            if (kind == 7) {
                variant = 2;
            }
            if (this.nextHeading == 0) {
                side = 1;
            }
            this.animIndex = variant + 8 + side;
            this.frameTick = game.enemySheet.duration[variant + 8 + side] - 1;
            this.frameIndex = game.enemySheet.getFrame(this.animIndex, this.frameTick);
            this.heading = 0;
            this.facing = 0;
        }

        // Picks the sprite sheet by kind; the hero also starts with no heading and normal speed.
        switch (kind) {
            case 0:
                currentSpeed = normalSpeed;
                this.animations = game.heroSheet;
                this.heading = -1;
                break;
            case 1:
                this.state = 0;
                this.animations = game.medusaSheet;
                this.animIndex = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                this.animations = game.enemySheet;
                break;
            case 5:
            case 8:
                this.animations = game.statSheet;
                break;
            case 20:
                this.animations = game.heroSheetAlt;
                break;
            case 21:
                this.animations = game.minoSheet;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Visible when mapX lies strictly between viewX - 72 and viewX + screenWidth + 18 and mapY
     * between viewY - 36 and viewY + screenHeight + 108; a leaving kind 21 actor has its vertical
     * band narrowed on both sides by slideOffset >> 10 pixels.
     */
    private void updateVisibility() {
        if (kind == 21 && minoLeaving) {
            this.visible = this.mapX > game.viewX - 72 && this.mapX < game.viewX + GameEngine.screenWidth + 18
                    && this.mapY > game.viewY - 36 + (GameScreen2.slideOffset >> 10)
                    && this.mapY < game.viewY + GameEngine.screenHeight + 108 - (GameScreen2.slideOffset >> 10);
            return;
        }
        this.visible = this.mapX > game.viewX - 72 && this.mapX < game.viewX + GameEngine.screenWidth + 18
                && this.mapY > game.viewY - 36 && this.mapY < game.viewY + GameEngine.screenHeight + 108;
    }

    /**
     * Looping animations never finish; others finish once frameTick reaches the animation's
     * frameTicks while its last frame is shown.
     */
    private final boolean isAnimationFinished() {
        if (this.animations.looping[this.animIndex]) {
            return false;
        }
        if (this.frameTick >= this.animations.frameTicks[this.animIndex]
                && this.frameIndex == this.animations.frameCount[this.animIndex] - 1) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the clock on the given animation; playEvent and setState use it to start a new
     * animation from its first frame.
     */
    private void resetAnimation(int index) {
        this.frameTick = 0;
        this.frameIndex = 0;
        this.animIndex = index;
    }

    // position in 1/1024 pixel units
    public int pixelX;
    public int pixelY;
    // position in pixels
    public int mapX;
    public int mapY;
    // tile position, tiles are 36 pixels wide
    public int tileX;
    public int tileY;
    /**
     * Set by updateVisibility from the view; findCollider ignores invisible actors and the kind 21
     * logic branches on it.
     */
    public boolean visible;
    /**
     * active gates frame selection and movement; findCollider additionally requires enabled.
     */
    public boolean active;
    public boolean enabled;
    /**
     * Chooses the branch in updateActors: 0 key-driven, 1 tile-by-tile walker, 2 to 5 and 8
     * proximity-animated, 6 and 7 driven by setState, 20 skipped, 21 route follower.
     */
    public byte kind;
    /**
     * Direction 0 up (y decreasing), 1 right, 2 down, 3 left, -1 none; (h + 1) & 3 is the
     * right-hand side and (h + 3) & 3 the left. Door actors count first-link triggers here.
     */
    public byte heading;
    /**
     * Direction to take at the next stop, set by probeDistance and tryTurn; values above 3 mark a
     * dead end with the reverse in the low two bits. Door actors count second-link triggers here.
     */
    private byte facing;
    /**
     * Queued turn for the hero and kind 1; a door reads it in init to choose its starting lane.
     */
    public byte nextHeading = -1;
    /**
     * Per-frame step length in units for moving kinds; door actors hold a linked tile's x here and
     * its y in lastTileY.
     */
    public int lastTileX;
    public int lastTileY;
    public int state;
    public short flags;
    /**
     * Last playEvent event and position, shared by all actors; state 16 waits on lastEvent 21.
     */
    public static int lastEvent;
    public static int lastEventX;
    public static int lastEventY;
    /**
     * Distance in units still to travel before the next decision point.
     */
    private int moveRemaining;
    /**
     * Grows while the hero moves, a quarter of each step up to one tile, and becomes the stopping
     * distance when reversing.
     */
    private static int slideDistance;
    public static boolean eventFlag;
    /**
     * Counted down by delta while the hero is processed; several contacts and the kind 21 attack
     * need it below 1.
     */
    public static int cooldown;
    /**
     * Hero action lock: 750 after an action or contact stop, counted down by delta.
     */
    private static long timer;
    /**
     * Search arrays sized by kind 21's init and shared by both searches: A* uses them as per-cell
     * scores and open/closed flags, planPath reuses hScore and gScore as a queue and its parent
     * slots. cameFrom maps a window cell to the next cell of the route.
     */
    public static int[] fScore;
    public static int[] gScore;
    public static int[] hScore;
    public static int[] cameFrom;
    public static boolean[] openSet;
    public static boolean[] closedSet;
    /**
     * Cells in the search window; a cell's index is column + row * searchCols.
     */
    private static int nodeCount;
    /**
     * Window index of the route's end: the hero's cell in a chase, the exit cell when leaving;
     * state 22 stops there.
     */
    private static int goalIndex;
    /**
     * Window index of this actor's clamped tile in the A* search.
     */
    private static int targetIndex;
    /**
     * Slot of the last queued cell in planPath.
     */
    private static int openCount;
    /**
     * True while following a leaving route; it changes the visibility band and several state 22
     * and 24 decisions.
     */
    public static boolean minoLeaving;
    /**
     * Units left in the current one-tile step of state 22.
     */
    private static int stepLeft;
    /**
     * Map tile of window column 0 and row 0, one tile up and left of the view when possible.
     */
    private static int originX;
    private static int originY;
    private static int lastTargetIndex;
    /**
     * Time since the current route or wait began; states 22 and 26 compare it with 2000, 1800 and
     * 600.
     */
    private static int chaseTimer;
    /**
     * Time since the kind 21 actor's facing last changed; below 300 it stands in a turn pose
     * instead of moving.
     */
    private static int idleTimer;
    /**
     * Speeds multiply delta to give units per frame; each adds GameScreen2.speedBase, read when
     * this class initialises.
     */
    private static int fastSpeed = 144 + GameScreen2.speedBase;
    public static final int normalSpeed = 108 + GameScreen2.speedBase;
    private static int runSpeed = 180 + GameScreen2.speedBase;
    private static int walkSpeed = 36 + GameScreen2.speedBase;
    public static final int slowSpeed = 72 + GameScreen2.speedBase;
    /**
     * Hero speed: normalSpeed, or fastSpeed after a code 33 pickup until the speed effect ends.
     */
    public static int currentSpeed = Actor.normalSpeed;
    /**
     * Every actor updated by updateActors, in order; findCollider returns the first match in this
     * order.
     */
    public static Actor[] actors;
    public static Actor player;
    public static Actor[] extraActors;
    /**
     * Actors checked when the hero's centre is on a code 44 or 45 tile.
     */
    public static Actor[] doors;
    public static Actor minotaur;
    /**
     * Tile codes indexed [x][y]; the low six bits (& 0x3F) hold the type compared throughout.
     */
    public static byte[][] tileMap;
    public static GameScreen2 game;
    /**
     * Animation clock in delta units; frameIndex is derived from it through the sprite sheet.
     */
    public int frameTick;
    public int frameIndex;
    public int animIndex;
    public AnimatedSprite animations;
}

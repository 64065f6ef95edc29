/*
 * Runs one match as a frame loop over actor arrays held by the canvas, with actor 0 as the ball.
 * Each frame checks the pause key. Then step advances the clock, picks the user's actor, lets each
 * player on the pitch think and move, moves the ball and judges goals, outs and pick-ups, after
 * which draw projects the pitch and sprites. The owner field, 0 for a loose ball, and
 * restartTimer, which freezes play until takeRestart, are the state most methods read and write.
 * start must run before the first frame, and setHomes must fill home spots before kickOff copies
 * them into positions.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The match: actor 0 is the ball, home players are actors 1-11, away players 12-22; squad places 0-4 play.
public final class SoccerMatch {
    public SoccerCanvas c;
    /**
     * Set in the constructor to 128 short of pitchLength; players are kept inside it by clamps,
     * and the ball with |x| past it has crossed a goal line.
     */
    public int goalLine;
    /**
     * Half-width of the pitch in y; the ball with |y| past it is out for a throw-in.
     */
    public int touchLine = 1600;
    /**
     * Goal mouth: a goal needs |y| below postY and height below crossbarZ as the ball crosses the
     * line.
     */
    public int postY = 320;
    public int crossbarZ = 480;
    /**
     * Depth of each box from its goal line, also used as the box's half-width in y and as the
     * keeper's reach for a loose ball.
     */
    public int boxDepth = 700;
    /**
     * States set for timed actions; think and move treat any state above c.stateMoving as busy.
     */
    public int stateSliding = 2;
    public int stateFallen = 3;
    public int stateDiving = 4;
    /**
     * Elapsed match time in milliseconds, 50 per frame.
     */
    public int matchTime;
    /**
     * Actor holding the ball, or 0 when it is loose (0 is the ball itself).
     */
    public int owner;
    /**
     * Last player to release the ball; checkBall stops him taking it back until kickTimer passes
     * 8.
     */
    public int lastKicker;
    /**
     * Team that last touched the ball; the other team gets the throw-in, corner or goal kick when
     * it goes out.
     */
    public int lastTouchTeam;
    /**
     * Frames left before takeRestart runs; while above 0, step moves nobody.
     */
    public int restartTimer;
    /**
     * Side and spot of the pending set piece, stored by restart for takeRestart.
     */
    public int restartTeam;
    public int restartX;
    public int restartY;
    public boolean restartKickOff;
    /**
     * Team whose players show the celebration animation after scoring, or -1; kickOff sets it back
     * to -1.
     */
    public int celebratingTeam = -1;
    /**
     * Fire state on the previous userControl call, so a slide starts once per press, not every
     * frame it is held.
     */
    public boolean fireHeld;
    /**
     * Per team, the nearest non-keeper on the pitch and not fallen, relative to the ball,
     * refreshed each step.
     */
    public int[] chaser = new int[2];
    /**
     * Squad place per actor: 0 keeper, 1-4 outfield spots in the formation tables, above 4
     * reserves kept off the pitch.
     */
    public int[] actorPlace = new int[26];
    // outfield places 1-4 of formations 1-7, for the side that attacks towards +x
    public int[] formationX = {-2000, -1100, -1100, -300, -1900, -1900, -600, -600, -1900, -1900, -1000, -300,
        -1900, -1100, -400, -400, -2000, -1900, -1900, -500, -1900, -800, -700, -800, -1600, -1600, -500, -300};
    /**
     * Pairs with formationX at index (shape - 1) * 4 + place - 1; e.g. shape 2, place 3 is index
     * 6, giving (-600, -700), with x negated for the away side by facing.
     */
    public int[] formationY = {0, -900, 900, 0, -700, 700, -700, 700, -700, 700, 0, 0,
        0, 0, -700, 700, 0, -1000, 1000, 0, 0, -1000, 0, 1000, -500, 500, -900, 900};

    public SoccerMatch(SoccerCanvas canvas) {
        c = canvas;
        goalLine = c.pitchLength - 128;
    }

    /**
     * Attacking direction along x: +1 for home, -1 for away; multiplying by it mirrors home-side
     * numbers for the away side.
     */
    public final int facing(int team) {
        if (team == 0) {
            return 1;
        }
        return -1;
    }

    public final int userSide() {
        if (c.userIsHome) {
            return 0;
        }
        return 1;
    }

    /**
     * True for squad place 0, the goalkeeper, whatever the actor's index.
     */
    public final boolean isKeeper(int actor) {
        return actorPlace[actor] == 0;
    }

    // item 1 of the match menu: a new match, or the one in progress again
    public final void play() {
        // Keys are cleared so a press used in the menu does not carry into play.
        c.clearAllKeys();
        if (!c.matchInProgress) {
            start();
        } else {
            resume();
        }
        c.screen = "match";
    }

    public final void start() {
        c.loadingFlagIds[0] = c.teamPick[0];
        c.loadingFlagIds[1] = c.teamPick[1];
        c.loadingCaptions[0] = c.textLines[c.teamPick[0]];
        c.loadingCaptions[1] = c.textLines[c.teamPick[1]];
        c.loadMatchImages(true);
        c.clearMatchEvents();
        c.setupMatchCamera();
        // The ball is actor 0, set up as team 0 facing +x.
        c.initActor(0, 1, 0, 0, 0);
        for (int actor = 1; actor <= 22; actor++) {
            // Actors 1-11 are team 0 and 12-22 team 1; e.g. actor 12 gives (12 - 1) / 11 = 1.
            int team = (actor - 1) / 11;
            c.initActor(team, facing(team), actor, 0, 0);
            // Squad places 0-4 start on the pitch; later places are reserves, hidden until
            // substituted in.
            actorPlace[actor] = c.actorSquadIndex[actor] - 1;
            c.actorOnPitch[actor] = actorPlace[actor] <= 4;
            c.actorVisible[actor] = c.actorOnPitch[actor];
        }
        c.actorVisible[0] = true;
        c.actorSortKey[23] = 23;
        c.syncPlayerStats(0);
        for (int actor = 1; actor <= 22; actor++) {
            // Top speed from the fifth stat: a stat of 5 gives 300 + 100 = 400, and computer-side
            // players add 10 per skill level.
            c.actorMaxSpeed[actor] = 300 + c.actorStat5[actor] * 20;
            if (c.actorTeam[actor] != userSide()) {
                c.actorMaxSpeed[actor] += c.skillLevel * 10;
            }
        }
        c.matchScore[0] = 0;
        c.matchScore[1] = 0;
        matchTime = 0;
        c.matchInProgress = true;
        // Home kicks off; kickOff also places every player and the ball.
        kickOff(0);
    }

    public final void pause() {
        c.syncPlayerStats(1);
        c.matchMenuSel = 1;
        c.screen = "matchmenu";
    }

    public final void resume() {
        c.syncPlayerStats(0);
        c.readSubstitution();
        // two reserves swapped: nobody on the pitch goes off, so nobody comes on
        if (c.subInPlayer > 0 && !c.actorOnPitch[c.subOutPlayer]) {
            c.clearSubstitution(c.actorTeam[c.subOutPlayer]);
        }
        if (c.subInPlayer > 0) {
            // The incoming reserve's index is his squad slot plus 11 for the away side; he takes
            // the outgoing player's spot, place and, if held, the ball.
            int out = c.subOutPlayer;
            int team = c.actorTeam[out];
            int in = c.subInPlayer + 11 * team;
            c.actorOnPitch[in] = true;
            c.actorVisible[in] = true;
            c.actorX[in] = c.actorX[out];
            c.actorY[in] = c.actorY[out];
            actorPlace[in] = actorPlace[out];
            c.actorOnPitch[out] = false;
            c.actorVisible[out] = false;
            if (owner == out) {
                owner = in;
            }
            c.clearSubstitution(team);
            c.showMessage(c.textLines[80], 30);
        }
        // Homes are recomputed so a formation chosen in the menu and the new player's place take
        // effect.
        setHomes();
    }

    // the match left from the pause menu ends there
    public final void abandon() {
        c.matchInProgress = false;
        c.syncPlayerStats(1);
        c.loadMatchImages(false);
    }

    public final void finish() {
        c.syncPlayerStats(1);
        c.loadMatchImages(false);
        // a key still held from the match does not pass the result by
        c.clearAllKeys();
        c.showResult();
        c.matchMenuSel = 1;
        c.screen = "matchmenu";
        // In the cup, the round's other fixtures are played out and the cup screen replaces the
        // match menu set just above.
        if (!c.friendlyMode) {
            playRound();
            c.screen = "eurocup";
        }
    }

    // the cup: the user's result and the round's other fixtures, then the next round
    public final void playRound() {
        int[] goals = new int[2];
        // One fixture per pair of teams left; fixtures[0] and fixtures[1] hold the two sides of
        // each.
        for (int fixture = 0; fixture < c.teamsLeft / 2; fixture++) {
            if (c.fixtures[0][fixture] == c.userTeam | c.fixtures[1][fixture] == c.userTeam) {
                goals[0] = c.matchScore[0];
                goals[1] = c.matchScore[1];
                // a tie needs a winner: decided as simulateScore decides one
                if (goals[0] == goals[1]) {
                    // Two random draws are compared; equal draws give the goal to the second side.
                    if (c.randomRange(90) > c.randomRange(90)) {
                        goals[0]++;
                    } else {
                        goals[1]++;
                    }
                }
            } else {
                // Fixtures without the user get both scores from simulateScore.
                c.simulateScore(goals, true);
            }
            c.fixtureScores[0][fixture] = goals[0];
            c.fixtureScores[1][fixture] = goals[1];
        }
        c.cupRound++;
        c.setupRound(c.cupRound);
    }

    /**
     * Fills the home spots that the AI drifts around and kickOff places players on; reserves, with
     * place above 4, keep what they had.
     */
    public final void setHomes() {
        for (int actor = 1; actor <= 22; actor++) {
            int team = c.actorTeam[actor];
            int place = actorPlace[actor];
            if (place == 0) {
                // The keeper's home is 150 in front of his own goal line, e.g. -(goalLine - 150)
                // for home.
                c.actorHomeX[actor] = -facing(team) * (goalLine - 150);
                c.actorHomeY[actor] = 0;
            } else if (place <= 4) {
                // The computer side always uses formation 1; only the user's side uses the chosen
                // formationIndex.
                int shape = 1;
                if (team == userSide()) {
                    shape = c.formationIndex;
                }
                // Table x is for the side attacking +x, so facing mirrors it for the away side; y
                // is not mirrored.
                c.actorHomeX[actor] = facing(team) * formationX[(shape - 1) * 4 + place - 1];
                c.actorHomeY[actor] = formationY[(shape - 1) * 4 + place - 1];
            }
        }
    }

    public final void kickOff(int team) {
        c.resetOutfield();
        setHomes();
        int kicker = 0;
        // kicker ends as the highest-index outfield player of the kicking side on the pitch, since
        // each later match overwrites it.
        for (int actor = 1; actor <= 22; actor++) {
            c.actorX[actor] = c.actorHomeX[actor];
            c.actorY[actor] = c.actorHomeY[actor];
            c.actorVelX[actor] = 0;
            c.actorVelY[actor] = 0;
            c.actorFacingX[actor] = facing(c.actorTeam[actor]);
            c.actorFacingY[actor] = 0;
            if (c.actorTeam[actor] == team && c.actorOnPitch[actor] && actorPlace[actor] > 0) {
                kicker = actor;
            }
        }
        placeBall(0, 0);
        celebratingTeam = -1;
        // With no outfield player left, the ball stays loose on the centre spot.
        if (kicker > 0) {
            // The kicker stands 110 behind the centre spot in his own half, e.g. x = -110 for
            // home, and holds the ball at once.
            c.actorX[kicker] = -facing(team) * 110;
            c.actorY[kicker] = 0;
            owner = kicker;
        }
        lastTouchTeam = team;
        // kickTimer starts above the 6 frames that the computer's shot and pass checks wait for.
        c.kickTimer = 10;
        whistle();
    }

    public final void whistle() {
        c.startChannel(2, c.musicVolume, 1);
    }

    /**
     * Puts the ball at rest on the ground at (x, y) and frees it from any holder.
     */
    public final void placeBall(int x, int y) {
        owner = 0;
        c.actorX[0] = x;
        c.actorY[0] = y;
        c.actorZ[0] = 0;
        c.actorSpeedX[0] = 0;
        c.actorSpeedY[0] = 0;
        c.actorSpeedZ[0] = 0;
    }

    /**
     * Schedules a set piece: play freezes for delay frames, then takeRestart gives the ball to
     * team at (x, y), or runs a kick-off when kickOff is set. Speed and pass target are cleared
     * now, but the ball stays where it is until then.
     */
    public final void restart(int team, int x, int y, boolean kickOff, int delay) {
        restartTeam = team;
        restartX = x;
        restartY = y;
        restartKickOff = kickOff;
        restartTimer = delay;
        owner = 0;
        c.actorSpeedX[0] = 0;
        c.actorSpeedY[0] = 0;
        c.passTarget[0] = 0;
    }

    public final void takeRestart() {
        if (restartKickOff) {
            kickOff(restartTeam);
            return;
        }
        placeBall(restartX, restartY);
        // The keeper may take it only when the spot lies within boxDepth of a goal line, as a goal
        // kick at goalLine - 250 does.
        int taker = nearestTo(restartTeam, restartX, restartY, SoccerCanvas.abs(restartX) > goalLine - boxDepth);
        int f = facing(restartTeam);
        for (int actor = 1; actor <= 22; actor++) {
            // the other side stands back, into the pitch by the goal line
            if (c.actorOnPitch[actor] && c.actorTeam[actor] != restartTeam && c.distanceTo(actor, restartX, restartY) < 400) {
                // Moves 400 towards the restarting side's attack, or 400 back when that would
                // cross a goal line; e.g. for a home corner at goalLine - 60, a defender 100 from
                // the line would pass goalLine, so he steps back 400.
                c.actorX[actor] += SoccerCanvas.abs(c.actorX[actor] + f * 400) > goalLine ? -f * 400 : f * 400;
            }
        }
        // The taker stands 110 behind the ball, facing the attack, and holds it.
        c.actorX[taker] = restartX - f * 110;
        c.actorY[taker] = restartY;
        c.actorFacingX[taker] = f;
        c.actorFacingY[taker] = 0;
        owner = taker;
        lastTouchTeam = restartTeam;
        c.kickTimer = 10;
    }

    /**
     * Scans the team's eleven actor slots for the closest one on the pitch and not fallen,
     * skipping keepers unless withKeeper; ties keep the lower index, and 0 is returned when nobody
     * qualifies.
     */
    public final int nearestTo(int team, int x, int y, boolean withKeeper) {
        int best = 0;
        int bestDistance = 0x7fffffff;
        for (int actor = 1 + team * 11; actor <= 11 + team * 11; actor++) {
            if (c.actorOnPitch[actor] && (withKeeper | !isKeeper(actor)) && c.actorState[actor] != stateFallen) {
                int d = c.distanceTo(actor, x, y);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = actor;
                }
            }
        }
        return best;
    }

    /**
     * Pause is checked before stepping, so a paused frame changes nothing; finish runs after draw,
     * so the final frame is shown first.
     */
    public final void frame() {
        if (c.softRightPressed()) {
            c.clearAllKeys();
            pause();
            return;
        }
        step();
        draw();
        if (!c.matchInProgress) {
            finish();
        }
    }

    public final void step() {
        // At 50 ms a frame, a 5-minute setting ends at 300000 ms, that is after 6000 frames.
        matchTime += 50;
        if (matchTime >= c.durationMinutes[c.durationIndex] * 60000) {
            matchTime = c.durationMinutes[c.durationIndex] * 60000;
            c.matchInProgress = false;
            whistle();
            return;
        }
        c.advanceAnim();
        // During a set-piece wait only animation advances; the frame that reaches 0 takes the
        // restart but still moves nobody.
        if (restartTimer > 0) {
            restartTimer--;
            if (restartTimer == 0) {
                takeRestart();
            }
            return;
        }
        c.kickTimer++;
        // Chasers are found first because the user's chaser is the default controlled actor.
        chaser[0] = nearestTo(0, c.actorX[0], c.actorY[0], false);
        chaser[1] = nearestTo(1, c.actorX[0], c.actorY[0], false);
        c.controlledActor[0] = chaser[userSide()];
        // Control priority, lowest to highest: the user's chaser, the user's outfield player with
        // the ball, then a team-mate a pass is aimed at.
        if (owner > 0 && c.actorTeam[owner] == userSide() && !isKeeper(owner)) {
            c.controlledActor[0] = owner;
        }
        if (c.passTarget[0] > 0 && c.actorTeam[c.passTarget[0]] == userSide()) {
            c.controlledActor[0] = c.passTarget[0];
        }
        // Players act in index order, so home players think and move before away players each
        // frame.
        for (int actor = 1; actor <= 22; actor++) {
            if (c.actorOnPitch[actor]) {
                think(actor);
                move(actor);
            }
        }
        // The ball moves after every player, then checkBall judges its new position.
        moveBall();
        checkBall();
    }

    public final void think(int actor) {
        // Step and steering speed are cleared each frame, so an actor gets no drive unless set
        // below.
        c.actorStepX[actor] = 0;
        c.actorStepY[actor] = 0;
        c.actorSpeedX[actor] = 0;
        c.actorSpeedY[actor] = 0;
        // Busy actors are left to move, which counts them down.
        if (c.actorState[actor] > c.stateMoving) {
            return;
        }
        if (actor == c.controlledActor[0]) {
            userControl(actor);
            return;
        }
        if (isKeeper(actor)) {
            keeper(actor);
        } else {
            outfield(actor);
        }
        // The computer's target becomes steering here; the user's actor skips this and moves by
        // keys alone.
        c.steerToTarget(actor);
        c.updateDirection(0, actor);
        c.updateDirection(1, actor);
    }

    public final void userControl(int actor) {
        // Up is +y; with opposite keys both down, the later check, down or right, wins.
        if (c.isKeyDown(c.boundUpKey)) {
            c.actorStepY[actor] = 1;
        }
        if (c.isKeyDown(c.boundDownKey)) {
            c.actorStepY[actor] = -1;
        }
        if (c.isKeyDown(c.boundLeftKey)) {
            c.actorStepX[actor] = -1;
        }
        if (c.isKeyDown(c.boundRightKey)) {
            c.actorStepX[actor] = 1;
        }
        boolean fire = c.isKeyDown(c.boundFireKey) | c.isKeyDown(c.keyCodeFire);
        // Holding fire charges power up to 32; letting go below 15 passes, at 15 or more shoots
        // with the up/down key as aim, e.g. a 10-frame hold passes and a 20-frame hold shoots.
        if (owner == actor) {
            if (fire) {
                if (c.actorShotPower[actor] < 32) {
                    c.actorShotPower[actor]++;
                }
            } else if (c.actorShotPower[actor] > 0) {
                if (c.actorShotPower[actor] < 15) {
                    pass(actor);
                } else {
                    shoot(actor, c.actorStepY[actor]);
                }
            }
        } else {
            // Without the ball, power is dropped and only a fresh press, fire now but not on the
            // last call, starts a slide in the facing direction.
            c.actorShotPower[actor] = 0;
            if (fire & !fireHeld) {
                slide(actor, c.actorFacingX[actor], c.actorFacingY[actor]);
            }
        }
        fireHeld = fire;
    }

    public final void outfield(int actor) {
        int team = c.actorTeam[actor];
        int f = facing(team);
        if (owner == actor) {
            // the computer dribbles to goal, then shoots or passes
            c.actorTargetX[actor] = f * goalLine;
            // Target y is 3/4 of the current y, easing the run towards the middle.
            c.actorTargetY[actor] = c.actorY[actor] * 3 / 4;
            int toGoal = SoccerCanvas.abs(f * goalLine - c.actorX[actor]);
            // A shot needs more than 6 frames since the last kick and the goal within 1200 + 60
            // per skill level; then each frame has an 8 + 3 * skill percent chance, e.g. 14
            // percent within 1320 at skill 2.
            if (c.kickTimer > 6 && toGoal < 1200 + c.skillLevel * 60 && c.randomRange(100) < 8 + c.skillLevel * 3) {
                shoot(actor, c.randomRange(3) - 1);
            } else if (c.kickTimer > 6 && opponentAhead(actor) && c.randomRange(100) < 6 + c.skillLevel * 3) {
                pass(actor);
            }
            return;
        }
        // The chaser, or the player a pass is aimed at, goes for the ball unless his own side
        // already holds it.
        if ((actor == chaser[team] | actor == c.passTarget[0]) && (owner == 0 || c.actorTeam[owner] != team)) {
            // run to where the ball is going
            c.actorTargetX[actor] = c.actorX[0] + (c.actorSpeedX[0] >> 3);
            c.actorTargetY[actor] = c.actorY[0] + (c.actorSpeedY[0] >> 3);
            // Against a non-keeper holder within 230, a slide starts with 1 + skill percent per
            // frame; its x aim is pushed up to miss either side, where miss = (7 - skill) * 30,
            // e.g. 150 at skill 2.
            if (owner > 0 && c.actorTeam[owner] != team && !isKeeper(owner) && c.distance(actor, owner) < 230
                    && c.randomRange(100) < 1 + c.skillLevel) {
                int miss = (7 - c.skillLevel) * 30;
                slide(actor, c.actorX[0] + c.randomRange(miss * 2) - miss - c.actorX[actor], c.actorY[0] - c.actorY[actor]);
            }
            return;
        }
        // Everyone else keeps shape: home spot plus half the ball's x, 500 further forward when
        // his side has the ball, and a third of the ball's y, kept 200 inside the lines; e.g. home
        // x -1100 with the ball at 1000 held by his side gives -100.
        int shift = c.actorX[0] / 2;
        if (owner > 0 && c.actorTeam[owner] == team) {
            shift += f * 500;
        }
        c.actorTargetX[actor] = clamp(c.actorHomeX[actor] + shift, goalLine - 200);
        c.actorTargetY[actor] = clamp(c.actorHomeY[actor] + c.actorY[0] / 3, touchLine - 200);
    }

    /**
     * Checks the other team's eleven slots, 12-22 for home and 1-11 for away, for one on the pitch
     * within 350 and further along this actor's attacking direction.
     */
    public final boolean opponentAhead(int actor) {
        int team = c.actorTeam[actor];
        for (int other = 12 - team * 11; other <= 22 - team * 11; other++) {
            if (c.actorOnPitch[other] && c.distance(actor, other) < 350
                    && (c.actorX[other] - c.actorX[actor]) * facing(team) > 0) {
                return true;
            }
        }
        return false;
    }

    public final void keeper(int actor) {
        int team = c.actorTeam[actor];
        int f = facing(team);
        if (owner == actor) {
            // Holding the ball, the keeper stands still and passes it out once actionTimer passes
            // 20, on the 21st frame.
            c.actorTargetX[actor] = c.actorX[actor];
            c.actorTargetY[actor] = c.actorY[actor];
            c.actorActionTimer[actor]++;
            if (c.actorActionTimer[actor] > 20) {
                c.actorActionTimer[actor] = 0;
                pass(actor);
            }
            return;
        }
        // Otherwise he keeps his home x and follows a third of the ball's y, kept within postY -
        // 60 of the centre.
        c.actorTargetX[actor] = c.actorHomeX[actor];
        c.actorTargetY[actor] = clamp(c.actorY[0] / 3, postY - 60);
        int fromGoal = SoccerCanvas.abs(-f * goalLine - c.actorX[0]);
        // A loose ball within boxDepth of his goal line in x and within boxDepth of the centre in
        // y draws him out to it.
        if (owner == 0 && fromGoal < boxDepth && SoccerCanvas.abs(c.actorY[0]) < boxDepth) {
            c.actorTargetX[actor] = c.actorX[0];
            c.actorTargetY[actor] = c.actorY[0];
        }
        // the ball in reach: catch it, or dive for it
        if (c.actorZ[0] < crossbarZ && c.distance(actor, 0) < 170 && c.kickTimer > 2
                && (owner == 0 || c.actorTeam[owner] != team)) {
            // Reach needs the ball below the crossbar, within 170, more than 2 frames past the
            // last kick and not held by his own side; the user's keeper catches at 70 percent, the
            // computer's at 45 + 7 * skill, e.g. 59 at skill 2.
            int sure = 70;
            if (team != userSide()) {
                sure = 45 + c.skillLevel * 7;
            }
            if (c.randomRange(100) < sure) {
                // checkBall's pick-up skips keepers, so this catch is how a keeper gets the ball
                // in play.
                placeBall(c.actorX[0], c.actorY[0]);
                owner = actor;
                lastTouchTeam = team;
                c.actorActionTimer[actor] = 0;
                c.actorFacingX[actor] = f;
            } else {
                // A miss becomes a 12-frame dive towards the ball's side in y.
                c.setActorState(actor, stateDiving);
                c.actorActionTimer[actor] = 12;
                c.actorFacingY[actor] = c.actorY[0] > c.actorY[actor] ? 1 : -1;
            }
        }
    }

    public final void slide(int actor, int dx, int dy) {
        // Long products keep large offsets from overflowing; a zero offset falls back to a slide
        // along the actor's attacking direction.
        int length = SoccerCanvas.isqrt((long) dx * dx + (long) dy * dy);
        if (length == 0) {
            dx = facing(c.actorTeam[actor]);
            length = 1;
        }
        c.setActorState(actor, stateSliding);
        c.actorActionTimer[actor] = 10;
        // Velocity is the unit direction times 8/5 of top speed: dx 300, dy 400 and top speed 400
        // give length 500 and velocity (384, 512).
        c.actorVelX[actor] = dx * c.actorMaxSpeed[actor] * 8 / 5 / length;
        c.actorVelY[actor] = dy * c.actorMaxSpeed[actor] * 8 / 5 / length;
        c.actorFacingX[actor] = SoccerCanvas.sign(dx);
        c.actorFacingY[actor] = SoccerCanvas.sign(dy);
        // tackleTime 0 marks a slide that has neither won the ball nor fouled yet.
        c.actorTackleTime[actor] = 0;
    }

    /**
     * Shared by shots and passes: frees the ball, restarts kickTimer so catch and pick-up waits
     * count from this kick, and records the kicker and his team.
     */
    public final void release(int actor) {
        owner = 0;
        c.kickTimer = 0;
        lastKicker = actor;
        lastTouchTeam = c.actorTeam[actor];
        c.actorShotPower[actor] = 0;
        c.actorActionTimer[actor] = 0;
    }

    public final void shoot(int actor, int aim) {
        int power = c.actorShotPower[actor];
        // Computer shots take a random power in place of a charged one.
        if (actor != c.controlledActor[0]) {
            power = 16 + c.randomRange(14);
        }
        release(actor);
        c.passTarget[0] = 0;
        // The ball's facing points the shot at the attacked goal before kickBall runs.
        c.actorFacingX[0] = facing(c.actorTeam[actor]);
        c.actorAimsAtGoal[0] = 1;
        c.kickBall(0);
        // After kickBall, y speed gets the aim (-1, 0 or 1 times postY * 6 / 5, i.e. 384) plus a
        // random spread of up to 300 either way scaled by (12 - stat6) / 8, so stat6 12 removes
        // the spread and stat6 4 keeps it whole.
        int spread = c.randomRange(600) - 300;
        c.actorSpeedY[0] += aim * postY * 6 / 5 + spread * (12 - c.actorStat6[actor]) / 8;
        // Lift scales by (power - 10) / 22: full at 32, 5/22 at the 15 that a user shot needs.
        c.actorSpeedZ[0] = c.actorSpeedZ[0] * (power - 10) / 22;
    }

    public final void pass(int actor) {
        int team = c.actorTeam[actor];
        int target = 0;
        int best = 0x7fffffff;
        // Candidates start at the team's second actor slot, skipping the passer and anyone off the
        // pitch.
        for (int mate = 2 + team * 11; mate <= 11 + team * 11; mate++) {
            if (mate != actor && c.actorOnPitch[mate]) {
                // nearest, and further forward is better
                int score = c.distance(actor, mate) - (c.actorX[mate] - c.actorX[actor]) * facing(team);
                // e.g. a mate 600 away and 400 ahead scores 200 and beats one 300 away and 200
                // behind, who scores 500.
                if (score < best) {
                    best = score;
                    target = mate;
                }
            }
        }
        // Power is read before release clears it.
        int power = c.actorShotPower[actor];
        release(actor);
        c.actorAimsAtGoal[0] = 0;
        c.passTarget[0] = target;
        // The ball's speed is set to the offset from ball to receiver before kickBall is called.
        c.actorSpeedX[0] = c.actorX[target] - c.actorX[0];
        c.actorSpeedY[0] = c.actorY[target] - c.actorY[0];
        c.kickBall(0);
        // A charged user pass, power 1-14, scales lift by power / 15; an uncharged pass keeps
        // kickBall's lift.
        if (power > 0) {
            c.actorSpeedZ[0] = c.actorSpeedZ[0] * power / 15;
        }
    }

    public final void move(int actor) {
        // A slide coasts on its own velocity, losing 1/8 each frame, and checks for a tackle every
        // frame.
        if (c.actorState[actor] == stateSliding) {
            c.actorX[actor] += c.actorVelX[actor] >> 4;
            c.actorY[actor] += c.actorVelY[actor] >> 4;
            c.actorVelX[actor] -= c.actorVelX[actor] >> 3;
            c.actorVelY[actor] -= c.actorVelY[actor] >> 3;
            tackle(actor);
        }
        // Busy states run down actionTimer and return to idle at 0.
        if (c.actorState[actor] > c.stateMoving) {
            c.actorActionTimer[actor]--;
            if (c.actorActionTimer[actor] <= 0) {
                c.setActorState(actor, c.stateIdle);
            }
        } else {
            // Velocity eases a quarter of the way to step times top speed; the shift binds after
            // the minus, so (target - vel) >> 2 is added. From rest at speed 400: vel 100 then
            // 175, moving 6 then 10 a frame.
            int stepX = c.actorStepX[actor];
            int stepY = c.actorStepY[actor];
            int speed = c.actorMaxSpeed[actor];
            if (owner == actor) {
                // Carrying the ball costs 1/8 of top speed.
                speed = speed * 7 / 8;
            }
            c.actorVelX[actor] += stepX * speed - c.actorVelX[actor] >> 2;
            c.actorVelY[actor] += stepY * speed - c.actorVelY[actor] >> 2;
            // Position adds vel >> 4 plus a quarter of the actor's speed field, which think clears
            // at the start of each frame.
            c.actorX[actor] += (c.actorVelX[actor] >> 4) + (c.actorSpeedX[actor] >> 2);
            c.actorY[actor] += (c.actorVelY[actor] >> 4) + (c.actorSpeedY[actor] >> 2);
            // Facing changes only while stepping, so an idle player keeps his last direction.
            if (stepX != 0 | stepY != 0) {
                c.actorFacingX[actor] = stepX;
                c.actorFacingY[actor] = stepY;
                c.actorState[actor] = c.stateMoving;
            } else {
                c.actorState[actor] = c.stateIdle;
            }
        }
        // Players stay within pitchLength in x and up to 150 past the touchlines in y.
        c.actorX[actor] = clamp(c.actorX[actor], c.pitchLength);
        c.actorY[actor] = clamp(c.actorY[actor], touchLine + 150);
    }

    // a slide that reaches the ball wins it; one that reaches the player instead is a foul
    public final void tackle(int actor) {
        int team = c.actorTeam[actor];
        // a keeper with the ball in his hands is not tackled
        if (owner > 0 && isKeeper(owner)) {
            return;
        }
        // Winning the ball needs it below height 100, within 110, and not held by the slider or a
        // team-mate.
        boolean onBall = c.actorZ[0] < 100 && c.distance(actor, 0) < 110;
        if (onBall && owner != actor && (owner == 0 || c.actorTeam[owner] != team)) {
            owner = 0;
            lastTouchTeam = team;
            lastKicker = actor;
            c.kickTimer = 0;
            // The ball flies off at 3 times the slide velocity, and tackleTime 1 stops this slide
            // fouling later.
            c.actorSpeedX[0] = c.actorVelX[actor] * 3;
            c.actorSpeedY[0] = c.actorVelY[actor] * 3;
            c.actorTackleTime[actor] = 1;
            return;
        }
        // A slide that has not won the ball and reaches an opposing holder within 90 is a foul.
        if (owner > 0 && c.actorTeam[owner] != team && c.actorTackleTime[actor] == 0 && c.distance(actor, owner) < 90) {
            foul(actor, owner);
        }
    }

    public final void foul(int actor, int victim) {
        // The victim falls for 15 frames; his side gets a free kick where the ball is, pulled 100
        // inside the lines, after 20 frames; a booking follows when randomRange(2) gives 0.
        c.actorTackleTime[actor] = 1;
        c.setActorState(victim, stateFallen);
        c.actorActionTimer[victim] = 15;
        c.showMessage(c.textLines[77], 20);
        restart(c.actorTeam[victim], clamp(c.actorX[0], goalLine - 100), clamp(c.actorY[0], touchLine - 100), false, 20);
        if (c.randomRange(2) == 0) {
            book(actor);
        }
    }

    public final void book(int actor) {
        c.actorYellowCards[actor]++;
        c.showMessage(c.textLines[78], 30);
        // A second yellow sends him off: red card, off the pitch and hidden, with nobody brought
        // on for him.
        if (c.actorYellowCards[actor] >= 2) {
            c.actorRedCards[actor] = 1;
            c.actorOnPitch[actor] = false;
            c.actorVisible[actor] = false;
            c.showMessage(c.textLines[79], 30);
        }
    }

    public final void moveBall() {
        // A held ball is placed at the holder's feet each frame with every speed cleared.
        if (owner > 0) {
            c.placeBallAtFeet(owner);
            c.actorZ[0] = 0;
            c.actorSpeedX[0] = 0;
            c.actorSpeedY[0] = 0;
            c.actorSpeedZ[0] = 0;
            return;
        }
        // Speeds are 32 times the position change per frame.
        c.actorX[0] += c.actorSpeedX[0] >> 5;
        c.actorY[0] += c.actorSpeedY[0] >> 5;
        c.actorZ[0] += c.actorSpeedZ[0] >> 5;
        // In the air, gravity takes 800 from vertical speed each frame and no rolling friction
        // applies.
        if (c.actorZ[0] > 0) {
            c.actorSpeedZ[0] -= 800;
            return;
        }
        // on the ground: bounce, then roll to a stop
        c.actorZ[0] = 0;
        // Landing faster than 1600 downwards bounces with 2/5 of the speed, e.g. -4000 becomes
        // 1600 upwards; slower landings stop bouncing.
        if (c.actorSpeedZ[0] < -1600) {
            c.actorSpeedZ[0] = -c.actorSpeedZ[0] * 2 / 5;
        } else {
            c.actorSpeedZ[0] = 0;
        }
        // On the ground, the ball loses 1/32 of its speed a frame.
        c.actorSpeedX[0] -= c.actorSpeedX[0] >> 5;
        c.actorSpeedY[0] -= c.actorSpeedY[0] >> 5;
    }

    public final void checkBall() {
        int x = c.actorX[0];
        int y = c.actorY[0];
        if (SoccerCanvas.abs(x) > goalLine) {
            if (SoccerCanvas.abs(y) < postY && c.actorZ[0] < crossbarZ) {
                // Past the +x line the goal is home's (side 0), past -x it is away's.
                goal(x > 0 ? 0 : 1);
                return;
            }
            // goal kick for the defending side, corner for the attacking one
            int defender = x > 0 ? 1 : 0;
            // The side that did not touch it last restarts: a goal kick 250 out in front of the
            // goal if it defends that end, else a corner 60 in from the flag; e.g. away touches it
            // over +x, so home, attacking there, takes a corner.
            int restartSide = 1 - lastTouchTeam;
            if (restartSide == defender) {
                restart(restartSide, SoccerCanvas.sign(x) * (goalLine - 250), 0, false, 15);
            } else {
                restart(restartSide, SoccerCanvas.sign(x) * (goalLine - 60), SoccerCanvas.sign(y) * (touchLine - 60), false, 15);
            }
            return;
        }
        if (SoccerCanvas.abs(y) > touchLine) {
            // Over a touchline it is a throw-in for the other side at the ball's x, 60 inside the
            // line.
            restart(1 - lastTouchTeam, x, SoccerCanvas.sign(y) * (touchLine - 60), false, 15);
            return;
        }
        // A loose ball below 300 goes to the first non-busy non-keeper within 90 in index order,
        // so a home player wins a tie; the last kicker waits until kickTimer passes 8.
        if (owner == 0 && c.actorZ[0] < 300) {
            for (int actor = 1; actor <= 22; actor++) {
                if (c.actorOnPitch[actor] && c.actorState[actor] <= c.stateMoving && c.distance(actor, 0) < 90
                        && (actor != lastKicker || c.kickTimer > 8) && !isKeeper(actor)) {
                    owner = actor;
                    lastTouchTeam = c.actorTeam[actor];
                    c.passTarget[0] = 0;
                    c.actorShotPower[actor] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Scores for side, starts the celebration and schedules the other side's kick-off after 40
     * frames; kickOff ends the celebration.
     */
    public final void goal(int side) {
        c.matchScore[side]++;
        c.showMessage(c.textLines[76], 40);
        whistle();
        celebratingTeam = side;
        restart(1 - side, 0, 0, true, 40);
    }

    /**
     * Limits value to [-limit, limit], with limit taken as non-negative.
     */
    public final int clamp(int value, int limit) {
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    // screen position of a pitch point in c.projX, c.projY
    public final void toScreen(int x, int y, int z) {
        // Pitch units are divided by 8; y goes as the third axis and height as the second.
        c.project(x >> 3, z >> 3, y >> 3);
    }

    /**
     * The first end's projection is copied out before the second call overwrites projX and projY.
     */
    public final void line(int x1, int y1, int z1, int x2, int y2, int z2) {
        toScreen(x1, y1, z1);
        int sx = c.projX;
        int sy = c.projY;
        toScreen(x2, y2, z2);
        c.drawShape(0, sx, sy, c.projX, c.projY);
    }

    public final void draw() {
        if (!c.offscreenReady) {
            return;
        }
        Graphics g = c.offGraphics;
        // The camera follows the ball: its x, and its y pulled back by 900, both after dividing by
        // 8.
        c.camX = c.actorX[0] >> 3;
        c.camZ = (c.actorY[0] >> 3) - 900;
        g.setClip(0, 0, c.screenW, c.screenH);
        g.setColor(40, 140, 40);
        g.fillRect(0, 0, c.screenW, c.screenH);
        // The crowd strip sits on the screen y of a point 250 past the +y touchline, tiled from
        // -(camX mod width) so it scrolls with the camera; a zero width skips it.
        toScreen(0, touchLine + 250, 0);
        int crowdY = c.projY;
        int crowdW = c.imageWidth(13);
        if (crowdW > 0) {
            for (int x = -SoccerCanvas.mod(c.camX, crowdW); x < c.screenW; x += crowdW) {
                c.drawImage(13, x, crowdY, c.anchorBottomLeft);
            }
        }
        g.setColor(255, 255, 255);
        // Touchlines and halfway line, then for each end its goal line, box, posts, crossbar and
        // net sloping back to pitchLength at ground level.
        line(-goalLine, -touchLine, 0, goalLine, -touchLine, 0);
        line(-goalLine, touchLine, 0, goalLine, touchLine, 0);
        line(0, -touchLine, 0, 0, touchLine, 0);
        for (int side = -1; side <= 1; side += 2) {
            int gx = side * goalLine;
            int bx = side * (goalLine - boxDepth);
            line(gx, -touchLine, 0, gx, touchLine, 0);
            line(gx, -boxDepth, 0, bx, -boxDepth, 0);
            line(gx, boxDepth, 0, bx, boxDepth, 0);
            line(bx, -boxDepth, 0, bx, boxDepth, 0);
            int back = side * c.pitchLength;
            line(gx, -postY, 0, gx, -postY, crossbarZ);
            line(gx, postY, 0, gx, postY, crossbarZ);
            line(gx, -postY, crossbarZ, gx, postY, crossbarZ);
            line(gx, -postY, crossbarZ, back, -postY, 0);
            line(gx, postY, crossbarZ, back, postY, 0);
            line(back, -postY, 0, back, postY, 0);
        }
        // Sprites go in the order sortActors leaves in drawOrder, slots 0-23.
        c.sortActors();
        for (int key = 0; key <= 23; key++) {
            int actor = c.drawOrder[key];
            if (c.actorVisible[actor]) {
                drawActor(actor);
            }
        }
        // HUD: a black band a font high, teams and score, match time at the right, then any
        // message in yellow.
        c.drawPowerBar(c.controlledActor[0]);
        g.setColor(0);
        g.fillRect(0, 0, c.screenW, c.fontHeight + 2);
        g.setColor(255, 255, 255);
        c.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        c.drawText(0, 2, c.fontHalf + 1, c.textLines[c.teamPick[0]] + " " + c.matchScore[0] + " - " + c.matchScore[1]
                + " " + c.textLines[c.teamPick[1]], 1);
        c.drawText(0, c.screenW - 2, c.fontHalf + 1, SoccerCanvas.formatTime(matchTime, 1, 2), -1);
        g.setColor(255, 255, 0);
        c.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        c.drawMessage();
    }

    public final void drawActor(int actor) {
        // The ground point's screen spot is stored for the actor, and image 14 is drawn centred on
        // it.
        toScreen(c.actorX[actor], c.actorY[actor], 0);
        c.actorScreenX[actor] = c.projX;
        c.actorScreenY[actor] = c.projY;
        c.drawImage(14, c.projX, c.projY, c.anchorCenter);
        if (actor == 0) {
            // The ball alone is projected again at its height, so a lofted ball rises above its
            // ground spot.
            toScreen(c.actorX[0], c.actorY[0], c.actorZ[0]);
            c.drawImage(c.ballAnim.values[0], c.projX, c.projY, c.anchorBottomCenter);
            return;
        }
        IntBuffer anim = animation(actor);
        // The frame advances every second animPhase and wraps over the animation's count.
        c.actorFrame[actor] = anim.values[(c.animPhase >> 1) % anim.count];
        // Keepers take their own colour and others their team's shirt colour before drawTile.
        if (isKeeper(actor)) {
            c.offGraphics.setColor(c.colorKeeper);
        } else {
            c.offGraphics.setColor(c.kitShirtColor[c.actorTeam[actor]]);
        }
        c.drawTile(12, c.actorFrame[actor], c.projX, c.projY);
        // The controlled actor gets a small yellow mark 27 above his ground spot.
        if (actor == c.controlledActor[0]) {
            c.offGraphics.setColor(255, 255, 0);
            c.drawShape(2, c.projX - 1, c.projY - 27, 3, 3);
        }
    }

    /**
     * Picks in order: the celebrating team, then for keepers dive, hold or idle, else fallen,
     * slide, run (dribble when holding) and stand; left means facing -x and up means facing +y.
     */
    public final IntBuffer animation(int actor) {
        boolean left = c.actorFacingX[actor] < 0;
        boolean up = c.actorFacingY[actor] > 0;
        if (c.actorTeam[actor] == celebratingTeam) {
            return up ? c.celebrateUp : c.celebrateDown;
        }
        if (isKeeper(actor)) {
            if (c.actorState[actor] == stateDiving) {
                return up ? c.keeperDiveLeft : c.keeperDiveRight;
            }
            if (owner == actor) {
                return left ? c.keeperCatchLeft : c.keeperCatchRight;
            }
            return up ? c.keeperIdleUp : c.keeperIdleDown;
        }
        if (c.actorState[actor] == stateFallen) {
            return c.playerFallen;
        }
        if (c.actorState[actor] == stateSliding) {
            return left ? c.playerSlideLeft : c.playerSlideRight;
        }
        if (c.actorState[actor] == c.stateMoving) {
            if (owner == actor) {
                return left ? c.playerDribbleLeft : c.playerDribbleRight;
            }
            return left ? c.playerRunLeft : c.playerRunRight;
        }
        return up ? c.playerStandUp : c.playerStandDown;
    }
}

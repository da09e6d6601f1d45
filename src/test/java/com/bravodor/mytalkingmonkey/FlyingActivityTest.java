/*
 * Robolectric tests for Flying, where the player swings, lets go with a press and falls onto the
 * next bar. landsIfReleasedNow simulates the fall in 10 ms steps from the stage's position and
 * speeds, and letGo waits for the swing, plays frames until that prediction matches the wanted
 * result, presses and plays the fall out. A landing scores and saves the record; a miss ends the
 * round, and Back or a tap after a second restarts it in WALK.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlyingActivityTest {
    FlyingActivity activity;
    FlyingStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(FlyingActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 480);
    }

    /** Whether letting go now, with 10 ms frames, lands on the target bar. */
    boolean landsIfReleasedNow() {
        FlyingStage.SBar bar = stage.bar[stage.bar1_index];
        float x = stage.player_x, y = stage.player_y, vy = stage.player_vy;
        // Each 10 ms step moves x by vx, adds 0.001 per ms to vy and moves y by vy, until y is
        // within 80 of the bar.
        while (y < bar.y - 80) {
            x += stage.player_vx * 10;
            vy += 0.001f * 10;
            y += vy * 10;
        }
        // Lands when x is inside the bar's half width less 5 on each side: a bar at 300, 100 wide,
        // takes x from 255 up to 345.
        int half = stage.bar_width[bar.id] / 2;
        return x >= bar.x - half + 5 && x < bar.x + half - 5;
    }

    /** Swings until letting go would (or would not) land, lets go and plays the fall. */
    void letGo(boolean land) throws Exception {
        while (stage.game_status != FlyingStage.STATUS_SWING)
            driver.frame(10);
        // At most 2000 frames, 20 seconds, of swinging to reach the wanted release point.
        for (int i = 0; i < 2000 && landsIfReleasedNow() != land; i++)
            driver.frame(10);
        driver.press(240, 400);
        assertEquals(FlyingStage.STATUS_DOWN, stage.game_status);
        for (int i = 0; i < 2000 && (stage.game_status == FlyingStage.STATUS_DOWN || stage.game_status == FlyingStage.STATUS_DOWN_WATER); i++)
            driver.frame(10);
    }

    @Test
    public void aLandingScoresAndAMissEndsTheRound() throws Exception {
        letGo(true);
        assertEquals(FlyingStage.STATUS_MOVE_BAR, stage.game_status);
        assertEquals(1, stage.flying_diem);
        assertEquals(1, StageDriver.records().getInt("flying_diemkyluc", 0));

        letGo(false);
        assertEquals(FlyingStage.STATUS_GAMEOVER, stage.game_status);
        assertEquals(1, stage.flying_diem);
        // Back at game over restarts in WALK with the score at 0, and the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(FlyingStage.STATUS_WALK, stage.game_status);
        assertEquals(0, stage.flying_diem);
    }

    @Test
    public void aPressWhileWalkingDoesNothingAndGameOverWaitsASecond() throws Exception {
        driver.tap(240, 400);
        assertEquals(FlyingStage.STATUS_WALK, stage.game_status);

        letGo(false);
        assertEquals(FlyingStage.STATUS_GAMEOVER, stage.game_status);
        // A tap right after game over is ignored; after a second of play the same tap restarts.
        driver.tap(240, 400);
        assertEquals(FlyingStage.STATUS_GAMEOVER, stage.game_status);
        driver.play(1000);
        driver.tap(240, 400);
        assertEquals(FlyingStage.STATUS_WALK, stage.game_status);
    }
}

/*
 * Robolectric tests for Fishing that cast, hook a fish, reel it in and run out the clock. nextFish
 * predicts which fish reaches the hook's column first from its x and vx, and fishUntilHooked
 * presses only when the hook will turn above that fish, then plays 10 ms frames until keo_ca shows
 * a catch. The tests also check that the clock gains time on a catch and that a fish landed after
 * time is up scores nothing.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishingActivityTest {
    FishingActivity activity;
    FishingStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(FishingActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 480);
    }

    /** The fish that reaches the hook's column (x 225..254) soonest. */
    FishingStage.SCa nextFish() {
        FishingStage.SCa next = null;
        float best = Float.MAX_VALUE;
        for (FishingStage.SCa fish : stage.ca) {
            // Time to reach the near edge of the column: 225 for a fish moving right, 254 for one
            // moving left; a fish at x 100 with vx 0.1 gives 1250. A negative time means it has
            // passed or is moving away.
            float time = ((fish.vx > 0 ? 225 : 254) - fish.x) / fish.vx;
            if (time >= 0 && time < best) {
                best = time;
                next = fish;
            }
        }
        return next;
    }

    /** Casts so that the line turns just below the next fish, until one is hooked. */
    void fishUntilHooked() throws Exception {
        // At most 3000 frames of 10 ms, 30 seconds of play.
        for (int i = 0; i < 3000 && stage.keo_ca == -1 && stage.game_status != FishingStage.STATUS_GAMEOVER; i++) {
            FishingStage.SCa fish = nextFish();
            // Depth at which the line turns: y plus v squared over 0.002 while it goes down, y
            // alone while it rises; y 300 and v 0.2 give 320.
            float turn = stage.y_luoicau + Math.max(stage.v_luoicau, 0) * stage.v_luoicau / 0.002f;
            // Presses only when the turn would come above the fish and the hook is at least 60
            // above it.
            if (fish != null && turn < fish.y && stage.y_luoicau <= fish.y - 60)
                driver.press(240, 500);
            driver.frame(10);
        }
    }

    @Test
    public void aHookedFishScoresAndTheRoundEndsWhenTheClockRunsOut() throws Exception {
        // The first press both starts the round and casts.
        driver.press(240, 500);
        assertEquals(FishingStage.STATUS_PLAY, stage.game_status);
        assertTrue(stage.tha_cau);
        fishUntilHooked();
        assertNotEquals(-1, stage.keo_ca);

        // Remembers the clock from the frame before the fish lands; a drop in timer_1s in that
        // frame is taken as one second ticking.
        int time, timer;
        do {
            time = stage.time_conlai;
            timer = stage.timer_1s;
            driver.frame(10);
        } while (stage.keo_ca != -1);
        int ticked = stage.timer_1s < timer ? 1 : 0;
        // A catch adds 2 seconds, capped at 30: with 20 left and no tick the clock reads 22.
        assertEquals(Math.min(30, time - ticked + 2), stage.time_conlai);
        assertEquals(1, stage.fishing_diem);
        assertEquals(1, StageDriver.records().getInt("fishing_diemkyluc", 0));

        for (int i = 0; i < 400 && stage.game_status == FishingStage.STATUS_PLAY; i++)
            driver.frame(100);
        assertEquals(FishingStage.STATUS_GAMEOVER, stage.game_status);
        assertEquals(FishingStage.POPUP_GAMEOVER, stage.popup);
        // After a second of play, a release resets the game to READY.
        driver.play(1000);
        driver.release(240, 500);
        assertEquals(FishingStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.fishing_diem);
        assertEquals(30, stage.time_conlai);
    }

    @Test
    public void aReeledFishIsNotCastAgainAndScoresNothingAfterTheTime() throws Exception {
        driver.press(240, 500);
        fishUntilHooked();
        float speed = stage.v_luoicau, depth = stage.y_luoicau;
        // A second press while reeling leaves the speed unchanged, and the next frame still raises
        // the hook.
        driver.press(240, 500);
        assertEquals(speed, stage.v_luoicau, 0);
        driver.frame(10);
        assertTrue(stage.y_luoicau < depth);

        // Set so that the next frame ends the round, as the assert shows.
        stage.time_conlai = 0;
        stage.timer_1s = 999;
        driver.frame(10);
        assertEquals(FishingStage.STATUS_GAMEOVER, stage.game_status);
        // The fish still being reeled after the end brings no point and no time.
        while (stage.keo_ca != -1)
            driver.frame(50);
        assertEquals(0, stage.fishing_diem);
        assertEquals(0, stage.time_conlai);
    }
}

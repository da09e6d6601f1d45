/*
 * Robolectric tests for Car Dodge that start a round, change lanes, crash and restart, and check
 * both the score record and when the ad banner shows. drive steers in 20 ms frames by pressing
 * mid-screen, which flips the player's lanes69, either to meet the rival car or to keep clear of
 * it. The banner stays hidden in play and right after a round, and shows only after a second of
 * idle time.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarDodgeActivityTest {
    CarDodgeActivity activity;
    CarDodgeStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(CarDodgeActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 450);
    }

    /** Drives for up to ms, changing lanes whenever the player's lane is (or is not) the rival's. */
    void drive(long ms, boolean meetTheRival) throws Exception {
        // Stops once the round leaves PLAY, so ms is only an upper bound.
        for (long t = 0; t < ms && stage.game_status == CarDodgeStage.STATUS_PLAY; t += 20) {
            // Presses when "same lane as the rival" differs from what is wanted; to meet the rival
            // it presses while the lanes differ.
            if ((stage.car[0].lanes69 == stage.car[1].lanes69) != meetTheRival)
                driver.press(225, 400);
            driver.frame(20);
        }
    }

    @Test
    public void aRoundPlaysToACrashAndOkStartsAnother() throws Exception {
        // Start sits at (225, 712); the round begins and the banner is hidden.
        driver.tap(225, 712);
        assertEquals(CarDodgeStage.STATUS_PLAY, stage.game_status);
        assertEquals(View.GONE, CarDodgeActivity.adView.getVisibility());

        boolean lane = stage.car[0].lanes69;
        driver.press(225, 400);
        assertNotEquals(lane, stage.car[0].lanes69);

        // Up to a minute of steering into the rival has to end in a crash.
        drive(60000, true);
        assertEquals(CarDodgeStage.STATUS_CRASH, stage.game_status);
        // Three seconds of play take the crash to game over, yet the banner only shows after a
        // further second of idle.
        driver.play(3000);
        assertEquals(CarDodgeStage.STATUS_GAME_OVER, stage.game_status);
        assertEquals(View.GONE, CarDodgeActivity.adView.getVisibility());
        StageDriver.idle(1000);
        assertEquals(View.VISIBLE, CarDodgeActivity.adView.getVisibility());

        // Tapping Start after the round resets to READY with the score at 0.
        driver.tap(224, 712);
        assertEquals(CarDodgeStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.car_dodge_score);
    }

    @Test
    public void onlyStartStartsTheRoundAndOnlyPlayChangesLanes() throws Exception {
        boolean lane = stage.car[0].lanes69;
        // In READY a press and release mid-screen leave the lane alone, and a tap left of Start on
        // its row starts nothing.
        driver.press(225, 600);
        driver.release(225, 600);
        driver.tap(120, 712);
        assertEquals(CarDodgeStage.STATUS_READY, stage.game_status);
        assertEquals(lane, stage.car[0].lanes69);
        assertEquals(View.VISIBLE, CarDodgeActivity.adView.getVisibility());

        // Start also answers at (300, 680); once playing, a press changes lanes.
        driver.tap(300, 680);
        assertEquals(CarDodgeStage.STATUS_PLAY, stage.game_status);
        assertEquals(lane, stage.car[0].lanes69);
        driver.press(225, 600);
        assertNotEquals(lane, stage.car[0].lanes69);
    }

    @Test
    public void aLapAddsAPointAndBeatsTheRecord() throws Exception {
        driver.tap(225, 712);
        // Keeps clear of the rival in 20 ms steps until the first point.
        while (stage.car_dodge_score == 0 && stage.game_status == CarDodgeStage.STATUS_PLAY)
            drive(20, false);
        assertEquals(CarDodgeStage.STATUS_PLAY, stage.game_status);
        assertEquals(1, stage.car_dodge_score);
        assertEquals(1, StageDriver.records().getInt("car_dodge_score_highest", 0));
    }
}

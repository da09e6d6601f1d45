/*
 * Robolectric tests for StackActivity that drop sliding blocks onto a tower and check scoring,
 * trimming and the end of a round. dropAt steps the stage in 2 ms frames until the top block is
 * within half a unit of the wanted x and then taps. It then plays 50 ms frames until a new block
 * appears or the game is over, for at most 200 frames. The tests read block x, width and the
 * perfect flag, the stored best score and the static adView.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackActivityTest {
    StackActivity activity;
    StackStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(StackActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 450);
    }

    StackStage.SBlock top() {
        // The last block in use is the one sliding, the one dropAt waits on.
        return stage.block[stage.number_block - 1];
    }

    /** Waits until the sliding block is over x, drops it, and plays until it has settled. */
    void dropAt(float x) throws Exception {
        // 2 ms frames keep each step of the slide small, so the block can come within 0.5 of x
        // before the tap.
        while (Math.abs(top().x - x) >= 0.5f)
            driver.frame(2);
        int blocks = stage.number_block;
        driver.tap(225, 400);
        // Stops at the first new block, at game over, or after 200 frames.
        for (int i = 0; i < 200 && stage.number_block == blocks && stage.game_status != StackStage.STATUS_GAME_OVER; i++)
            driver.frame(50);
    }

    @Test
    public void aRoundPlaysThroughToAMissAndTheBadgeStartsAnother() throws Exception {
        assertEquals(View.VISIBLE, StackActivity.adView.getVisibility());
        dropAt(100);
        assertEquals(StackStage.STATUS_PLAY, stage.game_status);
        assertEquals(View.GONE, StackActivity.adView.getVisibility());
        // Dropping at 130 still lands on the block below, so the score reaches 2.
        dropAt(130);
        assertEquals(2, stage.stack_score);

        // A drop at 450 misses, which ends the round and leaves the score at 2.
        dropAt(450);
        assertEquals(StackStage.STATUS_GAME_OVER, stage.game_status);
        assertEquals(2, stage.stack_score);
        assertEquals(2, StageDriver.records().getInt("stack_score_highest", 0));
        assertEquals(View.GONE, StackActivity.adView.getVisibility());
        StageDriver.idle(1000);
        assertEquals(View.VISIBLE, StackActivity.adView.getVisibility());

        driver.tap(224, 560);
        assertEquals(StackStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.stack_score);
        // A new round starts over with two blocks.
        assertEquals(2, stage.number_block);
    }

    @Test
    public void aPerfectDropKeepsTheWidthAndAnOverhangIsCutToTheOverlap() throws Exception {
        dropAt(100);
        StackStage.SBlock perfect = stage.block[1];
        assertTrue(perfect.perfect);
        assertEquals(100, perfect.x, 0);
        assertEquals(250, perfect.width);

        // Dropped 20 left of the block at 100, the new block is cut back to x 100 and to a width
        // of 250 - 20 = 230, and it is not flagged perfect.
        dropAt(80);
        StackStage.SBlock cut = stage.block[2];
        assertFalse(cut.perfect);
        assertEquals(100, cut.x, 0);
        assertEquals(230, cut.width);
        assertEquals(2, stage.stack_score);
    }
}

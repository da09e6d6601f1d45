/*
 * Robolectric tests that run Animal World through its real activity, drive the stage with a
 * StageDriver and read the stage's own fields to check the outcome. Helpers turn board cells into
 * screen points and search the 8 by 8 board for a swap of neighbours that does or does not make a
 * line of three, so the tests do not depend on which board the stage deals. settle plays 50 ms
 * frames until the stage's animation flags clear, and the tests read scores and records only after
 * it.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimalWorldActivityTest {
    AnimalWorldActivity activity;
    AnimalWorldStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AnimalWorldActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 480);
    }

    /**
     * Cells are stored row by row, eight to a row: row 2, column 3 is index 19.
     */
    int id(int row, int col) {
        return stage.cells[row * 8 + col].id;
    }

    /**
     * Centre of a column in screen pixels: columns sit 55 apart from 21, and 27 more reaches the
     * middle, so column 0 is at 48 and column 7 at 433.
     */
    float cx(int col) {
        return 21 + 55 * col + 27;
    }

    /**
     * Same spacing down from 250: row 0 is at 277 and row 7 at 662.
     */
    float cy(int row) {
        return 250 + 55 * row + 27;
    }

    /** Whether the cell at (row, col), given kind, would stand in a line of three on the board. */
    boolean lineThrough(int[] ids, int row, int col) {
        // Each count starts at 1 for the cell itself and grows over same-kind neighbours until an
        // edge or another kind; a kind at columns 1, 2 and 3 with another kind at 4 gives across 3
        // for column 3.
        int kind = ids[row * 8 + col], across = 1, down = 1;
        for (int c = col - 1; c >= 0 && ids[row * 8 + c] == kind; c--) across++;
        for (int c = col + 1; c < 8 && ids[row * 8 + c] == kind; c++) across++;
        for (int r = row - 1; r >= 0 && ids[r * 8 + col] == kind; r--) down++;
        for (int r = row + 1; r < 8 && ids[r * 8 + col] == kind; r++) down++;
        return across >= 3 || down >= 3;
    }

    /** A swap of two neighbours, {row1, col1, row2, col2}, that does or does not make a line. */
    int[] findSwap(boolean makesLine) {
        // Works on a copy, so trying swaps never touches the stage's cells.
        int[] ids = new int[64];
        for (int i = 0; i < 64; i++) ids[i] = stage.cells[i].id;
        for (int i = 0; i < 64; i++)
            for (int j : new int[] {i + 1, i + 8}) {
                // Skips a pair past the bottom row, a "right neighbour" that would wrap from
                // column 7 into the next row, and two equal kinds, whose swap changes nothing.
                if (j >= 64 || (j == i + 1 && i % 8 == 7) || ids[i] == ids[j]) continue;
                int t = ids[i]; ids[i] = ids[j]; ids[j] = t;
                boolean line = lineThrough(ids, i / 8, i % 8) || lineThrough(ids, j / 8, j % 8);
                // Undoes the trial swap: ids[i] holds the old ids[j] and t the old ids[i].
                ids[j] = ids[i]; ids[i] = t;
                // The first fitting pair in row-major order is returned; null means no pair on
                // this board fits.
                if (line == makesLine) return new int[] {i / 8, i % 8, j / 8, j % 8};
            }
        return null;
    }

    void settle() throws Exception {
        // Bounded at 400 frames, 20 seconds of play, so a flag that never clears ends the loop and
        // the asserts that follow report it.
        for (int i = 0; i < 400 && (stage.doi_cho || stage.fly_out || stage.fly_down || stage.fly_in || stage.diem_tang_dan > 0); i++)
            driver.frame(50);
    }

    @Test
    public void aSwapScoresAndTheRoundEndsWhenTheClockRunsOut() throws Exception {
        // This tap starts the round from READY, as the assert shows.
        driver.tap(100, 150);
        assertEquals(AnimalWorldStage.STATUS_PLAY, stage.game_status);
        int[] swap = findSwap(true);
        driver.drag(cx(swap[1]), cy(swap[0]), cx(swap[3]), cy(swap[2]));
        assertTrue(stage.doi_cho);
        settle();
        // A line needs at least three cells; falls that make further lines can add more.
        assertTrue(stage.animal_world_diem >= 3);
        assertEquals(stage.animal_world_diem, StageDriver.records().getInt("animal_world_diemkyluc", 0));

        // 400 frames of 100 ms is 40 seconds, more than the 30 a round starts with.
        for (int i = 0; i < 400 && stage.game_status == AnimalWorldStage.STATUS_PLAY; i++)
            driver.frame(100);
        assertEquals(AnimalWorldStage.STATUS_GAMEOVER, stage.game_status);
        assertEquals(0, stage.time_conlai);

        // The first Back is used by the stage to reset the round; only the second one finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(AnimalWorldStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.animal_world_diem);
        assertEquals(30, stage.time_conlai);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSwapThatMakesNoLineGoesBackAndScoresNothing() throws Exception {
        // No round is started here: the two taps alone set the swap going.
        int[] swap = findSwap(false);
        int first = id(swap[0], swap[1]), second = id(swap[2], swap[3]);
        driver.tap(cx(swap[1]), cy(swap[0]));
        driver.tap(cx(swap[3]), cy(swap[2]));
        assertTrue(stage.doi_cho);
        settle();
        // After settling, each cell holds its first id again.
        assertEquals(first, id(swap[0], swap[1]));
        assertEquals(second, id(swap[2], swap[3]));
        assertEquals(0, stage.animal_world_diem);
    }

    @Test
    public void helpRemovesFiveCellsOnlyWhileHelpsAreLeft() throws Exception {
        // One tap on help marks exactly five cells to fly out and leaves 2 helps.
        driver.tap(380, 170);
        int out = 0;
        for (AnimalWorldStage.Cell cell : stage.cells)
            if (cell.fly_out) out++;
        assertEquals(5, out);
        assertEquals(2, stage.number_monkey_help);
        settle();
        assertTrue(stage.animal_world_diem >= 5);

        // With no helps left the same tap starts nothing and adds no score.
        stage.number_monkey_help = 0;
        driver.tap(380, 170);
        assertFalse(stage.fly_out);
        assertEquals(0, stage.diem_tang_dan);
    }

    @Test
    public void aTapThatComesMidFrameIsHandledAfterTheFrame() throws Exception {
        // The tap runs on another thread, started inside the frame through the midFrame hook;
        // join(300) caps the wait, so a tap held back by the frame cannot stall it. The stage
        // still reads READY inside the frame and PLAY after it.
        Thread player = new Thread(() -> driver.tap(100, 150));
        int[] statusDuringFrame = new int[1];
        driver.midFrame = () -> {
            player.start();
            try {
                player.join(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            statusDuringFrame[0] = stage.game_status;
        };
        driver.frame(50);
        player.join();
        assertEquals(AnimalWorldStage.STATUS_READY, statusDuringFrame[0]);
        assertEquals(AnimalWorldStage.STATUS_PLAY, stage.game_status);
    }

    @Test
    public void pauseStopsTheClockAndATapResumes() throws Exception {
        driver.tap(100, 150);
        // This tap pauses the round; 3 seconds of play then leave the clock as it was.
        driver.tap(45, 750);
        assertEquals(AnimalWorldStage.STATUS_PAUSE, stage.game_status);
        int time = stage.time_conlai;
        driver.play(3000);
        assertEquals(time, stage.time_conlai);
        // A tap in the middle resumes, and the clock runs again.
        driver.tap(240, 150);
        assertEquals(AnimalWorldStage.STATUS_PLAY, stage.game_status);
        driver.play(3000);
        assertTrue(stage.time_conlai < time);
    }
}

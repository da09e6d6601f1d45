/*
 * Runs a timed match-three puzzle on an 8×8 board inside a GLSurfaceView, laid out in a fixed
 * 480×800 space that is scaled to the real surface. Touch handlers on the UI thread record
 * selections and start swaps. The renderer's onDrawFrame holds the same monitor and advances the
 * timers and a chain of animation phases: swap, fly out, fall down, then fly in. Each phase starts
 * the next by setting flags, and the frame then draws board, monkey, scores and time bar. Points
 * arrive gradually from a pending counter, each one also refilling a second of the 30-second
 * clock, and the best score persists in SharedPreferences.
 */
package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AnimalWorldStage extends GLSurfaceView {
    /**
     * Background choice, 0 or 1, drawn as image 52 + back_image; ResetGame flips it so consecutive
     * rounds alternate backgrounds.
     */
    int back_image;

    Context context;
    String package_name = "com.bravodor.mytalkingmonkey";
    Random rand = new Random();
    /**
     * Wall-clock time of the previous frame; onDrawFrame measures elapsed milliseconds from it.
     */
    long lastTime = System.currentTimeMillis();
    /**
     * Millisecond accumulators for the one-second clock tick and the 250 ms point tick; each is
     * reset to 0 when it fires, so any overshoot is dropped.
     */
    int timer_1s = 0;
    int timer_250ms = 0;
    SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    /**
     * soundPoolID and soundKey are parallel arrays filled in order by AddSound, with number_sound
     * counting the used slots.
     */
    int[] soundPoolID = new int[MAX_NUMBER_SOUND];
    String[] soundKey = new String[MAX_NUMBER_SOUND];
    int number_sound = 0;
    /**
     * -9999 is the sentinel meaning there is no stream to stop.
     */
    int last_sound_id = -9999;
    static final int MAX_NUMBER_SOUND = 8;
    int screenWidth, screenHeight;
    /**
     * Ratios of real pixels to the 480×800 layout, set in onSurfaceChanged; a 1080×1920 surface
     * gives 2.25 for both. Touch coordinates are divided by them and drawing coordinates
     * multiplied.
     */
    float screenScaleWidth, screenScaleHeight;
    /**
     * Board cell under the last press, or -1 for both when the press was off the board or during
     * an animation.
     */
    int press_x, press_y;

    /**
     * Current and best score, both kept within 0..9999.
     */
    int animal_world_diem = 0;
    int animal_world_diemkyluc = 0;
    int game_status = 0;
    /**
     * Milliseconds left during which taps cannot close the game-over popup; set to 1000 when the
     * game ends.
     */
    int time_out_close_popup = 0;
    static final int STATUS_READY = 0, STATUS_PLAY = 1, STATUS_PAUSE = 2, STATUS_GAMEOVER = 3;
    /**
     * Seconds left on the clock, 0..30.
     */
    int time_conlai;

    /**
     * One board slot's contents: id is a value from item_type or -1 for empty, x and y are the
     * current virtual draw position (21 + 55*col, 250 + 55*row at rest), the flags mark membership
     * in an animation phase, and fly_down_length counts rows still to drop.
     */
    class Cell {
        public int id;
        public float x, y;
        public boolean fly_out;
        public boolean fly_in;
        public boolean fly_down;
        public int fly_down_length;
    }
    /**
     * Row-major board, index row*8 + col. DoiCho and DoiO move Cell objects between slots, so the
     * object in a slot can change during animation.
     */
    Cell[] cells = new Cell[64];

    static final int MAX_ITEM_TYPE = 29;
    /**
     * A random permutation of 0..28 built in ResetGame; only its first number_item_type entries
     * are dealt, so each round uses a different subset of animal images.
     */
    int[] item_type = new int[MAX_ITEM_TYPE];
    int number_item_type;

    //chuyen dong
    int[] chuyen_dong_time = {300, 100, 100, 100, 100};
    /**
     * Monkey animations: each row lists image indices 0..22 shown in turn, chuyen_dong_time gives
     * the ms per frame for that row, and every row ends on 0, the idle frame. Rows 0 and 1 play at
     * random, 2 on a help request, 3 when no help is left, 4 after a chain reaction.
     */
    int[][] chuyen_dong = {
            {1, 2, 3, 4, 5, 4, 3, 2, 1, 0},
            {6, 7, 6, 0},
            {8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 11, 10, 9, 8, 0},
            {13, 14, 15, 16, 17, 17, 17, 17, 17, 17, 17, 17, 16, 15, 14, 13, 0},
            {18, 19, 20, 21, 22, 22, 22, 22, 22, 22, 22, 22, 21, 20, 19, 18, 0},
    };
    /**
     * Row being played, or -1 when idle; chuyen_dong_frame is the position in that row and
     * chuyen_dong_ms the time spent on the current frame.
     */
    int chuyen_dong_index = -1;
    int chuyen_dong_frame, chuyen_dong_ms;


    /**
     * Selected cell, or -1 when none; select_dy is the bounce offset between -5 and 5 and
     * select_fly_up its direction.
     */
    int select_x, select_y;
    float select_dy;
    boolean select_fly_up;

    /**
     * doi_cho is true while a swap animates; doi_cho_lan_dau stays true until the first leg
     * finishes, after which a swap without a match animates back. Cell 1 is where the drag or
     * selection started, cell 2 its neighbour.
     */
    boolean doi_cho, doi_cho_lan_dau;
    int doi_cho_x1, doi_cho_y1, doi_cho_x2, doi_cho_y2;
    Cell swapCell;

    /**
     * The three removal phases follow one another: each sets the next when it finishes.
     */
    boolean fly_out;
    /**
     * Shared falling speed in virtual px per ms, grown by 0.002 every ms and reset to 0 when a
     * phase starts.
     */
    float fly_vy;
    /**
     * Points earned but not yet added to the score; drained one per 250 ms.
     */
    int diem_tang_dan;
    /**
     * Monkey help uses left, 3 at the start of a round and raised by chains up to 5.
     */
    int number_monkey_help;

    boolean fly_in;

    boolean fly_down;

    /**
     * Needs context already set, since LoadValue and getPackageName read it. Creates the 64 cells,
     * creates the textures without loading them, and starts a round.
     */
    void InitValue() {
        int z, i;
        animal_world_diemkyluc = LoadValue("animal_world_diemkyluc");
        if (animal_world_diemkyluc < 0) animal_world_diemkyluc = 0;
        if (animal_world_diemkyluc > 9999) animal_world_diemkyluc = 9999;
        // ResetGame toggles this straight away, so the first round still gets a random background.
        back_image = rand.nextInt(2);
        for (z = 0; z < 8 * 8; z++) {
            cells[z] = new Cell();
        }
        //load texture
        for (i = 0; i < image_name.length; i++) {
            // Only the drawable resource id is taken here; pixels are loaded later by DrawImage2
            // or DrawImage3 on the GL thread.
            image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
            image_need_load[i] = true;
        }
        ResetGame();
    }

    /**
     * Starts a round: score 0, full clock, new item subset, a board without ready-made runs, no
     * selection or animation, and the ready state.
     */
    void ResetGame() {
        animal_world_diem = 0;
        time_conlai = 30;
        back_image++;
        back_image %= 2;

        int i, j;
        i = 0;
        // Redraws item_type[i] until it differs from every earlier entry, giving a permutation of
        // 0..28. The last slot accepts only 1 value in 29 per draw, so it averages 29 attempts.
        while (i < MAX_ITEM_TYPE) {
            boolean trung;
            do {
                trung = false;
                item_type[i] = rand.nextInt(MAX_ITEM_TYPE);
                for (j = 0; j < i; j++) {
                    if (item_type[j] == item_type[i]) trung = true;
                }
            } while (trung);
            i++;
        }
        number_item_type = 8;
        // Unfilled slots hold -1, which never equals a dealt id, so during filling only already
        // placed cells to the left and above can form a run.
        for (i = 0; i < 8 * 8; i++) cells[i].id = -1;
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 8; j++) {
                // Redraws until the new item completes no run of three, so a fresh board starts
                // with no matches.
                do {
                    cells[i * 8 + j].id = item_type[rand.nextInt(number_item_type)];
                } while (KiemTraAn(i, j, false));
                cells[i * 8 + j].x = 21 + 55 * j;
                cells[i * 8 + j].y = 250 + 55 * i;
                cells[i * 8 + j].fly_in = cells[i * 8 + j].fly_down = cells[i * 8 + j].fly_out = false;
            }
        }

        select_x = select_y = -1;
        doi_cho = false;
        fly_in = fly_down = fly_out = false;

        diem_tang_dan = 0;
        number_monkey_help = 3;

        // Ready state: the first release switches to play and is then handled as a normal tap.
        game_status = STATUS_READY;

    }

    /**
     * Reports whether the cell lies in a horizontal or vertical run of at least three equal ids.
     * trai and tren end as the negative offset of the first non-matching cell, phai and duoi as
     * the positive one. When tang_diem is true, every cell of each run is marked fly_out as well.
     */
    boolean KiemTraAn(int i_hang, int j_cot, boolean tang_diem) {
        int k;
        if (cells[i_hang * 8 + j_cot].id == -1) return false;
        int trai, phai, tren, duoi;
        //kiem tra theo chieu ngang
        trai = -1;
        while (j_cot + trai >= 0) {
            if (cells[i_hang * 8 + j_cot].id == cells[i_hang * 8 + j_cot + trai].id) trai--;
            else break;
        }
        phai = 1;
        while (j_cot + phai < 8) {
            if (cells[i_hang * 8 + j_cot].id == cells[i_hang * 8 + j_cot + phai].id) phai++;
            else break;
        }
        //kiem tra theo chieu doc
        tren = -1;
        while (i_hang + tren >= 0) {
            if (cells[i_hang * 8 + j_cot].id == cells[(i_hang + tren) * 8 + j_cot].id) tren--;
            else break;
        }
        duoi = 1;
        while (i_hang + duoi < 8) {
            if (cells[i_hang * 8 + j_cot].id == cells[(i_hang + duoi) * 8 + j_cot].id) duoi++;
            else break;
        }
        // Run length is phai - trai - 1, so 4 means three in a row. Example: row A B B B C
        // checking column 2: trai stops at -2, phai at 2, and 2 - (-2) = 4 matches.
        boolean an_ngang = phai - trai >= 4, an_doc = duoi - tren >= 4;
        if (!tang_diem) return an_ngang || an_doc;

        // Marks offsets trai+1 through phai-1, the whole run including this cell; an L or cross
        // marks both directions.
        if (an_ngang) {
            k = trai;
            do {
                k++;
                cells[i_hang * 8 + j_cot + k].fly_out = true;
            } while (k < phai - 1);
        }
        if (an_doc) {
            k = tren;
            do {
                k++;
                cells[(i_hang + k) * 8 + j_cot].fly_out = true;
            } while (k < duoi - 1);
        }
        return an_ngang || an_doc;
    }

    /**
     * Called by onDrawFrame when the moving cell reaches the other slot. Swaps the two objects and
     * snaps both to grid positions. On the first leg a match starts fly_out and ends the swap.
     * Without a match doi_cho stays true, so onDrawFrame moves the pair back and the second call
     * swaps them back and ends the swap.
     */
    void DoiCho() {
        Cell temp;
        temp = swapCell = cells[doi_cho_y1 * 8 + doi_cho_x1];
        cells[doi_cho_y1 * 8 + doi_cho_x1] = cells[doi_cho_y2 * 8 + doi_cho_x2];
        cells[doi_cho_y2 * 8 + doi_cho_x2] = temp;
        cells[doi_cho_y1 * 8 + doi_cho_x1].x = 21 + 55 * doi_cho_x1;
        cells[doi_cho_y1 * 8 + doi_cho_x1].y = 250 + 55 * doi_cho_y1;
        cells[doi_cho_y2 * 8 + doi_cho_x2].x = 21 + 55 * doi_cho_x2;
        cells[doi_cho_y2 * 8 + doi_cho_x2].y = 250 + 55 * doi_cho_y2;
        if (doi_cho_lan_dau) {
            boolean an_doi1, an_doi2;
            doi_cho_lan_dau = false;
            an_doi1 = KiemTraAn(doi_cho_y1, doi_cho_x1, true);
            an_doi2 = KiemTraAn(doi_cho_y2, doi_cho_x2, true);
            if (an_doi1 || an_doi2) {
                for (int k = 0; k < 8 * 8; k++) {
                    // Each marked cell counts once, even when it lies in both runs, so pending
                    // points equal cells removed; a run of 3 adds 3.
                    if (cells[k].fly_out) diem_tang_dan++;
                }
                fly_vy = 0;
                fly_out = true;
                PlaySound("an");
                doi_cho = false;
            } else {
                //tra lai tu dong
                PlaySound("doicho");
            }
        } else {
            doi_cho = false;
        }
    }

    /**
     * Swaps two slots by index and snaps both to positions derived from the index: index 19 is
     * column 3, row 2, giving (186, 360). The fall phase uses it to move a landing cell into the
     * empty slot below.
     */
    void DoiO(int index1, int index2) {
        Cell temp;
        temp = swapCell = cells[index1];
        cells[index1] = cells[index2];
        cells[index2] = temp;
        cells[index1].x = 21 + 55 * (index1 % 8);
        cells[index1].y = 250 + 55 * (index1 / 8);
        cells[index2].x = 21 + 55 * (index2 % 8);
        cells[index2].y = 250 + 55 * (index2 / 8);
    }



    // Mang ten, duong dan den cac file anh cua game
    String[] image_name = {
            "animal_world_a0",
            "animal_world_a1",
            "animal_world_a2",
            "animal_world_a3",
            "animal_world_a4",
            "animal_world_a5",
            "animal_world_a6",
            "animal_world_a7",
            "animal_world_a8",
            "animal_world_a9",
            "animal_world_a10",
            "animal_world_a11",
            "animal_world_a12",
            "animal_world_a13",
            "animal_world_a14",
            "animal_world_a15",
            "animal_world_a16",
            "animal_world_a17",
            "animal_world_a18",
            "animal_world_a19",
            "animal_world_a20",
            "animal_world_a21",
            "animal_world_a22",
            "animal_world_1",
            "animal_world_2",
            "animal_world_3",
            "animal_world_4",
            "animal_world_5",
            "animal_world_6",
            "animal_world_7",
            "animal_world_8",
            "animal_world_9",
            "animal_world_10",
            "animal_world_11",
            "animal_world_12",
            "animal_world_13",
            "animal_world_14",
            "animal_world_15",
            "animal_world_16",
            "animal_world_17",
            "animal_world_18",
            "animal_world_19",
            "animal_world_20",
            "animal_world_21",
            "animal_world_22",
            "animal_world_23",
            "animal_world_24",
            "animal_world_25",
            "animal_world_26",
            "animal_world_27",
            "animal_world_28",
            "animal_world_29",
            "animal_world_back1",
            "animal_world_back2",
            "animal_world_buttonpause",
            "animal_world_buttonplay",
            "animal_world_gameover",
            "animal_world_pause",
            "text_diem",
            "text_diemkyluc",
            "animal_world_dot1",
            "fishing_dot2",
            "fishing_dot3",
    };
    // Mang chua cac texture
    Texture[] image = new Texture[image_name.length];
    /**
     * Per-image load-on-next-draw flags, set for all images at creation and again whenever the GL
     * surface is recreated. Image indices: 0–22 monkey frames, 23–51 items (drawn as 23 + id),
     * 52–53 backgrounds, 54/55 pause and play buttons, 56/57 game-over and pause popups, 58/59
     * score labels, 60–62 time-bar images.
     */
    boolean[] image_need_load = new boolean[image_name.length];


    // Tao moi mot so am neu chua co
    void AddSound(String key, String id_name) {
        // Skips keys already present and does nothing once all 8 slots are used.
        int i;
        for (i = 0; i < number_sound; i++) {
            if (key.compareTo(soundKey[i]) == 0) return;
        }
        if (number_sound < MAX_NUMBER_SOUND) {
            soundKey[number_sound] = key;
            // Plays each sample as soon as it finishes loading, so the first PlaySound of a key is
            // heard once the load completes.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means the load succeeded; the stream id is kept so StopLastSound
                    // can stop it.
                    if (status == 0) {
                        last_sound_id = soundPool.play(sampleId, 1, 1, 1, 0, 1);
                    }
                }
            });
            // load returns the sample id at once; the listener above runs later, when decoding
            // ends.
            soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(id_name, "raw", package_name), 1);
            number_sound++;
        }
    }

    // Chay 1 so am
    void PlaySound(String key) {
        if (key == "") return;
        int i;
        // A known key plays its stored sample; an unknown key is added with the key as its raw
        // resource name and plays from the load listener.
        for (i = 0; i < number_sound; i++) {
            if (key.compareTo(soundKey[i]) == 0) {
                last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, 0, 1);
                return;
            }
        }
        AddSound(key, key);
    }

    // Dung so am vua chay
    void StopLastSound() {
        // Stops only the most recently started stream.
        if (last_sound_id != -9999) {
            soundPool.stop(last_sound_id);
            last_sound_id = -9999;
        }
    }

    // Luu gia tri cho game
    void SaveValue(String name, int value) {
        // Preferences file named after the package in private mode; commit writes synchronously
        // before returning.
        SharedPreferences pre = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    // Doc gia tri cho game
    int LoadValue(String name) {
        SharedPreferences pre = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        // Returns 0 when the key is absent, so the best score starts at 0 on first run.
        return pre.getInt(name, 0);
    }
    /**
     * Unit square centred on the origin, four xyz vertices in triangle-strip order, passed to
     * glVertexPointer every frame. The direct native-order buffer holds 4 vertices × 3 floats × 4
     * bytes = 48 bytes.
     */
    private FloatBuffer vertexBuffer;
    public AnimalWorldStage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 8 bits per RGBA channel with no depth or stencil buffer; the renderer disables depth
        // testing.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(new MyRenderer());
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        float v[] = {
                -0.5f, -0.5f, 0.0f,
                0.5f, -0.5f, 0.0f,
                -0.5f, 0.5f, 0.0f,
                0.5f, 0.5f, 0.0f
        };
        vertexBuffer.put(v);
        vertexBuffer.position(0);
        // Runs after context is stored, because InitValue reads preferences through it.
        InitValue();
    }

    /**
     * GLSurfaceView.onPause stops the render thread. lastTime is not advanced meanwhile, but the
     * 100 ms clamp in onDrawFrame limits the jump on resume.
     */
    public void Pause() {
        onPause();
        StopLastSound();
    }

    public void Resume() {
        onResume();
    }

    /**
     * Releases the textures and the sound pool; neither can be used afterwards.
     */
    public void Destroy() {
        int i;
        for (i = 0; i < image_name.length; i++) {
            image[i].destroy();
        }
        soundPool.release();
    }

    private final class MyRenderer implements Renderer {
        /**
         * GL-thread callbacks: set up state on surface creation, set projection and scale on
         * resize, then update and draw the game each frame.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            // Source colour is added unscaled and the destination scaled by one minus source
            // alpha, which suits premultiplied-alpha images.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            int i;
            // A new surface comes with a new GL context in which earlier textures no longer exist,
            // so every image reloads on its next draw.
            for (i = 0; i < image_name.length; i++) image_need_load[i] = true;
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) {
            gl.glClearColor(1, 1, 1, 1);
            screenWidth = w;
            screenHeight = h;
            screenScaleWidth = screenWidth / 480.0f;
            screenScaleHeight = screenHeight / 800.0f;
            gl.glViewport(0, 0, screenWidth, screenHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Top edge 0 and bottom screenHeight, so y grows downward in pixels like the layout
            // and touch coordinates.
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }

        public void onDrawFrame(GL10 gl) {
            // Same monitor as the synchronized onTouchEvent and onBackPressed, so touch handling
            // never interleaves with a frame's update.
            synchronized (AnimalWorldStage.this) {
                int i, j, k;

                //lay thoi gian hien tai de tinh diem game
                long currentTime = System.currentTimeMillis();
                int deltaTime = (int) (currentTime - lastTime);
                lastTime = currentTime;
                // A long gap, such as 5 s after resuming, advances timers and animations by only
                // 100 ms, so cells cannot leap far past their targets in one frame.
                if (deltaTime > 100) deltaTime = 100;

                //dong popup gameover tu dong
                if (time_out_close_popup > 0) {
                    time_out_close_popup -= deltaTime;
                    if (time_out_close_popup <= 0) time_out_close_popup = 0;
                }

                //moi giay chon chuyen dong ngau nhien va giam thoi gian
                timer_1s += deltaTime;
                if (timer_1s >= 1000) {
                    timer_1s = 0;
                    // A random idle animation starts only when none is playing.
                    if (chuyen_dong_index == -1) {
                        switch (rand.nextInt(2)) {
                            case 0:
                                chuyen_dong_index = 0;
                                break;
                            case 1:
                                chuyen_dong_index = 1;
                                break;
                        }
                        chuyen_dong_frame = 0;
                        chuyen_dong_ms = 0;
                    }
                    //giam thoi gian
                    if (game_status == STATUS_PLAY) {
                        if (time_conlai > 0) time_conlai--;
                        else {
                            game_status = STATUS_GAMEOVER;
                            time_out_close_popup = 1000;
                        }
                    }
                }
                // Cong diem tang dan
                timer_250ms += deltaTime;
                if (timer_250ms >= 250) {
                    timer_250ms = 0;
                    // One pending point per 250 ms: removing 5 cells adds 5 points over 1.25 s and
                    // up to 5 seconds to the clock, capped at 30. Points also drain while paused.
                    if (diem_tang_dan > 0) {
                        diem_tang_dan--;
                        if (game_status == STATUS_PLAY || game_status == STATUS_PAUSE) {
                            CongDiem();
                            if (time_conlai < 30) time_conlai++;
                        }
                    }
                }

                //chuyendong
                if (chuyen_dong_index != -1) {
                    chuyen_dong_ms += deltaTime;
                    // Steps to the next frame; after the final frame has shown for its duration
                    // the monkey returns to idle.
                    if (chuyen_dong_ms >= chuyen_dong_time[chuyen_dong_index]) {
                        chuyen_dong_ms= 0;
                        if (chuyen_dong_frame < chuyen_dong[chuyen_dong_index].length - 1)
                            chuyen_dong_frame++;
                        else chuyen_dong_index = -1;
                    }
                }

                //o dang chon nhay len xuong
                if (select_x != -1) {
                    // Moving 0.01 px per ms, a 10 px sweep takes 1 s and a full bounce 2 s.
                    if (select_fly_up) {
                        select_dy -= deltaTime * 0.01f;
                        if (select_dy <= -5) {
                            select_dy = -5;
                            select_fly_up = false;
                        }
                    } else {
                        select_dy += deltaTime * 0.01f;
                        if (select_dy >= 5) {
                            select_dy = 5;
                            select_fly_up = true;
                        }
                    }
                }

                boolean done;
                //doi cho
                if (doi_cho) {
                    done = true;
                    if (doi_cho_y1 != doi_cho_y2) {
                        cells[doi_cho_y1 * 8 + doi_cho_x1].y += 0.5f * (doi_cho_y2 - doi_cho_y1) * deltaTime;
                        cells[doi_cho_y2 * 8 + doi_cho_x2].y -= 0.5f * (doi_cho_y2 - doi_cho_y1) * deltaTime;
                        if (doi_cho_y2 > doi_cho_y1) {
                            //di chuyen tu tren xuong
                            if (cells[doi_cho_y1 * 8 + doi_cho_x1].y >= 250 + 55 * (doi_cho_y2)) {
                                DoiCho();
                                done = false;
                            }
                        } else {
                            //di chuyen tu duoi len
                            if (cells[doi_cho_y1 * 8 + doi_cho_x1].y <= 250 + 55 * (doi_cho_y2)) {
                                DoiCho();
                                done = false;
                            }
                        }
                    }
                    if (done && doi_cho_x1 != doi_cho_x2) {
                        cells[doi_cho_y1 * 8 + doi_cho_x1].x += 0.5f * (doi_cho_x2 - doi_cho_x1) * deltaTime;
                        cells[doi_cho_y2 * 8 + doi_cho_x2].x -= 0.5f * (doi_cho_x2 - doi_cho_x1) * deltaTime;
                        if (doi_cho_x2 > doi_cho_x1) {
                            //di chuyen tu trai qua phai
                            if (cells[doi_cho_y1 * 8 + doi_cho_x1].x >= 21 + 55 * (doi_cho_x2))
                                DoiCho();
                        } else {
                            //di chuyen tu phai sang trai
                            if (cells[doi_cho_y1 * 8 + doi_cho_x1].x <= 21 + 55 * (doi_cho_x2))
                                DoiCho();
                        }
                    }
                }

                //cac o bi an bay ra
                if (fly_out) {
                    // The marked cells accelerate downward; the phase ends once every one has
                    // passed y 800, the bottom of the layout.
                    fly_vy += deltaTime * 0.002f;
                    done = true;
                    for (k = 0; k < 8 * 8; k++) {
                        if (cells[k].fly_out) {
                            cells[k].y += fly_vy * deltaTime;
                            if (cells[k].y < 800) done = false;
                        }
                    }
                    if (done) {
                        // Scans top to bottom. Each removed slot becomes empty, and every
                        // non-empty cell above it in the column gains one row to fall. A cell's
                        // length is reset when visited and only cells above, already visited, are
                        // incremented. Example: rows 5 and 6 removed gives rows 0–4 a length of 2.
                        for (i = 0; i < 8 * 8; i++) {
                            cells[i].fly_down_length = 0;
                            if (cells[i].fly_out) {
                                cells[i].id = -1;
                                // Puts the empty cell back in its own slot, ready for the DoiO
                                // swap and the refill.
                                cells[i].y = 250 + 55 * (i / 8);
                                cells[i].fly_out = false;
                                j = 1;
                                while ((k = i - 8 * j) >= 0) {
                                    if (cells[k].id != -1) {
                                        cells[k].fly_down_length++;
                                        cells[k].fly_down = true;
                                    }
                                    j++;
                                }
                            }
                        }
                        fly_vy = 0;
                        fly_down = true;
                        fly_out = false;
                    }
                }

                //roi xuong
                if (fly_down) {
                    fly_vy += deltaTime * 0.002f;
                    done = true;
                    // Scans bottom to top. When cells in a column land in the same frame, the
                    // lower one moves into the empty slot first, which leaves its old slot empty
                    // for the cell above. Top-down order would swap a cell into a slot that is
                    // still occupied.
                    for (i = 8 * 8 - 1; i >= 0; i--) {
                        if (cells[i].fly_down) {
                            cells[i].y += fly_vy * deltaTime;
                            if (cells[i].y >= 250 + 55 * (i / 8 + cells[i].fly_down_length)) {
                                cells[i].fly_down = false;
                                DoiO(i, i + 8 * cells[i].fly_down_length);
                            }
                            // Even a landing keeps done false, so the refill starts on the next
                            // frame.
                            done = false;
                        }
                    }
                    if (done) {
                        // j is the y of the lowest empty slot. New items are shifted up by j, so
                        // the lowest starts at y 0 and the others keep their row spacing above the
                        // top edge. Example: lowest empty row 7 gives j = 635, and a new item in
                        // row 6 starts at 580 − 635 = −55.
                        j = 0;
                        for (i = 8 * 8 - 1; i >= 0; i--) {
                            if (cells[i].id == -1) {
                                j = 250 + 55 * (i / 8);
                                break;
                            }
                        }
                        for (i = 0; i < 8 * 8; i++) {
                            if (cells[i].id == -1) {
                                cells[i].id = item_type[rand.nextInt(number_item_type)];
                                cells[i].y = 250 + 55 * (i / 8) - j;
                                cells[i].fly_in = true;
                            }
                        }
                        fly_vy = 0;
                        fly_in = true;
                        fly_down = false;
                    }
                }

                //roi vao
                if (fly_in) {
                    fly_vy += 0.002f * deltaTime;
                    done = true;
                    for (i = 0; i < 8 * 8; i++) {
                        if (cells[i].fly_in) {
                            cells[i].y += fly_vy * deltaTime;
                            // Snaps to the slot once the falling item reaches or passes it.
                            if (cells[i].y >= 250 + 55 * (i / 8)) {
                                cells[i].y = 250 + 55 * (i / 8);
                                cells[i].fly_in = false;
                            }
                            done = false;
                        }
                    }
                    if (done) {
                        fly_in = false;
                        // Re-checks the whole refilled board and marks every run. A chain counts
                        // pending points, plays the cheer, adds a help use (up to 5) and restarts
                        // fly_out, repeating until no match remains.
                        for (i = 0; i < 8; i++) {
                            for (j = 0; j < 8; j++) {
                                if (KiemTraAn(i, j, true)) {
                                    fly_out = true;
                                }
                            }
                        }
                        if (fly_out) {
                            for (k = 0; k < 8 * 8; k++) {
                                if (cells[k].fly_out) diem_tang_dan++;
                            }
                            fly_vy = 0;
                            PlaySound("hoanho");
                            if (number_monkey_help < 5) number_monkey_help++;
                            //chuyen dong hoan ho
                            chuyen_dong_index = 4;
                            chuyen_dong_frame = 0;
                            chuyen_dong_ms = 0;
                        } else {
                            PlaySound("roi");
                        }
                    }
                }
                //Ve ban do
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                // Every quad below, including the text boxes, is drawn with this unit square.
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                // Draw order sets layering: background, button, monkey, labels and scores, time
                // bar, resting cells, moving cells, popup.
                DrawImage2(gl, 52 + back_image, 0, 0);
                if (game_status == STATUS_PAUSE) {
                    // While paused the button shows the play image (55), otherwise the pause image
                    // (54).
                    DrawImage2(gl, 55, 7, 707);
                } else {
                    DrawImage2(gl, 54, 7, 707);
                }
                if (chuyen_dong_index != -1) {
                    DrawImage2(gl, chuyen_dong[chuyen_dong_index][chuyen_dong_frame], 280, 95);
                } else {
                    DrawImage2(gl, 0, 280, 95);
                }
                DrawImage2(gl, 59, 16, 92);
                DrawImage2(gl, 58, 150, 92);
                // Best score right-aligned in a 64×36 box at (62, 95), current score in one at
                // (196, 95).
                DrawString(gl, String.format("%d", animal_world_diemkyluc),Paint.Align.RIGHT,28,Typeface.BOLD,Color.rgb(60, 60, 60),62,95,64,36,64,19);
                DrawString(gl, String.format("%d", animal_world_diem),Paint.Align.RIGHT,28,Typeface.BOLD,Color.rgb(60, 60, 60),196,95,64,36,64,19);

                // Bar of 6 px per second ending at x 470: 30 s gives a width of 180 starting at
                // 290. The image changes below 20 s and below 10 s.
                if (time_conlai < 10) {
                    DrawImage3(gl, 62, 470 - time_conlai * 6, 92, time_conlai * 6, 12);
                } else if (time_conlai < 20) {
                    DrawImage3(gl, 61, 470 - time_conlai * 6, 92, time_conlai * 6, 12);
                } else {
                    DrawImage3(gl, 60, 470 - time_conlai * 6, 92, time_conlai * 6, 12);
                }

                // First pass draws resting cells plus the selected one with its bounce; with no
                // selection the index is -9 and matches nothing. Empty slots are skipped and
                // moving cells left for the second pass.
                for (i = 0; i < 8 * 8; i++) {
                    if (i == select_y * 8 + select_x) {
                        DrawImage2(gl, 23 + cells[i].id, cells[i].x, cells[i].y + select_dy);
                    } else {
                        if (cells[i].fly_out || cells[i].fly_in) continue;
                        if (cells[i].id >= 0) {
                            DrawImage2(gl, 23 + cells[i].id, cells[i].x, cells[i].y);
                        }
                    }
                }
                // Moving cells are drawn last so they appear over resting ones.
                for (i = 0; i < 8 * 8; i++) {
                    if (cells[i].fly_out || cells[i].fly_in) {
                        DrawImage2(gl, 23 + cells[i].id, cells[i].x, cells[i].y);
                    }
                }
                //ve popoup
                switch (game_status) {
                    case STATUS_GAMEOVER:
                        DrawImage2(gl, 56, 0, 0);
                        // Final score, centred large inside the game-over popup.
                        DrawString(gl, String.format("%d", animal_world_diem),Paint.Align.CENTER,72,Typeface.BOLD,Color.rgb(60, 60, 60),140,420,200,100,100,52);
                        break;
                    case STATUS_PAUSE:
                        DrawImage2(gl, 57, 0, 0);
                        break;
                }
            }
        }

        /**
         * Renders the text into a temporary w×h bitmap, uploads it as a temporary texture and
         * draws the unit quad scaled to the box and centred at (x + w/2, y + h/2) in layout
         * coordinates. The texture and bitmap are then freed, on every call in every frame. dx and
         * dy are the text anchor inside the bitmap, and the alignment applies at dx.
         */
        void DrawString(GL10 gl, String s, Paint.Align aligh, int textsize,int typeface, int colorValue, int x, int y, int w, int h,int dx, int dy) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer myTextureBuffer = byteBuffer.asFloatBuffer();
            // Same order as the vertex square: the bitmap's top row maps to the quad's smaller y,
            // which is the top under the y-down projection, so the text is upright.
            float textureCoordinates[] = {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f
            };
            myTextureBuffer.put(textureCoordinates);
            myTextureBuffer.position(0);
            Bitmap textBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(textBitmap);
            textBitmap.eraseColor(Color.TRANSPARENT);
            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Typeface tf = Typeface.create("Arial", typeface);
            myPaint.setTypeface(tf);
            myPaint.setTextSize(textsize);
            myPaint.setColor(colorValue);
            myPaint.setTextAlign(aligh);
            // A baseline at dy + textsize/3 roughly centres the digits on dy; size 28 with dy 19
            // gives 19 + 9 = 28.
            myCanvas.drawText(s, dx, dy+textsize/3, myPaint);

            int[] texture = new int[1];
            gl.glGenTextures(1, texture, 0);
            // Tao Nearest Filtered Texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            // Su dung cau truc
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textBitmap, 0);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, myTextureBuffer);
            gl.glPushMatrix();
            // Integer halving: x 62 and w 64 give a centre of 94 before scaling.
            gl.glTranslatef((x+w/2) * screenScaleWidth, (y+h/2) * screenScaleHeight, 0);
            gl.glRotatef(0, 0, 0, 1);
            gl.glScalef(w * screenScaleWidth, h * screenScaleHeight, 0.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glPopMatrix();

            textBitmap.recycle();

            // Deleting the texture and recycling the bitmap on each call keeps nothing
            // accumulating across frames.
            GLES10.glDeleteTextures(1, texture, 0);
        }

    }

    // Ve anh trong game, co xet toa do trong game la 480x800
    void DrawImage2(GL10 gl, int index, float x, float y) {
        // Loads the image on first use after creation or surface recreation, which must happen on
        // the GL thread. Draws it at its own size scaled from the 480×800 layout.
        if (image_need_load[index]) {
            image_need_load[index] = false;
            image[index].load(getContext());
        }
        image[index].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
        image[index].draw(gl, x * screenScaleWidth, y * screenScaleHeight, image[index].getWidth() * screenScaleWidth, image[index].getHeight() * screenScaleHeight, 0);
    }

    // Ve anh trong game, co xet toa do va kich co trong game la 480x800
    void DrawImage3(GL10 gl, int index, float x, float y, float w_in_game, float h_in_game) {
        // Same as DrawImage2 but with a size given in layout units, as the time bar needs.
        if (image_need_load[index]) {
            image_need_load[index] = false;
            image[index].load(getContext());
        }
        image[index].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
        image[index].draw(gl, x * screenScaleWidth, y * screenScaleHeight, w_in_game * screenScaleWidth, h_in_game * screenScaleHeight, 0);
    }

    // Truoc khi quay o menu thi kiem tra popup con tre ko
    public synchronized boolean onBackPressed() {
        // Returns true to let the caller leave the game. On the game-over popup it starts a new
        // round and returns false instead, even before the tap lock ends.
        boolean ok = false;
        switch (game_status) {
            case STATUS_GAMEOVER:
                ResetGame();
                ok = false;
                break;
            default:
                ok = true;
                break;
        }
        return ok;
    }

    // Ham xu ly su kien cham
    public synchronized boolean onTouchEvent(MotionEvent me) {
        // Index and id of the pointer that changed; moves loop over every pointer. Every position
        // is converted to layout coordinates.
        int i = me.getActionIndex();
        int id = me.getPointerId(i);
        int cont = me.getPointerCount();
        int action = me.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                for (i = 0; i < cont; i++) {
                    id = me.getPointerId(i);
                    OnAllMoved(id, me.getX(i) / screenScaleWidth, me.getY(i) / screenScaleHeight);
                }
            }
            break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                OnAllPressed(id, me.getX(i) / screenScaleWidth, me.getY(i) / screenScaleHeight);
                break;
            //Nhung ngon tay nha ra
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                OnAllReleased(id, me.getX(i) / screenScaleWidth, me.getY(i) / screenScaleHeight);
                break;
        }
        // Always consumes the event.
        return true;
    }

    void OnAllMoved(int id, float x, float y) {
    }


    /**
     * Records the grid cell under the finger, or -1 when outside the board or while any animation
     * runs, so a release can tell that the finger was dragged.
     */
    void OnAllPressed(int id, float x, float y) {
        if (doi_cho || fly_out || fly_down || fly_in) {
            press_y = press_x = -1;
            return;
        }
        // The board spans x 21..461 and y 250..690; x 130 gives column (130 − 21) / 55 = 1.
        if (x >= 21 && x < 21 + 55 * 8 && y >= 250 && y < 250 + 55 * 8) {
            press_x = (int) (x - 21) / 55;
            press_y = (int) (y - 250) / 55;
        } else {
            press_y = press_x = -1;
        }
    }

    /**
     * Checks run in order: closing the game-over popup once its lock ends, resuming from pause
     * (that tap is consumed), starting from ready (that tap goes on), ignoring taps during
     * animations, drag swap, swap with the selected cell, toggling the selection, monkey help,
     * pause button.
     */
    void OnAllReleased(int id, float x, float y) {
        if (game_status == STATUS_GAMEOVER && time_out_close_popup == 0) {
            ResetGame();
            return;
        }
        if (game_status == STATUS_PAUSE) {
            game_status = STATUS_PLAY;
            return;
        }
        if (game_status == STATUS_READY) {
            game_status = STATUS_PLAY;
        }
        if (doi_cho || fly_out || fly_down || fly_in) return;

        int grid_x, grid_y;
        // Adding 550 (ten cells) before integer division makes positions left of or above the
        // board negative: x 10 gives 539 / 55 − 10 = −1, whereas plain (10 − 21) / 55 truncates to
        // 0 and would hit column 0.
        grid_x = (int)(x - 21 + 550) / 55 - 10;
        grid_y = (int)(y - 250 + 550) / 55 - 10;
        //Neu keo tu o cu den o moi
        if (press_x != -1) {
            if (grid_x > press_x) grid_x = press_x + 1;
            if (grid_x < press_x) grid_x = press_x - 1;
            if (grid_y > press_y) grid_y = press_y + 1;
            if (grid_y < press_y) grid_y = press_y - 1;
            if (grid_x >= 0 && grid_x < 8 && grid_y >= 0 && grid_y < 8)
                if (Math.abs(grid_x - press_x) <= 1 && Math.abs(grid_y - press_y) <= 1)
                    if (grid_x != press_x || grid_y != press_y) {
                        doi_cho_x1 = press_x;
                        doi_cho_y1 = press_y;
                        doi_cho_x2 = grid_x;
                        doi_cho_y2 = grid_y;
                        select_y = select_x = -1;
                        doi_cho = true;
                        doi_cho_lan_dau = true;
                        PlaySound("doicho");
                        return;
                    }
        }

        //neu chon 2 cho roi thi xet doi
        if (grid_x >= 0 && grid_x < 8 && grid_y >= 0 && grid_y < 8 && select_x != -1) {
            // A neighbour of the selected cell, diagonal ones included, is swapped with it.
            if (Math.abs(grid_x - select_x) <= 1 && Math.abs(grid_y - select_y) <= 1)
                if (grid_x != select_x || grid_y != select_y) {
                    doi_cho_x1 = select_x;
                    doi_cho_y1 = select_y;
                    doi_cho_x2 = grid_x;
                    doi_cho_y2 = grid_y;
                    select_y = select_x = -1;
                    doi_cho = true;
                    doi_cho_lan_dau = true;
                    PlaySound("doicho");
                    return;
                }
        }

        //Neu chua chon o thu hai thi chon hoac bo chon o nay
        if (grid_x >= 0 && grid_x < 8 && grid_y >= 0 && grid_y < 8) {
            // Tapping the selected cell again clears the selection; any other cell becomes the new
            // selection and starts bouncing upward.
            if (select_x==grid_x && select_y==grid_y){
                select_x=select_y=-1;
            } else {
            select_x = grid_x;
            select_y = grid_y;
            select_dy = 0;
            select_fly_up = true;
            }
            return;
        }
        //An vao khi de duoc giup an 5 o
        if (x >= 280 && x < 480 && y >= 95 && y < 245) {
            if (number_monkey_help > 0) {
                number_monkey_help--;
                int k;
                for (k = 0; k < 5; k++) {
                    do {
                        grid_x = rand.nextInt(8 * 8);
                    } while (cells[grid_x].fly_out);
                    cells[grid_x].fly_out = true;
                }
                fly_vy = 0;
                fly_out = true;
                diem_tang_dan += 5;
                //chuyen dong vung tay
                chuyen_dong_index = 2;
                chuyen_dong_frame = 0;
                chuyen_dong_ms = 0;
                PlaySound("vungtay");
            } else {
                //chuyen dong nhan chiu
                chuyen_dong_index = 3;
                chuyen_dong_frame = 0;
                chuyen_dong_ms = 0;
                PlaySound("chiu");
            }
        }
        //An pause
        if (x >= 0 && x < 90 && y >= 710 && y < 800 && game_status == STATUS_PLAY) {
            game_status = STATUS_PAUSE;
            return;
        }
    }

    //Cong diem
    void CongDiem() {
        // Adds one point, up to 9999. Each hundredth point deals one more item type, up to 29: at
        // 100 points nine types are in play. The best score is saved whenever it is exceeded, so
        // preferences are written once per point above the record.
        if (animal_world_diem < 9999) {
            animal_world_diem++;
            //moi 100 diem tang do kho cua game
            if (animal_world_diem % 100 == 0) {
                if (number_item_type < MAX_ITEM_TYPE) {
                    number_item_type++;
                }
            }
            //luu diem ky luc
            if (animal_world_diemkyluc < animal_world_diem) {
                animal_world_diemkyluc = animal_world_diem;
                SaveValue("animal_world_diemkyluc", animal_world_diem);
            }
        }
    }
}

/*
 * Runs a block-stacking game on a GLSurfaceView. A block slides back and forth above the tower, a
 * tap drops it, and any part hanging past the block below is cut off and falls away. Touch
 * handlers and the renderer's onDrawFrame share all game fields and both take the lock on this
 * view, so input and per-frame updates never interleave. Each frame advances timers and animations
 * by the elapsed milliseconds, then draws in a fixed 450 by 800 logical space scaled to the
 * surface. Scores and a time-based level live in SharedPreferences, sounds load into a SoundPool
 * on first use, and images load lazily on first draw.
 */
package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StackStage extends GLSurfaceView {
    /**
     * Background colours as RGB triples; entry n starts at index n*3, so back_color picks one of
     * the three rows.
     */
    static final float color[] = {
            0.72f, 0.86f, 0.94f,
            0.66f, 0.84f, 0.81f,
            0.96f, 0.94f, 0.80f
    }
    ;
    /**
     * At most this many distinct sound keys are registered; AddSound ignores new keys once
     * number_sound reaches it.
     */
    static final int MAX_NUMBER_SOUND  		= 8;
    int number_sound=0;
    /**
     * soundKey[i] and soundPoolID[i] describe the same sound; only the first number_sound entries
     * are filled.
     */
    String soundKey[];
    int soundPoolID[];
    SoundPool soundPool;
    String package_name="com.bravodor.mytalkingmonkey";
    Random rand=new Random();
    /**
     * Capacity of the block array; AddBlock ends the game instead of adding a block when it is
     * full.
     */
    static final int NUMBER_BLOCK  			= 1000;
    /**
     * Chosen at game over from 0..3; selects which range of fall image ids the falling pieces use.
     */
    int fall_set;
    /**
     * One falling piece shown after a game over; id -1 marks a free slot, otherwise id+1 is the
     * fallN image number. Positions are logical units, speeds are per millisecond and percent is
     * the draw scale.
     */
    class SFall
    {
        public int id;
        public float x, y, vx, vy, angle, vangle, percent;
    }
    /**
     * Twenty fixed slots, created with id -1 in InitValue and reused as pieces leave the screen.
     */
    SFall fall[]=new SFall[20];

    static final int NUMBER_BACK_COLOR  		= 3;

    /**
     * Surface size in pixels and pixels per logical unit; the game works in a 450 by 800 space, so
     * a 900 by 1600 surface gives scales of 2 and 2.
     */
    int screenWidth,screenHeight;
    float screenScaleWidth, screenScaleHeight;
    /**
     * During game over, true while y_ground sweeps toward 0 and false while it sweeps back toward
     * y_ground_new.
     */
    boolean game_over_move_up;
    /**
     * One stack block in logical units: x is the left edge, y the top of its 25-unit body, and
     * color an index 0..6 used as the c1..c7 image suffix. Perfect blocks cycle their colour while
     * drawn.
     */
    class SBlock
    {
        int color;
        int width;
        boolean perfect, fly_left;
        float x,y;
        int status;
    }
    /**
     * The overhang trimmed from the last landed block; moved and drawn only while its status is
     * BLOCK_DROP.
     */
    SBlock cut_block=new SBlock();
    /**
     * Tower blocks from the base up. block[number_block-1] is the one sliding, dropping or just
     * landed, and block[number_block-2] is the one it lands on, so number_block is never below 2
     * after ResetGame.
     */
    SBlock block[]=new SBlock[NUMBER_BLOCK];
    int number_block;
    /**
     * Block states: sliding sideways, falling after a tap, and resting.
     */
    static final int BLOCK_FLY  			= 0;
    static final int BLOCK_DROP  			= 1;
    static final int BLOCK_DOWN  			= 2;

    /**
     * Index into color; reset_back_color asks the next frame to apply it as the clear colour,
     * since GL calls are made only on the renderer thread.
     */
    int back_color;
    boolean reset_back_color=false;
    /**
     * STATUS_READY until the first tap, STATUS_PLAY while stacking, STATUS_GAME_OVER until a
     * reset.
     */
    int game_status;
    static final int STATUS_READY  					= 0;
    static final int STATUS_PLAY  					= 1;
    static final int STATUS_GAME_OVER  				= 2;
    /**
     * level runs 1..99 and level_percent 0..level*level-1; CongDiemLenCap raises them once per 60
     * seconds of rendered frames.
     */
    int level, level_percent;
    int stack_score, stack_score_highest;
    /**
     * Drawable resource names; index i here matches image[i] and image_need_load[i], and the
     * drawing helpers look images up by these exact strings.
     */
    String image_name[]=
            {			"fall1",
                    "fall2",
                    "fall3",
                    "fall4",
                    "fall5",
                    "fall6",
                    "fall7",
                    "fall8",
                    "fall9",

                    "fall10",
                    "fall11",
                    "fall12",
                    "fall13",
                    "fall14",

                    "fall15",
                    "fall16",
                    "fall17",
                    "fall18",
                    "fall19",

                    "fall20",
                    "fall21",
                    "fall22",
                    "fall23",
                    "fall24",


                    "fall25",
                    "fall26",
                    "fall27",
                    "cd_game_over",
                    "dot_black10",
                    "jp_score",
                    "jp_score_highest",
                    "lg_d_c1",
                    "lg_d_c2",
                    "lg_d_c3",
                    "lg_d_c4",

                    "lg_d_c5",
                    "lg_d_c6",
                    "lg_d_c7",
                    "st_1",
                    "st_2",
                    "st_3",
                    "st_4",
                    "st_5",
                    "st_6",
                    "st_7",
                    "st_8",
                    "st_9",
                    "st_10",
                    "st_11",
                    "st_12",
                    "st_d_c1",
                    "st_d_c2",
                    "st_d_c3",
                    "st_d_c4",
                    "st_d_c5",
                    "st_d_c6",
                    "st_d_c7",
                    "st_f",
                    "st_l_c1",
                    "st_l_c2",
                    "st_l_c3",
                    "st_l_c4",
                    "st_l_c5",
                    "st_l_c6",
                    "st_l_c7",
                    "st_r_c1",
                    "st_r_c2",
                    "st_r_c3",
                    "st_r_c4",
                    "st_r_c5",
                    "st_r_c6",
                    "st_r_c7",
                    "st_ttd",
            }
            ;

    /**
     * One Texture per name, built in InitValue from the drawable id; image_need_load[i] stays true
     * until the texture is loaded on the current GL context.
     */
    Texture image[]=new Texture[image_name.length];
    boolean image_need_load[]=new boolean [image_name.length];
    Context context;

    /**
     * Downward speed in units per millisecond, shared by the dropping block and by cut_block; each
     * sets it to 0 when its fall begins.
     */
    float vy_drop;
    /**
     * Scroll added to every block's y when drawn; y_ground eases toward y_ground_new at 0.1 units
     * per millisecond.
     */
    float y_ground, y_ground_new;
    /**
     * Millisecond blink counters: time_nhap_nhay drives the ready and game over prompts,
     * time_nhap_nhay_color wraps at 500 and triggers the colour step of perfect blocks.
     */
    int time_nhap_nhay,time_nhap_nhay_color;
    /**
     * Position of the animated sprite after a drop; it moves away until baby_x reaches -180.
     * baby_frame runs 0..5 and back, one step per 200 ms, with baby_frame_up giving the direction.
     */
    float baby_x,baby_y;
    int baby_frame=0;
    int baby_ms=0;
    boolean baby_frame_up=true;

    /**
     * Time of the previous frame; timer_1s counts up to a second and timer_60s counts seconds
     * modulo 60.
     */
    long lastTime=System.currentTimeMillis();
    int timer_1s=0, timer_60s=0;
    /**
     * Unit square centred on the origin as four xyz vertices in triangle-strip order; every text
     * quad drawn by DrawString is this square translated and scaled.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Built from a layout. The GL config and renderer are set first, then the shared quad is
     * filled, then game state is loaded.
     */
    public StackStage(Context pContext,AttributeSet attrs)
    {
        super(pContext, attrs);
        context=pContext;

        // RGBA with 8 bits each and no depth or stencil buffer; GLSurfaceView requires this before
        // setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);

        setRenderer(new MyRenderer());

        // 4 vertices times 3 floats times 4 bytes, direct and in native order so GL can read it.
        ByteBuffer byteBuffer=ByteBuffer.allocateDirect(4*3*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer=byteBuffer.asFloatBuffer();
        float vertices[]=
                {
                        -0.5f,-0.5f,0,
                        0.5f,-0.5f,0,
                        -0.5f,0.5f,0,
                        0.5f,0.5f,0,
                }
                ;
        vertexBuffer.put(vertices);
        // Rewind so glVertexPointer reads from the first vertex.
        vertexBuffer.position(0);

        InitValue();
    }

    /**
     * Creates the sound tables and pool, loads saved progress with clamping, allocates all blocks,
     * fall slots and textures, then starts a fresh game.
     */
    void InitValue()
    {
        soundKey=new String[MAX_NUMBER_SOUND];
        soundPoolID=new int[MAX_NUMBER_SOUND];
        // At most 4 sounds play at once, on the music stream.
        soundPool=new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        // Missing values read as 0, so a first run gives level 1, level_percent 0 and best score 0
        // after the clamps below.
        level=LoadValue("level");
        if (level<1)
            level=1;
        if (level>99)
            level=99;

        level_percent=LoadValue("level_percent");
        if (level_percent<0) level_percent=0;
        // The bound uses the already clamped level; for level 4 it is 15.
        if (level_percent>level*level-1)
            level_percent=level*level-1;

        stack_score_highest=LoadValue("stack_score_highest");
        if (stack_score_highest<0) stack_score_highest=0;
        if  (stack_score_highest>999) stack_score_highest=999;

        for (int i=0;i<NUMBER_BLOCK;i++)
            block[i]=new SBlock();
        for (int i=0;i<20;i++)
        {
            fall[i]=new SFall();
            fall[i].id=-1;
        }
        for (int i=0;i<image_name.length;i++)
        {
            // The resource id is looked up by name in the app package; the texture itself is
            // loaded on first draw.
            image[i]=new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
            image_need_load[i]=true;
        }

        ResetGame();
    }
    /**
     * Places a resting base at x 100, y 725 and a sliding block above it, both 250 wide with
     * random colours 0..6. Clears scroll, blink timers and score, picks a background and returns
     * to STATUS_READY; fall slots and level data stay as they are.
     */
    void ResetGame()
    {
        block[0].color=rand.nextInt(7);
        block[0].x=100;
        block[0].y=725;
        block[0].width=250;
        block[0].status=BLOCK_DOWN;
        block[0].fly_left=true;
        block[0].perfect=false;
        block[1].color=rand.nextInt(7);
        // x 450 is the right edge of the logical space, so with fly_left true the first block
        // slides in from the right.
        block[1].x=450;
        block[1].y=250;
        block[1].width=250;
        block[1].status=BLOCK_FLY;
        block[1].fly_left=true;
        block[1].perfect=false;
        number_block=2;
        cut_block.status=BLOCK_DOWN;
        y_ground_new=0;
        y_ground=0;
        time_nhap_nhay=0;
        time_nhap_nhay_color=0;
        stack_score=0;

        back_color=rand.nextInt(NUMBER_BACK_COLOR);
        reset_back_color=true;

        game_status=STATUS_READY;
    }
    /**
     * Stream id of the sound started most recently, or -9999 when none is tracked.
     */
    int last_sound_id=-9999;
    int loop_sound;
    /**
     * Registers key and starts loading the raw resource named file; a known key, or any key past
     * MAX_NUMBER_SOUND, is ignored. Loading is asynchronous, so the load listener plays the sound,
     * not this method.
     */
    void AddSound(String key, String file, int loop)
    {
        for (int i=0;i<number_sound;i++)
            if (key.compareTo(soundKey[i])==0)
                return;
        if (number_sound<MAX_NUMBER_SOUND)
        {
            soundKey[number_sound]=key;
            // Kept in a field because the listener reads it later, when the load completes.
            loop_sound=loop;

            // Status 0 means the load succeeded; the sample then plays at full volume and its
            // stream id goes to last_sound_id so StopLastSound can stop it. Each call replaces the
            // pool's earlier listener.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                                           int status) {
                    if (status == 0) {
                        last_sound_id = soundPool.play(sampleId, 1, 1, 1, loop_sound, 1f);
                    }
                }
            });
            soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(file, "raw", package_name), 1);
            number_sound++;
        }
    }

    /**
     * Stops the tracked sound, then plays key if registered, otherwise registers it using key as
     * the file name so it plays once loaded. loop 0 plays once and -1 repeats until stopped.
     */
    void PlaySound(String key, int loop)
    {
        if (key=="") return;
        // Only one stream is tracked, so a new sound first ends the previous one.
        StopLastSound();
        for (int i=0;i<number_sound;i++)
            if (key.compareTo(soundKey[i])==0)
            {
                last_sound_id=soundPool.play(soundPoolID[i], 1, 1, 1, loop, 1f);
                return;
            }

        AddSound(key, key, loop);
    }
    /**
     * Resets the sentinel after stopping so a second call does nothing.
     */
    void StopLastSound()
    {
        if (last_sound_id!=-9999)
        {
            soundPool.stop(last_sound_id);
            last_sound_id=-9999;
        }
    }
    /**
     * Writes one int under key in the preferences file named after the package; commit writes
     * before returning.
     */
    void SaveValue(String key, int value)
    {
        SharedPreferences pre=context.getSharedPreferences(package_name, 0);
        SharedPreferences.Editor ed=pre.edit();
        ed.putInt(key, value);
        ed.commit();
    }
    /**
     * Returns the int stored under key, or 0 if none.
     */
    int LoadValue(String key)
    {
        SharedPreferences pre=context.getSharedPreferences(package_name, 0);
        return pre.getInt(key, 0);
    }
    /**
     * One step of level progress: level_percent counts up to level*level-1, and the next step
     * moves to the next level at 0. At level 2 that is 0,1,2,3 then level 3; at level 99 with a
     * full count nothing changes. Each change is saved at once.
     */
    void CongDiemLenCap()
    {
        if (level_percent<level*level-1)
        {
            level_percent++;
            SaveValue("level_percent", level_percent);
        }
        else if (level<99)
        {
            level++;
            level_percent=0;
            SaveValue("level", level);
            SaveValue("level_percent", level_percent);
        }
    }
    /**
     * Pauses the GL thread and stops the tracked sound.
     */
    public void Pause()
    {
        onPause();
        StopLastSound();
    }

    public void Resume()
    {
        onResume();
    }

    public void Destroy()
    {
        for (int i=0;i<image_name.length;i++)
            image[i].destroy();
        soundPool.release();
    }
    /**
     * Draws the named image with (x, y) as its top-left corner at its own size, both scaled to
     * pixels. The name is found by a linear scan; an unknown name draws nothing.
     */
    void DrawImage2(GL10 gl, String image_name, float x, float y)
    {
        for (int i=0;i<this.image_name.length;i++)
            if (image_name.equals(this.image_name[i]))
            {
                // Loads on the GL thread at first use; onSurfaceCreated sets the flag again so
                // textures are rebuilt for a new context.
                if (image_need_load[i]) {image_need_load[i]=false; image[i].load(getContext());}
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
            }
    }
    /**
     * Like DrawImage2, but x and y are the image centre, the size is multiplied by percent and
     * angle is passed to the draw call; the centring offset uses the unscaled image size.
     */
    void DrawImage2CenterPercentAngle(GL10 gl, String image_name, float x, float y, float percent, float angle)
    {
        for (int i=0;i<this.image_name.length;i++)
            if (image_name.equals(this.image_name[i]))
            {
                if (image_need_load[i]) {image_need_load[i]=false; image[i].load(getContext());}
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, (x- image[i].getWidth() /2)*screenScaleWidth, (y- image[i].getHeight() /2)*screenScaleHeight, image[i].getWidth()*screenScaleWidth*percent, image[i].getHeight()*screenScaleHeight*percent, angle);
            }
    }

    /**
     * Like DrawImage2 but stretched to width by height logical units; used for block parts whose
     * width varies.
     */
    void DrawImage3(GL10 gl, String image_name, float x, float y, float width, float height)
    {
        for (int i=0;i<this.image_name.length;i++)
            if (image_name.equals(this.image_name[i]))
            {
                if (image_need_load[i]) {image_need_load[i]=false; image[i].load(getContext());}
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, width*screenScaleWidth, height*screenScaleHeight, 0);
            }
    }
    /**
     * Renders text into a new sizeX by sizeY bitmap, uploads it as a temporary texture and
     * stretches it over the logical box whose top-left is (x, y); text_x and text_y place the text
     * inside the bitmap. The texture is deleted and the bitmap recycled before returning.
     */
    void DrawString(GL10 gl, String text,  Align aline, int text_size, int type_font, int text_color, int x, int y, int sizeX, int sizeY, int text_x, int text_y)
    {
        // Texture coordinates for the four strip vertices: 4 vertices times 2 floats times 4
        // bytes.
        ByteBuffer byteBuffer=ByteBuffer.allocateDirect(4*2*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer textureBuffer=byteBuffer.asFloatBuffer();
        float texturePoint[]={
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        }
                ;
        textureBuffer.put(texturePoint);
        textureBuffer.position(0);

        // Starts fully transparent so only the glyphs show.
        Bitmap bitmap =  Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap) ;
        bitmap.eraseColor(0) ;
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("Arial",type_font) );
        paint.setTextSize(text_size);
        paint.setColor(text_color);
        paint.setTextAlign(aline);
        // text_x and text_y are the text anchor inside the bitmap. Adding text_size/3 lowers the
        // baseline so the glyphs sit roughly centred on text_y.
        canvas.drawText(text, text_x, text_y+text_size/3, paint);
        int []textures=new int[1];
        gl.glGenTextures(1, textures,0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Clamping at the edges keeps the linear filter from mixing in texels from the opposite
        // side.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Vertices come from the shared unit square that onDrawFrame sets before drawing, so
        // texture point k maps to square corner k; with the y-down projection (0,0) lands top-left
        // and the text is upright.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glPushMatrix();
        // Centre of the box in pixels, using integer halves. Scaling the unit square by the box
        // size covers the box exactly: x 165, sizeX 120 at scale 2 spans pixels 330 to 570.
        gl.glTranslatef((x+sizeX/2)*screenScaleWidth, (y+sizeY/2)*screenScaleHeight, 0);
        gl.glRotatef(0, 0, 0, 1);
        gl.glScalef(sizeX*screenScaleWidth,sizeY*screenScaleHeight,0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        bitmap.recycle();
        GLES10.glDeleteTextures(1, textures, 0);
    }

    /**
     * Adds one point, capped at 999, and saves a new best score as soon as it is beaten.
     */
    void CongDiem()
    {
        if (stack_score<999)
        {
            stack_score++;
            if (stack_score_highest<stack_score)
            {
                stack_score_highest=stack_score;
                SaveValue("stack_score_highest",stack_score_highest);
            }
        }
    }
    /**
     * Starts a new sliding block at x 450 with the width of the block below; when all NUMBER_BLOCK
     * slots are used the game ends instead.
     */
    void AddBlock()
    {
        if (number_block<NUMBER_BLOCK)
        {
            block[number_block].color=rand.nextInt(7);
            block[number_block].x=450;
            // Subtracting the scroll makes the block appear at logical y 250 on screen, since
            // drawing adds y_ground back.
            block[number_block].y=250-y_ground;
            block[number_block].width=block[number_block-1].width;
            block[number_block].status=BLOCK_FLY;
            block[number_block].fly_left=true;
            block[number_block].perfect=false;
            number_block++;
        }
        else
            GameOver();
    }
    /**
     * Switches to game over and starts the scroll sweep; scores of 18 or more also start looping
     * music. The ad view is made visible 1000 ms later from the view's message queue.
     */
    void GameOver()
    {
        game_over_move_up=true;
        game_status=STATUS_GAME_OVER;
        fall_set=rand.nextInt(4);
        if (stack_score>=18)
        {
            // Picks music1, music2 or music3; loop -1 repeats until another PlaySound or Pause
            // stops it.
            PlaySound(String.format("music%d", rand.nextInt(3)+1),-1);
        }
        StackActivity.adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                StackActivity.adView.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }
    /**
     * On game over a back press plays a tick, restarts and returns false; in any other state it
     * returns true and changes nothing.
     */
    public synchronized boolean onBackPressed()
    {
        if (game_status==STATUS_GAME_OVER)
        {
            PlaySound("tick1",0);
            ResetGame();
            return false;
        }
        return true;
    }
    /**
     * Converts pixel touch points to logical units by dividing by the scales; synchronized like
     * onDrawFrame so a tap never changes blocks mid-frame. Cancel is handled like a release and
     * every event is reported consumed.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event)
    {
        int index = event.getActionIndex();
        int pointerId=event.getPointerId(index);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the pointer that went down is reported, found by its action index.
                OnAllPressed(pointerId, event.getX(index)/screenScaleWidth,event.getY(index)/screenScaleHeight);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves report every active pointer.
                for (int i=0;i<event.getPointerCount();i++)
                {
                    OnAllMoved(event.getPointerId(i),event.getX(i)/screenScaleWidth,event.getY(i)/screenScaleHeight);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                OnAllReleased(pointerId, event.getX(index)/screenScaleWidth,event.getY(index)/screenScaleHeight);
                break;
            case MotionEvent.ACTION_CANCEL:
                OnAllReleased(pointerId, event.getX(index)/screenScaleWidth,event.getY(index)/screenScaleHeight);
                break;
        }
        return true;
    }
    /**
     * A tap starts play if needed and drops the sliding block; taps while it is dropping or
     * resting, and all taps on game over, do nothing.
     */
    void OnAllPressed(int pointer_id, float x, float y)
    {
        switch (game_status)
        {
            case STATUS_READY:
                // No break: the first tap both starts the game and drops the first block.
                game_status=STATUS_PLAY;
                StackActivity.adView.setVisibility(View.GONE);
            case STATUS_PLAY:
                if (block[number_block-1].status==BLOCK_FLY)
                {
                    // The sprite starts where it was drawn: centred on the block, its image being
                    // 144 wide, and 112 units above it.
                    baby_x=block[number_block-1].x+block[number_block-1].width/2-144/2;
                    baby_y=block[number_block-1].y-112;
                    vy_drop=0;
                    // Snaps x down to a multiple of 5, e.g. 123.7 becomes 120. The base x, the
                    // start width and every cut keep x and width at multiples of 5, so the
                    // exact-match test in onDrawFrame can succeed.
                    block[number_block-1].x=(int)(block[number_block-1].x/5)*5;
                    block[number_block-1].status=BLOCK_DROP;
                    PlaySound("tick3",0);
                }
                break;
            case STATUS_GAME_OVER:
                break;
        }
    }
    void OnAllMoved(int pointer_id, float x, float y)
    {

    }
    /**
     * On game over, a release inside the 120 by 120 box at (164, 500) restarts; the score box is
     * drawn at about the same place.
     */
    void OnAllReleased(int pointer_id, float x, float y)
    {
        switch (game_status)
        {
            case STATUS_GAME_OVER:
                if (y>=500 && y<620 && x>=164 && x<164+120)
                {
                    PlaySound("tick1",0);
                    ResetGame();
                }
                break;
        }
    }

    /**
     * Renderer on the GL thread; it makes every GL call and advances game state once per frame.
     */
    private final class MyRenderer implements GLSurfaceView.Renderer
    {
        public MyRenderer()
        {
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Source factor GL_ONE expects colours already multiplied by alpha. With depth testing
            // off, later draws cover earlier ones in call order.
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // A new surface means a new GL context without the old textures, so every image is
            // marked for reload.
            for (int i=0;i<image_name.length;i++)
                image_need_load[i]=true;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glClearColor(color[back_color*3+0], color[back_color*3+1], color[back_color*3+2], 1f);
            screenWidth=width;
            screenHeight=height;
            // Maps the 450 by 800 logical space onto the surface; for 1080 by 1920 both scales are
            // 2.4.
            screenScaleWidth=screenWidth/450f;
            screenScaleHeight=screenHeight/800f;

            gl.glViewport(0, 0, screenWidth, screenHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Orthographic projection in pixels with bottom and top swapped, so y grows downward
            // like touch coordinates.
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }

        /**
         * Advances timers, the top block, the overhang, the scroll and falling pieces by the
         * elapsed time, then draws blocks, sprite, text and pieces in that order.
         */
        public void onDrawFrame(GL10 gl)
        {
            // Holds the view's lock for the whole frame, the same lock onTouchEvent and
            // onBackPressed take.
            synchronized (StackStage.this) {
                long currentTime = System.currentTimeMillis();
                int ms_offset = (int)(currentTime - lastTime);
                lastTime = currentTime;
                // Caps one step at 100 ms so a long gap, such as after a pause, moves nothing
                // further than 100 ms would.
                if (ms_offset > 100)
                    ms_offset = 100;

                // Counts whole seconds; every 60th gives one step of level progress, so progress
                // advances only while frames are drawn.
                timer_1s+=ms_offset;
                if (timer_1s>=1000)
                {
                    timer_1s=0;
                    timer_60s=(timer_60s+1)%60;
                    if (timer_60s==0)
                        CongDiemLenCap();
                }
                time_nhap_nhay_color+=ms_offset;
                if (time_nhap_nhay_color>=500)
                    time_nhap_nhay_color=0;
                // Ping-pong frames: 0 up to 5, one tick to turn, 5 down to 0, one tick to turn, so
                // a full cycle is 12 ticks of 200 ms.
                baby_ms+=ms_offset;
                if (baby_ms>=200)
                {
                    baby_ms=0;
                    if (baby_frame_up)
                    {
                        if (baby_frame<5)
                            baby_frame++;
                        else
                            baby_frame_up=false;
                    }
                    else
                    {
                        if (baby_frame>0)
                            baby_frame--;
                        else
                            baby_frame_up=true;
                    }
                }
                switch (game_status)
                {
                    case STATUS_READY:
                    case STATUS_PLAY:
                        switch (block[number_block-1].status)
                {
                    case BLOCK_FLY:
                        // Slides at 0.2 units per millisecond and bounces off x 0 and off 450
                        // minus its width.
                        if (block[number_block-1].fly_left)
                        {
                            block[number_block-1].x-=0.2f*ms_offset;
                            if (block[number_block-1].x<=0)
                            {
                                block[number_block-1].x=0;
                                block[number_block-1].fly_left=false;
                            }
                        }
                        else
                        {
                            block[number_block-1].x+=0.2f*ms_offset;
                            if (block[number_block-1].x+block[number_block-1].width>=450)
                            {
                                block[number_block-1].x=450-block[number_block-1].width;
                                block[number_block-1].fly_left=true;
                            }
                        }
                        break;
                    case BLOCK_DROP:
                        // Falls with acceleration 0.005 units per ms squared until its top is 25
                        // above the block below, one block height.
                        vy_drop+=0.005f*ms_offset;
                        block[number_block-1].y+=vy_drop*ms_offset;
                        if (block[number_block-1].y<block[number_block-2].y-25)
                        {
                        }
                        else
                        {
                            block[number_block-1].y=block[number_block-2].y-25;
                            block[number_block-1].status=BLOCK_DOWN;

                            // the next block comes at once only when no other animation is pending
                            boolean add_block;
                            // Exact match in x and width: marked perfect and scored. The next
                            // block comes now only if the sprite has already left; otherwise the
                            // sprite's exit adds it below.
                            if (block[number_block-1].x==block[number_block-2].x && block[number_block-1].width==block[number_block-2].width)
                            {
                                block[number_block-1].perfect=true;
                                add_block=baby_x<=-180;
                                CongDiem();
                                PlaySound("tick5",0);
                            }
                            else if (block[number_block-1].x+block[number_block-1].width<=block[number_block-2].x || block[number_block-2].x+block[number_block-2].width<=block[number_block-1].x)
                            {
                                // No horizontal overlap at all ends the game, e.g. x 300 width 50
                                // landing on a block at x 100 width 200.
                                GameOver();
                                add_block=false;
                            }
                            else
                            {
                                // Left overhang becomes cut_block and the block keeps the rest.
                                // With the lower block at x 100 width 250 and this one at x 60
                                // width 250, the cut is x 60 width 40 and the block becomes x 100
                                // width 210.
                                if (block[number_block-1].x<block[number_block-2].x)
                                {
                                    cut_block.color=block[number_block-1].color;
                                    cut_block.x=block[number_block-1].x;
                                    cut_block.width=(int)(block[number_block-2].x-block[number_block-1].x);
                                    cut_block.y=block[number_block-1].y;
                                    cut_block.fly_left=true;
                                    cut_block.status=BLOCK_DROP;
                                    vy_drop=0;
                                    block[number_block-1].x=block[number_block-2].x;
                                    block[number_block-1].width=block[number_block-1].width-cut_block.width;
                                    PlaySound("tick4",0);
                                    add_block=false;
                                }
                                else if (block[number_block-1].x>block[number_block-2].x)
                                {
                                    // Right overhang starts at the lower block's right edge. Lower
                                    // block at x 100 width 250, this one at x 140: the cut is x
                                    // 350 width 40 and the block keeps x 140 with width 210.
                                    cut_block.color=block[number_block-1].color;
                                    cut_block.x=block[number_block-2].x+block[number_block-2].width;
                                    cut_block.width=(int)(block[number_block-1].x-block[number_block-2].x);
                                    cut_block.y=block[number_block-1].y;
                                    cut_block.fly_left=false;
                                    cut_block.status=BLOCK_DROP;
                                    vy_drop=0;
                                    block[number_block-1].width=block[number_block-1].width-cut_block.width;
                                    PlaySound("tick4",0);
                                    add_block=false;
                                }
                                else
                                    add_block=true;
                                // Any overlapping landing scores; when a piece was cut, the next
                                // block waits for it to finish falling.
                                CongDiem();
                            }
                            // Once the landed top is at world y 275 or higher, the scroll target
                            // grows by one block height and the next block waits for the scroll.
                            // From the base at 725 this starts with the 18th block landed on it.
                            if (block[number_block-1].y<=275 && game_status!=STATUS_GAME_OVER)
                            {
                                y_ground_new+=25;
                                add_block=false;
                            }
                            // Reached true only when nothing else is pending; otherwise the
                            // end-of-animation check below adds the block.
                            if (add_block)
                                AddBlock();
                        }
                        break;
                    case BLOCK_DOWN:
                        break;
                }
                        break;
                    case STATUS_GAME_OVER:
                        // y_ground sweeps toward 0 and back to y_ground_new at 0.1 units per ms,
                        // over and over, so the tower pans past; with y_ground already 0 nothing
                        // moves.
                        if (game_over_move_up)
                        {
                            if (y_ground>0)
                            {
                                y_ground-=0.1f*ms_offset;
                                if (y_ground<=0)
                                {
                                    y_ground=0;
                                    game_over_move_up=false;
                                }
                            }
                        }
                        else
                        {
                            if (y_ground<y_ground_new)
                            {
                                y_ground+=0.1f*ms_offset;
                                if (y_ground>=y_ground_new)
                                {
                                    y_ground=y_ground_new;
                                    game_over_move_up=true;
                                }
                            }
                        }
                        // With 18 points or more, every free slot is refilled each frame, so up to
                        // 20 pieces keep falling.
                        if (stack_score>=18)
                        {
                            for (int i=0;i<20;i++)
                                if (fall[i].id==-1)
                                {
                                    // Each set is one contiguous range of ids, drawn later as
                                    // fall(id+1).
                                    switch (fall_set)
                                    {
                                        case 0:
                                            fall[i].id=rand.nextInt(6);//0->5
                                            break;

                                        case 1:
                                            fall[i].id=6+rand.nextInt(7);//6->12
                                            break;
                                        case 2:
                                            fall[i].id=13+rand.nextInt(5);//13->17
                                            break;
                                        case 3:
                                            fall[i].id=18+rand.nextInt(9);//18->26
                                            break;
                                    }
                                    // Starts at y -50 to -849, above the screen, so pieces enter
                                    // at different times; vx and vangle lie in -0.04..0.05 per ms,
                                    // vy in 0.1..0.19 and scale in 0.5..0.99.
                                    fall[i].x=rand.nextInt(450);
                                    fall[i].vx=0.05f-rand.nextInt(10)/100f;
                                    fall[i].y=-50-rand.nextInt(800);

                                    fall[i].vy=0.1f+rand.nextInt(10)/100f;
                                    fall[i].percent=0.5f+rand.nextInt(50)/100f;
                                    fall[i].angle=0;
                                    fall[i].vangle=0.05f-rand.nextInt(10)/100f;
                                }
                        }
                        break;
                }

                // something_done: an animation ended this frame; all_done: no animation is still running
                boolean something_done, all_done;
                // The sprite moves away while the top block is not sliding, 0.3 units per ms left
                // and 0.1 up; the frame it passes -180 counts as an animation ending.
                if (block[number_block-1].status!=BLOCK_FLY && baby_x>-180)
                {
                    baby_x-=0.3f*ms_offset;
                    if (baby_x<=-180)
                    {
                        something_done=true;
                        all_done=true;
                    }
                    else
                    {
                        something_done=false;
                        all_done=false;
                    }
                    baby_y-=0.1f*ms_offset;
                }
                else
                {
                    something_done=false;
                    all_done=true;
                }
                if (cut_block.status==BLOCK_DROP)
                {
                    // Uses vy_drop, reset to 0 when the cut was made, with a smaller acceleration
                    // than a dropped block.
                    vy_drop+=0.002f*ms_offset;
                    cut_block.y+=vy_drop*ms_offset;
                    // The overhang ends once its drawn top reaches the bottom of the logical
                    // screen.
                    if (cut_block.y+y_ground>=800)
                    {
                        cut_block.status=BLOCK_DOWN;
                        something_done=true;
                    }
                    else
                        all_done=false;
                }
                // Scroll toward y_ground_new during play; reaching it counts as an animation
                // ending.
                if (y_ground<y_ground_new && game_status!=STATUS_GAME_OVER)
                {
                    y_ground+=0.1f*ms_offset;
                    if (y_ground>=y_ground_new)
                    {
                        y_ground=y_ground_new;
                        something_done=true;
                    }
                    else
                        all_done=false;
                }
                // Adds the next block only on the frame the last pending animation ends: sprite
                // exit, overhang fall and scroll each set something_done only on their finishing
                // frame, and any still running clears all_done.
                if (something_done && all_done && game_status!=STATUS_GAME_OVER)
                    AddBlock();

                // Falling pieces keep moving in every state, including after a reset, and free
                // their slot below y 850.
                for (int i=0;i<20;i++)
                    if (fall[i].id!=-1)
                    {
                        fall[i].x+=fall[i].vx*ms_offset;
                        // Gravity of 0.00001 units per ms squared adds to each piece's own speed.
                        fall[i].vy+=0.00001f*ms_offset;
                        fall[i].y+=fall[i].vy*ms_offset;
                        if (fall[i].y>=850)
                            fall[i].id=-1;
                        fall[i].angle+=fall[i].vangle*ms_offset;
                    }

                gl.glClear(GLES10.GL_COLOR_BUFFER_BIT);
                // Every text quad drawn this frame uses this shared unit square.
                gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer);

                // A background picked by ResetGame is applied here, so it shows from the next
                // frame's clear.
                if (reset_back_color)
                {
                    gl.glClearColor(color[back_color*3+0], color[back_color*3+1], color[back_color*3+2], 1f);
                    reset_back_color=false;
                }
                // Ground strip below the base, drawn only while the scroll is under 200; it starts
                // at logical y 600 and moves down with y_ground.
                if (y_ground<200)
                    DrawImage3(gl,"dot_black10",0,600+y_ground,450,200+y_ground);
                // Every block but the top one; a block is skipped when its drawn top is 806 or
                // more or under -25.
                for (int i=0;i<number_block-1;i++)
                {
                    if (block[i].y+y_ground>=806 || block[i].y+y_ground<-25) continue;
                    // Perfect blocks step to the next of the 7 colours on each frame the blink
                    // counter has just wrapped to 0, about every 500 ms; the color field itself
                    // changes.
                    if (block[i].perfect && time_nhap_nhay_color==0)
                        block[i].color=(block[i].color+1)%7;
                    // Each block is four images: left cap and top strip 5 units above, the 25-unit
                    // body at full width, and the right cap; colour index 0..6 selects suffix
                    // c1..c7.
                    DrawImage2(gl,String.format("st_l_c%d",block[i].color+1),block[i].x-5,block[i].y-5+y_ground);
                    DrawImage3(gl,String.format("st_d_c%d",block[i].color+1),block[i].x,block[i].y-5+y_ground,block[i].width-5,6);
                    DrawImage3(gl,String.format("lg_d_c%d",block[i].color+1),block[i].x,block[i].y+y_ground,block[i].width,25);
                    DrawImage2(gl,String.format("st_r_c%d",block[i].color+1),block[i].x+block[i].width-5,block[i].y-5+y_ground);
                }
                // The top block is drawn last, over the others.
                int i=number_block-1;
                if (block[i].status==BLOCK_FLY)
                {
                    // While sliding, sprite frames st_1..st_6 sit 112 above the block and centred
                    // on it, matching the start point OnAllPressed gives baby_x and baby_y.
                    DrawImage2(gl,String.format("st_%d",baby_frame+1),block[i].x+block[i].width/2-144/2,block[i].y-112+y_ground);

                    DrawImage2(gl,String.format("st_l_c%d",block[i].color+1),block[i].x-5,block[i].y-5+y_ground);

                    DrawImage3(gl,String.format("st_d_c%d",block[i].color+1),block[i].x,block[i].y-5+y_ground,block[i].width-5,5);

                    DrawImage3(gl,String.format("lg_d_c%d",block[i].color+1),block[i].x,block[i].y+y_ground,block[i].width,25);
                    DrawImage2(gl,String.format("st_r_c%d",block[i].color+1),block[i].x+block[i].width-5,block[i].y-5+y_ground);

                    DrawImage2(gl,"st_f",block[i].x+block[i].width/2-16/2,block[i].y-7+y_ground);
                }
                else
                {
                    // After a drop the sprite uses frames st_7..st_12 at its own position until it
                    // has left.
                    if (baby_x>-180)
                        DrawImage2(gl,String.format("st_%d",baby_frame+7),baby_x,baby_y+y_ground);

                    if (block[i].perfect && time_nhap_nhay_color==0)
                        block[i].color=(block[i].color+1)%7;
                    DrawImage2(gl,String.format("st_l_c%d",block[i].color+1),block[i].x-5,block[i].y-5+y_ground);
                    DrawImage3(gl,String.format("st_d_c%d",block[i].color+1),block[i].x,block[i].y-5+y_ground,block[i].width-5,5);
                    DrawImage3(gl,String.format("lg_d_c%d",block[i].color+1),block[i].x,block[i].y+y_ground,block[i].width,25);
                    DrawImage2(gl,String.format("st_r_c%d",block[i].color+1),block[i].x+block[i].width-5,block[i].y-5+y_ground);

                    // The overhang is drawn only while it falls.
                    if (cut_block.status==BLOCK_DROP)
                    {
                        DrawImage2(gl,String.format("st_l_c%d",cut_block.color+1),cut_block.x-5,cut_block.y-5+y_ground);
                        DrawImage3(gl,String.format("st_d_c%d",cut_block.color+1),cut_block.x,cut_block.y-5+y_ground,cut_block.width-5,5);
                        DrawImage3(gl,String.format("lg_d_c%d",cut_block.color+1),cut_block.x,cut_block.y+y_ground,cut_block.width,25);
                        DrawImage2(gl,String.format("st_r_c%d",cut_block.color+1),cut_block.x+cut_block.width-5,cut_block.y-5+y_ground);
                    }
                }

                // Prompts and scores for the current state, drawn over the blocks.
                switch (game_status)
                {
                    case STATUS_READY:
                        // Blinks the start prompt: shown for the first 500 ms of each cycle of
                        // about 1000 ms.
                        time_nhap_nhay+=ms_offset;
                        if (time_nhap_nhay<500)
                        {
                            DrawImage2(gl,"st_ttd",137,386);
                        }
                        else if (time_nhap_nhay>1000)
                        {
                            time_nhap_nhay=0;
                        }
                        DrawImage2(gl,"jp_score_highest", 10, 90);
                        // Best score right-aligned to x 60 of a 60 by 30 bitmap placed at logical
                        // (55, 95).
                        DrawString(gl,String.format("%d",stack_score_highest),Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);
                        break;
                    case STATUS_PLAY:
                        // Current score in large white text, centred in the 120 by 120 box at
                        // (165, 500); hidden while it is 0.
                        if (stack_score>0)
                            DrawString(gl,String.format("%d",stack_score),Align.CENTER, 60, Typeface.NORMAL, Color.rgb(250, 250, 250), 165, 500, 120, 120, 60, 61);
                        break;
                    case STATUS_GAME_OVER:
                        time_nhap_nhay+=ms_offset;
                        // Blinks the game over image on the same cycle as the start prompt.
                        if (time_nhap_nhay<500)
                        {
                            DrawImage2(gl,"cd_game_over", 96, 372);
                            if (time_nhap_nhay>1000)
                            {
                                time_nhap_nhay=0;
                            }
                        }
                        else if (time_nhap_nhay>1000)
                        {
                            time_nhap_nhay=0;
                        }
                        DrawImage2(gl,"jp_score_highest", 10, 90);
                        DrawString(gl,String.format("%d",stack_score_highest),Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);

                        // This box at (165, 500) is also where a release restarts the game in
                        // OnAllReleased.
                        DrawImage2(gl,"jp_score", 165, 500);
                        DrawString(gl,String.format("%d",stack_score),Align.CENTER, 60, Typeface.NORMAL, Color.rgb(128, 128, 128), 165, 500, 120, 120, 60, 61);
                        break;
                }
                // Pieces are drawn last so they fall over everything, each at its own scale and
                // angle.
                for (int j=0;j<20;j++)
                    if (fall[j].id!=-1)
                        DrawImage2CenterPercentAngle(gl,String.format("fall%d",fall[j].id+1), fall[j].x, fall[j].y, fall[j].percent, fall[j].angle);
            }
        }
    }
}

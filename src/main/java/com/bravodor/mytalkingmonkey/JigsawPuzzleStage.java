/*
 * A portrait jigsaw game drawn with OpenGL ES 1.x on a GLSurfaceView. All layout uses a 450x800
 * virtual space that is scaled to the real surface. On each frame the renderer advances timers,
 * animates pieces from start positions (piece1) to targets (piece2), then draws the board,
 * buttons, scores and falling decorations. Touch callbacks pick, drag and snap pieces, and they
 * switch images through the game_status state machine. The frame body, the touch handler and the
 * back handler all lock this view, so they do not interleave. Level, unlocked images and best
 * score persist in SharedPreferences.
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
import javax.microedition.khronos.opengles.GL11;

public class JigsawPuzzleStage extends GLSurfaceView {
	/**
	 * A puzzle tile: id is the tile's image index 0..15, which is also its correct row-major slot,
	 * and x,y is its centre in virtual units, because pieces are drawn with DrawImageCenter.
	 */
	class SPiece {
		public int id;
		public float x, y;
	}
	/**
	 * The single tracked pointer; id -9999 means no touch, and time_out is counted down once per
	 * second by onDrawFrame so a touch left idle is released automatically.
	 */
	class STouch {
		public int id, time_out;
	}
	/**
	 * A falling decoration: id selects image fall(id+1), -1 marks a free slot, vy is in virtual
	 * pixels per millisecond and percent is the draw scale.
	 */
	class SFall {
		public int id;
		public float x, y, vy, percent;
	}
	
	Context context;
	
	/**
	 * Values for game_status; MOVE_LEFT/RIGHT slide between images, STARTING scatters the pieces,
	 * MOVE_COMPLETE gathers them back into the 4x4 layout.
	 */
	static final int STATUS_READY = 0,
			STATUS_MOVE_LEFT = 1,
			STATUS_MOVE_RIGHT = 2,
			STATUS_STARTING = 3,
			STATUS_PLAY = 4,
			STATUS_MOVE_COMPLETE = 5,
			STATUS_COMPLETE = 6;
	/**
	 * Images are indexed 0..9 and map to resource names jp_1_* .. jp_10_*.
	 */
	static final int NUMBER_IMAGE = 10;
	
	/**
	 * Position in this array is the index into image and image_need_load; drawing finds a texture
	 * by linear search on the name, so a formatted name such as jp_3_7 must match an entry exactly
	 * or nothing is drawn.
	 */
	String[] image_name = {
		"fall1", "fall2", "fall3", "fall4", "fall5", "fall6", "fall7",
		"fall8", "fall9", "fall10", "fall11", "fall12", "fall13",
		"fall14", "fall15", "fall16", "fall17", "fall18", "fall19",
		"fall20", "fall21", "fall22", "fall23", "fall24", "fall25",
		"fall26", "fall27",
		"jp_1_1", "jp_1_2", "jp_1_3", "jp_1_4",
		"jp_1_5", "jp_1_6", "jp_1_7", "jp_1_8",
		"jp_1_9", "jp_1_10", "jp_1_11", "jp_1_12",
		"jp_1_13", "jp_1_14", "jp_1_15", "jp_1_16",
		"jp_2_1", "jp_2_2", "jp_2_3", "jp_2_4",
		"jp_2_5", "jp_2_6", "jp_2_7", "jp_2_8",
		"jp_2_9", "jp_2_10", "jp_2_11", "jp_2_12",
		"jp_2_13", "jp_2_14", "jp_2_15", "jp_2_16",
		"jp_3_1", "jp_3_2", "jp_3_3", "jp_3_4",
		"jp_3_5", "jp_3_6", "jp_3_7", "jp_3_8",
		"jp_3_9", "jp_3_10", "jp_3_11", "jp_3_12",
		"jp_3_13", "jp_3_14", "jp_3_15", "jp_3_16",
		"jp_4_1", "jp_4_2", "jp_4_3", "jp_4_4",
		"jp_4_5", "jp_4_6", "jp_4_7", "jp_4_8",
		"jp_4_9", "jp_4_10", "jp_4_11", "jp_4_12",
		"jp_4_13", "jp_4_14", "jp_4_15", "jp_4_16",
		"jp_5_1", "jp_5_2", "jp_5_3", "jp_5_4",
		"jp_5_5", "jp_5_6", "jp_5_7", "jp_5_8",
		"jp_5_9", "jp_5_10", "jp_5_11", "jp_5_12",
		"jp_5_13", "jp_5_14", "jp_5_15", "jp_5_16",
		"jp_6_1", "jp_6_2", "jp_6_3", "jp_6_4",
		"jp_6_5", "jp_6_6", "jp_6_7", "jp_6_8",
		"jp_6_9", "jp_6_10", "jp_6_11", "jp_6_12",
		"jp_6_13", "jp_6_14", "jp_6_15", "jp_6_16",
		"jp_7_1", "jp_7_2", "jp_7_3", "jp_7_4",
		"jp_7_5", "jp_7_6", "jp_7_7", "jp_7_8",
		"jp_7_9", "jp_7_10", "jp_7_11", "jp_7_12",
		"jp_7_13", "jp_7_14", "jp_7_15", "jp_7_16",
		"jp_8_1", "jp_8_2", "jp_8_3", "jp_8_4",
		"jp_8_5", "jp_8_6", "jp_8_7", "jp_8_8",
		"jp_8_9", "jp_8_10", "jp_8_11", "jp_8_12",
		"jp_8_13", "jp_8_14", "jp_8_15", "jp_8_16",
		"jp_9_1", "jp_9_2", "jp_9_3", "jp_9_4",
		"jp_9_5", "jp_9_6", "jp_9_7", "jp_9_8",
		"jp_9_9", "jp_9_10", "jp_9_11", "jp_9_12",
		"jp_9_13", "jp_9_14", "jp_9_15", "jp_9_16",
		"jp_10_1", "jp_10_2", "jp_10_3", "jp_10_4",
		"jp_10_5", "jp_10_6", "jp_10_7", "jp_10_8",
		"jp_10_9", "jp_10_10", "jp_10_11", "jp_10_12",
		"jp_10_13", "jp_10_14", "jp_10_15", "jp_10_16",
		"jp_left", "jp_lock", "jp_right",
		"jp_score", "jp_score_highest", "jp_start",
	};
	Texture[] image = new Texture[image_name.length];
	/**
	 * Set for every entry when a GL surface is created, so textures are reloaded lazily on first
	 * draw in the new context.
	 */
	boolean[] image_need_load = new boolean[image_name.length];
	
	int screenWidth, screenHeight;
	/**
	 * Real pixels per virtual unit, e.g. a 1080x1920 surface gives 2.4 for both axes.
	 */
	float screenScaleWidth, screenScaleHeight;

	private FloatBuffer vertexBuffer;
	
    String package_name = "com.bravodor.mytalkingmonkey";
    
    /**
     * level_percent stays within 0..level*level-1, e.g. 0..8 at level 3.
     */
    int level, level_percent, jigsaw_puzzle_score, jigsaw_puzzle_score_highest;
	/**
	 * Highest playable image index, 0..9; images at or below it are drawn, the rest show the lock
	 * image.
	 */
	int jigsaw_puzzle_unlock;
	
	Random rand = new Random();
	long lastTime = System.currentTimeMillis();
	/**
	 * timer_1s accumulates milliseconds toward a one-second tick; timer_60s counts those ticks
	 * modulo 60.
	 */
	int timer_1s = 0, timer_60s = 0, game_status;
	/**
	 * Scratch reference used when reordering piece.
	 */
	SPiece tg;
	STouch touch = new STouch();
	
	
	
	/**
	 * At most four streams play at once.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	
	static final int MAX_NUMBER_SOUND = 8;
	
	int[] soundPoolID = new int[MAX_NUMBER_SOUND];
	String[] soundKey = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * -9999 means no stream is currently tracked.
	 */
	int last_sound_id = -9999;
	
	/**
	 * Array order is draw order, so later entries appear on top and the dragged piece is kept in
	 * piece[15]; piece_temp is piece indexed by id, piece1 holds animation start points and piece2
	 * holds targets.
	 */
	SPiece[] piece = new SPiece[16];
	SPiece[] piece_temp = new SPiece[16];
	SPiece[] piece1 = new SPiece[16];
	SPiece[] piece2 = new SPiece[16];
	boolean select_piece = false;
	int select_image, select_image_next;
	float move_x;
	
	SFall[] fall = new SFall[20];
	/**
	 * Chooses one of four id ranges for the falling images after a win.
	 */
	int fall_set;
	
	/**
	 * Loads saved values and clamps them into range; a missing key reads as 0, so a best score of
	 * 0 becomes 999, which the drawing code treats as no score yet.
	 */
	void InitValue() {
		level = LoadValue("level");
		if (level < 1)
			level = 1;
		if (level > 99)
			level = 99;
		level_percent = LoadValue("level_percent");
		if (level_percent < 0)
			level_percent = 0;
		if (level_percent > (level*level)-1)
			level_percent = (level*level)-1;
		jigsaw_puzzle_score_highest = LoadValue("jigsaw_puzzle_score_highest");
		if (jigsaw_puzzle_score_highest <= 0)
			jigsaw_puzzle_score_highest = 999;
		if (jigsaw_puzzle_score_highest > 999)
			jigsaw_puzzle_score_highest = 999;
		jigsaw_puzzle_unlock = LoadValue("jigsaw_puzzle_unlock");
		if (jigsaw_puzzle_unlock < 0)
			jigsaw_puzzle_unlock = 0;
		if (jigsaw_puzzle_unlock > 9)
			jigsaw_puzzle_unlock = 9;
		
		for (int i=0; i<16; i++) {
			piece[i] = new SPiece();
			piece1[i] = new SPiece();
			piece2[i] = new SPiece();
		}
		for (int i=0; i<20; i++) {
			fall[i] = new SFall();
			fall[i].id = -1;
		}
		
		// A Texture is built for every name up front, but its bitmap is only loaded on first draw.
		for (int i=0; i<image_name.length; i++) {
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}
		
		touch.id = -9999;
		
		ResetTable();
		
		// While images remain locked the newest unlocked one is shown; once unlock reaches 9, a
		// random image is picked.
		if (jigsaw_puzzle_unlock < NUMBER_IMAGE - 1)
			select_image = jigsaw_puzzle_unlock;
		else
			select_image = rand.nextInt(NUMBER_IMAGE);
		select_image_next = select_image;
		game_status = STATUS_READY;
	}
	
	/**
	 * Places the pieces in a 4x4 layout spaced 117 apart, starting at (50,225); e.g. i=5 gives
	 * column 1, row 1, so (167,342).
	 */
	void ResetTable() {
		for (int i=0; i<16; i++) {
			piece[i].id = i;
			piece[i].x = 50 + (39+39+39)* (i%4);
			piece[i].y = 225 + (39+39+39)* (i/4);
		}
		jigsaw_puzzle_score = 0;
	}
	
	int loop_sound;
	/**
	 * Registers a key once, up to 8 keys, and loads its raw resource; the listener plays the
	 * sample as soon as loading succeeds, so the first PlaySound of a new key sounds only after
	 * the asynchronous load. loop_sound is shared, and each call replaces the listener.
	 */
	void AddSound(String key, String res_name, int loop) {
		for (int i=0; i<number_sound; i++) {
			if (key.compareTo(soundKey[i]) == 0)
				return;
		}
		if (number_sound < MAX_NUMBER_SOUND) {
			soundKey[number_sound] = key;
			loop_sound = loop;
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0)
						last_sound_id = soundPool.play(sampleId, 1, 1, 1, loop_sound, 1);
				}
			});
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(res_name, "raw", package_name), 1);
			number_sound++;
		}
	}
	
	void PlaySound(String key, int loop) {
		if (key == "")
			return;
		// Only one sound is tracked, so the previous one is stopped first; loop -1 repeats until
		// stopped.
		StopLastSound();
		for (int i=0; i<number_sound; i++) {
			if (key.compareTo(soundKey[i]) == 0) {
				last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, loop, 1);
				return;
			}
		}
		// An unregistered key is loaded from the raw resource of the same name and played by the
		// load listener.
		AddSound(key, key, loop);
	}
	
	void StopLastSound() {
		if (last_sound_id != -9999) {
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}
	
    void SaveValue(String key, int value) {
        // commit writes synchronously, so each save blocks the caller briefly.
        SharedPreferences.Editor e = context.getSharedPreferences(package_name, Context.MODE_PRIVATE).edit();
        e.putInt(key, value);
        e.commit();
    }

    int LoadValue(String key) {
        // Missing keys read as 0, which InitValue then clamps.
        return context.getSharedPreferences(package_name, Context.MODE_PRIVATE).getInt(key, 0);
    }
	
	public JigsawPuzzleStage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// RGBA 8 bits each, with no depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer(new MyRenderer());
		
		// 4 vertices x 3 floats x 4 bytes = 48 bytes for a unit quad centred on the origin.
		// onDrawFrame binds it as the vertex pointer each frame, and DrawString scales it to its
		// text box.
		ByteBuffer bb1 = ByteBuffer.allocateDirect(3*4*4);
		bb1.order(ByteOrder.nativeOrder());
		vertexBuffer = bb1.asFloatBuffer();
		vertexBuffer.put(new float[] {
				-0.5f, -0.5f, 0,
				+0.5f, -0.5f, 0,
				-0.5f, +0.5f, 0,
				+0.5f, +0.5f, 0
		});
		vertexBuffer.position(0);
		
		InitValue();
	}
	
    /**
     * Adds one step of level progress; after level*level-1 steps it moves to the next level, e.g.
     * at level 2 the fourth call moves to level 3 with percent 0. At level 99 with full percent it
     * does nothing. It is called each minute from onDrawFrame and on every completed puzzle.
     */
    void CongDiemLenCap() {
	    if (level_percent < (level*level-1)) {
	    	level_percent++;
	    	SaveValue("level_percent", level_percent);
	    }
    	else if (level < 99) {
		    level++;
		    level_percent = 0;
			SaveValue("level", level);
			SaveValue("level_percent", level_percent);
    	}
    }
    
    /**
     * Stops the GL thread and any playing sound.
     */
    public void Pause() {
    	this.onPause();
    	StopLastSound();
    }
    
    public void Resume() {
    	this.onResume();
    }
    
    /**
     * Releases every texture and the SoundPool; sounds cannot be played afterwards.
     */
    public void Destroy() {
    	for (int i=0; i<image_name.length; i++) {
		   	image[i].destroy();
        }
    	soundPool.release();
    }
    
    /**
     * Draws a named image with its top-left at virtual (x,y), loading it first if needed; position
     * and size are multiplied by the scale factors.
     */
    void DrawImage2(GL10 gl, String name, float x, float y) {
		for (int i=0; i<image_name.length; i++)
			if (name.equals(image_name[i])) {
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,
						x*screenScaleWidth, y*screenScaleHeight,
						image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight,
						0.0f
				);
			}
	}
	/**
	 * Same as DrawImage2, but x,y is the image centre, e.g. a 40-wide image at x=100 starts at 80.
	 */
	void DrawImageCenter(GL10 gl, String name, float x, float y) {
		for (int i=0; i<image_name.length; i++)
			if (name.equals(image_name[i])) {
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,
						(x - image[i].getWidth()/2) * screenScaleWidth, (y - image[i].getHeight()/2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight,
						0.0f
				);
			}
	}
	/**
	 * Draws centred and scaled by percent, e.g. percent 0.5 on a 40x40 image gives 20x20 centred
	 * on x,y.
	 */
	void DrawImageCenterPercent(GL10 gl, String name, float x, float y, float percent) {
		for (int i=0; i<image_name.length; i++)
			if (name.equals(image_name[i])) {
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,
						(x - image[i].getWidth()*percent/2) * screenScaleWidth, (y - image[i].getHeight()*percent/2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth * percent, image[i].getHeight() * screenScaleHeight * percent,
						0.0f
				);
			}
	}
	
	//draw string
    void DrawString(GL10 gl, String text, Align aligh, int textsize, int style, int textcolor, int x, int y, int width, int height, int offset_x, int offset_y) {
		ByteBuffer bb = ByteBuffer.allocateDirect(8*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer ve_buffer = bb.asFloatBuffer();
		// Texture coordinates pair with the quad corners; under the y-down projection, (0,0) lands
		// on the bitmap's top-left.
		ve_buffer.put(new float[] {
			0, 0,
			1, 0,
			0, 1,
			1, 1
		});
		ve_buffer.position(0);
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		bmp.eraseColor(0);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create("Arial", style));
		paint.setTextSize(textsize);
		paint.setColor(textcolor);
		paint.setTextAlign(aligh);
		
		canvas.drawText(text, offset_x, offset_y+textsize/3, paint);
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
		
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
		
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, ve_buffer);
		gl.glPushMatrix();
		// Moves the quad's centre to the middle of the box, then scales it to the box size.
		gl.glTranslatef((x + width/2) * screenScaleWidth, (y + height/2) * screenScaleHeight, 0);
		gl.glRotatef(0, 0, 0, 1);
		gl.glScalef(width * screenScaleWidth, height * screenScaleHeight, 0);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	    bmp.recycle();
	    GLES10.glDeleteTextures(1, textures, 0);
	}
    
	/**
	 * The next image is unlocked only when the newest unlocked image is solved. Score counts
	 * seconds, so a smaller value replaces the best.
	 */
	void CheckUnlockAndScoreHighest() {
    	if (jigsaw_puzzle_unlock == select_image && jigsaw_puzzle_unlock < NUMBER_IMAGE - 1) {
			jigsaw_puzzle_unlock++;
			SaveValue("jigsaw_puzzle_unlock", jigsaw_puzzle_unlock);
		}
		if (jigsaw_puzzle_score_highest > jigsaw_puzzle_score) {
			jigsaw_puzzle_score_highest = jigsaw_puzzle_score;
			SaveValue("jigsaw_puzzle_score_highest", jigsaw_puzzle_score);
		}
		CongDiemLenCap();
    }
    
    private final class MyRenderer implements GLSurfaceView.Renderer {
	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	        gl.glEnable(GL11.GL_ALPHA_TEST);
			gl.glEnable(GL11.GL_BLEND);
			// Source colour is added without multiplying by alpha, which suits premultiplied-alpha
			// bitmaps.
			gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL11.GL_DEPTH_TEST);
			
			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			
	    	// A new context loses all textures, so every image is marked for reload.
	    	for (int i=0; i<image_name.length; i++)
	    		image_need_load[i] = true;
	    }
	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
			
			screenWidth = width;
			screenHeight = height;
			screenScaleWidth = (float)screenWidth / 450;
			screenScaleHeight = (float)screenHeight / 800;
			
			gl.glViewport(0, 0, screenWidth, screenHeight);
			gl.glMatrixMode(GL11.GL_PROJECTION);
			gl.glLoadIdentity();
			// Pixel coordinates with the origin at the top-left and y growing downward.
			gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
			gl.glMatrixMode(GL11.GL_MODELVIEW);
			gl.glLoadIdentity();
	    }
	    
	    @Override
	    public void onDrawFrame(GL10 gl) {
	        synchronized (JigsawPuzzleStage.this) {
	            long newTime = System.currentTimeMillis();
	            int delta_time = (int)(newTime - lastTime);
	            lastTime = newTime;
	            // Clamping keeps a long stall, such as after a pause, from jumping animations; a
	            // 2000 ms gap counts as 100.
	            if (delta_time > 100)
	            	delta_time = 100;
	        
	            //Timer
	            timer_1s += delta_time;
	            if (timer_1s>=1000) {
	            	timer_1s = 0;
	            	//Touch
	            	if (touch.id != -9999) {
	            		if (touch.time_out > 0)
	            			touch.time_out--;
	            		else {
	            			touch.id = -9999;
							if (game_status == STATUS_PLAY)
								if (select_piece) {
									//snap to the 39px grid
									int col = ((int)piece[15].x + 28 - 20) / 39;
									if (col < 0)
										col = 0;
									if (col > 11)
										col = 11;
									piece[15].x = col*39 + 30-19;
									int row = ((int)piece[15].y + 9 - 20) / 39;
									if (row < 0)
										row = 0;
									if (row > 19)
										row = 19;
									piece[15].y = row*39 + 30;
									select_piece = false;
									PlaySound("tick1", 0);
								
									//check complete
									for (int i=0; i<16; i++) {
										for (int j=0; j<16; j++)
											if (piece[j].id == i) {
												piece_temp[i] = piece[j];
												break;
											}
									}
								
									boolean complete = true;
									for (int i=0; i<16; i++)
										if (!(piece_temp[i].id == i && piece_temp[i].x == piece_temp[0].x + (39+39+39)* (i%4) && piece_temp[i].y == piece_temp[0].y + (39+39+39)* (i/4))) {
											complete = false;
											break;
										}
									if (complete) {
					    				CheckUnlockAndScoreHighest();
							    	
					    				fall_set = rand.nextInt(4);
							    	
					    				// Swaps tiles so piece[i] has id i, then animates each
					    				// from where it lies to its ResetTable slot.
					    				for (int i=0; i<16; i++) {
											for (int j=i; j<16; j++)
												if (piece[j].id == i) {
													tg = piece[i];
													piece[i] = piece[j];
													piece[j] = tg;
													break;
												}
											piece1[i].x = piece[i].x;
											piece1[i].y = piece[i].y;
											piece2[i].x = 50 + (39+39+39)* (i%4);
											piece2[i].y = 225 + (39+39+39)* (i/4);
										}
						    			game_status = STATUS_MOVE_COMPLETE;
									}
								}
	            		}
	            	}
	        	
	            	//score
	            	if (game_status == STATUS_PLAY)
	            		jigsaw_puzzle_score++;
	        	
	            	//cap do
                    timer_60s = (timer_60s+1)%60;
			        // Every 60 seconds of any state adds level progress.
			        if (timer_60s==0)
			        	CongDiemLenCap();
	            }
	        
	            int arrived; 
				// Each axis moves (target-start)*dt*0.005 per frame, so every trip takes about 200
				// ms whatever its length. A positive product of distances to start and target
				// means the target was passed, and the value snaps to it; e.g. 0 to 100 in steps
				// of 8 reaching 104 gives 104*4>0, so it becomes 100.
				if (game_status == STATUS_MOVE_COMPLETE) {
			        arrived = 1;
			        for (int i=0; i<16; i++) {
						if (piece[i].x != piece2[i].x) {
							piece[i].x = piece[i].x + ((piece2[i].x - piece1[i].x)*delta_time*0.005f);
							if ((piece[i].x - piece1[i].x)*(piece[i].x - piece2[i].x) > 0)
								piece[i].x = piece2[i].x;
							arrived = 0;
						}
						if (piece[i].y != piece2[i].y) {
							piece[i].y = piece[i].y + ((piece2[i].y - piece1[i].y)*delta_time*0.005f);
							if ((piece[i].y - piece1[i].y)*(piece[i].y - piece2[i].y) > 0)
								piece[i].y = piece2[i].y;
							arrived = 0;
						}
					}
			        if (arrived==1) {
			        	game_status = STATUS_COMPLETE;
			        	// Picks music1, music2 or music3 and loops it.
			        	PlaySound("music"+String.format("%d", rand.nextInt(3)+1), -1);
		        	
			        	//show ads
			        	JigsawPuzzleActivity.adView.postDelayed(new Runnable() {
			        		@Override
			        		public void run() {
			        			JigsawPuzzleActivity.adView.setVisibility(View.VISIBLE);
			        		}
			        	}, 1000);
			        }
				}
				else if (game_status == STATUS_STARTING) {
					arrived = 1;
			        for (int i=0; i<16; i++) {
						if (piece[i].x != piece2[i].x) {
							piece[i].x = piece[i].x + ((piece2[i].x - piece1[i].x)*delta_time*0.005f);
							if ((piece[i].x - piece1[i].x)*(piece[i].x - piece2[i].x) > 0)
								piece[i].x = piece2[i].x;
							arrived = 0;
						}
						if (piece[i].y != piece2[i].y) {
							piece[i].y = piece[i].y + ((piece2[i].y - piece1[i].y)*delta_time*0.005f);
							if ((piece[i].y - piece1[i].y)*(piece[i].y - piece2[i].y) > 0)
								piece[i].y = piece2[i].y;
							arrived = 0;
						}
					}
			        if (arrived==1)
			        	game_status = STATUS_PLAY;
				}
			
				//update fall
				for (int i=0; i<20; i++) {
					if (fall[i].id != -1) {
						fall[i].y += delta_time*fall[i].vy;
						if (fall[i].y >= 800+50)
							fall[i].id = -1;
					}
				}
	    	
	            //Draw
	            gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
	            // Binds the shared quad before any drawing this frame.
	            gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
	        
	            switch (game_status) {
	            // move_x grows by one unit per millisecond until 500, the 450 screen width plus a
	            // 50 gap; the current image slides left and the next one follows 500 to its right,
	            // then it becomes current.
	            case STATUS_MOVE_RIGHT:
	            	move_x += delta_time;
	            	if (move_x >= 450+50) {
	            		move_x = 450+50;
        				select_image = select_image_next;
	            		game_status = STATUS_READY;
	            	}
	            	if (jigsaw_puzzle_unlock >= select_image)
			        for (int i=0; i<16; i++) {
			        	DrawImageCenter(gl, String.format("jp_%d_%d", select_image+1, piece[i].id+1), piece[i].x - move_x, piece[i].y);
			        }
	            	if (jigsaw_puzzle_unlock >= select_image_next)
			        for (int i=0; i<16; i++)
			        	DrawImageCenter(gl, String.format("jp_%d_%d", select_image_next+1, piece[i].id+1), piece[i].x - move_x + 450+50, piece[i].y);
	            	if (jigsaw_puzzle_unlock < select_image)
			        	DrawImage2(gl, "jp_lock", 0 - move_x, 175);
	            	if (jigsaw_puzzle_unlock < select_image_next)
			        	DrawImage2(gl, "jp_lock", 0 - move_x + 450+50, 175);
	            	break;
	            // Mirror of the right slide: the current image slides right and the next follows
	            // 500 to its left.
	            case STATUS_MOVE_LEFT:
	            	move_x += delta_time;
	            	if (move_x >= 450+50) {
	            		move_x = 450+50;
        				select_image = select_image_next;
	            		game_status = STATUS_READY;
	            	}
	            	if (jigsaw_puzzle_unlock >= select_image)
			        for (int i=0; i<16; i++)
			        	DrawImageCenter(gl, String.format("jp_%d_%d", select_image+1, piece[i].id+1), piece[i].x + move_x, piece[i].y);
	            	if (jigsaw_puzzle_unlock >= select_image_next)
			        for (int i=0; i<16; i++)
			        	DrawImageCenter(gl, String.format("jp_%d_%d", select_image_next+1, piece[i].id+1), piece[i].x + move_x - 450-50, piece[i].y);
	            	if (jigsaw_puzzle_unlock < select_image)
			        	DrawImage2(gl, "jp_lock", 0 + move_x, 175);
	            	if (jigsaw_puzzle_unlock < select_image_next)
			        	DrawImage2(gl, "jp_lock", 0 + move_x - 450-50, 175);
	            	break;
            	default:
            		// Covers READY, STARTING, PLAY, MOVE_COMPLETE and COMPLETE: tiles are drawn in
            		// array order, so the dragged piece is drawn last.
            		if (jigsaw_puzzle_unlock >= select_image) {
            			//the ids of the 16 pieces add up to 120; draw again until the drawn ids do
            			int id_sum = 0;
            			// Touches wait for the frame in progress, so the array is not reordered while
            			// it is drawn and the first pass already sums to 120.
            			do {
            				// On a repeat pass the frame is cleared and the sum restarted before
            				// drawing again.
            				if (id_sum != 0) {
            					gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
            					gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
            					id_sum = 0;
            				}
					        for (int i=0; i<16; i++) {
					        	id_sum += piece[i].id;
					        	DrawImageCenter(gl, String.format("jp_%d_%d", select_image+1, piece[i].id+1), piece[i].x, piece[i].y);
					        }
            			} while (id_sum != 120);
            		}
            		else
			        	DrawImage2(gl, "jp_lock", 0, 175);
	            }
	        
	            switch (game_status) {
	            case STATUS_READY:
	            case STATUS_MOVE_LEFT:
	            case STATUS_MOVE_RIGHT:
			        DrawImage2(gl, "jp_score_highest", 10, 90);
	            	// 999 means no best score yet, so only the label is shown.
	            	if (jigsaw_puzzle_score_highest < 999)
	        			DrawString(gl, String.format("%d", jigsaw_puzzle_score_highest),
	        					Align.RIGHT,
	        					28,
	        					Typeface.NORMAL,
	        					Color.rgb(128, 128, 128),
	        					55, 90+5, 60, 30,
	        					60, 16
						);
	        	
	            	DrawImage2(gl, "jp_left", 19, 658);
	            	// The start button is hidden while the image in view is locked.
	            	if (jigsaw_puzzle_unlock >= select_image_next)
	            		DrawImage2(gl, "jp_start", 150, 682);
	            	DrawImage2(gl, "jp_right", 330, 658);
	            	break;
	            case STATUS_COMPLETE:
			        DrawImage2(gl, "jp_score_highest", 10, 90);
	            	if (jigsaw_puzzle_score_highest < 999)
	        			DrawString(gl, String.format("%d", jigsaw_puzzle_score_highest),
	        					Align.RIGHT,
	        					28,
	        					Typeface.NORMAL,
	        					Color.rgb(128, 128, 128),
	        					55, 90+5, 60, 30,
	        					60, 16
						);
	        	
	            	// The score panel is 120 wide and centred, so it starts at 225-60=165.
	            	DrawImage2(gl, "jp_score", 450/2 - 120/2, 652);
        			DrawString(gl, String.format("%d", jigsaw_puzzle_score),
        					Align.CENTER,
        					60,
        					Typeface.NORMAL,
        					Color.rgb(128, 128, 128),
        					450/2 - 120/2, 652, 120, 120,
        					60, 60+1
					);
	        	
	            	DrawImage2(gl, "jp_right", 330, 658);
	            	//create fall
	            	for (int i=0; i<20; i++)
	            		if (fall[i].id == -1) {
			        		switch (fall_set) {
			        		case 0: fall[i].id = rand.nextInt(6); break;
			        		case 1: fall[i].id = rand.nextInt(7)+6; break;
			        		case 2: fall[i].id = rand.nextInt(5)+13; break;
			        		case 3: fall[i].id = rand.nextInt(9)+18; break;
			        		}
	            			fall[i].x = rand.nextInt(450);
	            			fall[i].y = -50 - rand.nextInt(800);
	            			fall[i].vy = 0.1f + rand.nextInt(10)/100.0f;
	            			fall[i].percent = 0.5f + rand.nextInt(50)/100.0f;
	            		}
	            	break;
	            }
        	
            	//Draw
            	for (int i=0; i<20; i++)
            		if (fall[i].id != -1)
			        	DrawImageCenterPercent(gl, String.format("fall%d", fall[i].id+1), fall[i].x, fall[i].y, fall[i].percent);
	        }
	    }
	}
    
	/**
	 * In COMPLETE, acts like the right button and returns false to show the key was consumed; in
	 * any other state it returns true.
	 */
	public synchronized boolean onBackPressed() {
		if (game_status == STATUS_COMPLETE) {
			ResetTable();
			if (select_image < NUMBER_IMAGE - 1)
				select_image_next = select_image + 1;
			else
				select_image_next = 0;
			move_x = 0;
			game_status = STATUS_MOVE_RIGHT;
			
			//sfx
			PlaySound("tick1", 0);
			
			return false;
		}
		return true;
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		 int index = event.getActionIndex();
		 int id = event.getPointerId(index);
	     switch (event.getActionMasked()) {
	         case MotionEvent.ACTION_DOWN:
	         case MotionEvent.ACTION_POINTER_DOWN:
	        	 // Screen pixels are divided by the scale to give virtual coordinates.
	        	 OnAllPressed(id, event.getX(index)/screenScaleWidth, event.getY(index)/screenScaleHeight);
	        	 break;
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_CANCEL:
	         case MotionEvent.ACTION_POINTER_UP:
	        	 OnAllReleased(id, event.getX(index)/screenScaleWidth, event.getY(index)/screenScaleHeight);
	        	 break;
	         case MotionEvent.ACTION_MOVE:
	        	 int pointerCount = event.getPointerCount();
	        	 // Every pointer is reported, and OnAllMoved ignores all but the tracked one.
	        	 for (int i = 0; i < pointerCount; i++)
			    	OnAllMoved(event.getPointerId(i), event.getX(i)/screenScaleWidth, event.getY(i)/screenScaleHeight);
	        	 break;
		}
		return true;
	}
	
	/**
	 * Only one pointer is tracked. In PLAY, the tile whose centre is nearest the touch, if within
	 * 100, is moved to the end of the array (later tiles shift down one) and centred on the
	 * finger.
	 */
	void OnAllPressed(int pointerId, float x, float y) {
		if (touch.id != -9999)
			return;
		touch.id = pointerId;
		touch.time_out = 5;
		if (game_status == STATUS_PLAY) {
			float min_dist_to_center = 9999;
			int choice_id = 0;
    		for (int i=0; i<16; i++) {
    			float dist_to_center = (float)Math.sqrt((piece[i].x - x)*(piece[i].x - x) + (piece[i].y - y)*(piece[i].y - y));
    			if (min_dist_to_center > dist_to_center) {
    				min_dist_to_center = dist_to_center;
    				choice_id  = i;
    			}
    		}
			if (min_dist_to_center < 100) {
    			tg = piece[choice_id];
    			for (int i=choice_id; i<15; i++)
    				piece[i] = piece[i+1];
    			piece[15] = tg;
    			piece[15].x = x;
    			piece[15].y = y;
    			select_piece = true;
    			
    			//sfx
				PlaySound("tick1", 0);
    		}
		}
	}
	
	/**
	 * Each move from the tracked pointer restarts the idle timeout and drags the held tile.
	 */
	void OnAllMoved(int pointerId, float x, float y) {
		if (touch.id != pointerId)
			return;
		touch.time_out = 5;
		if (game_status == STATUS_PLAY)
			if (select_piece) {
				piece[15].x = x;
				piece[15].y = y;
			}
	}
	
	/**
	 * Release clears the tracked pointer, then acts by state. In READY the button row is y
	 * 658..764, split into left 0..134, start 135..314 and right 315..449.
	 */
	void OnAllReleased(int pointerId, float x, float y) {
		if (touch.id != pointerId)
			return;
		touch.id = -9999;
		switch (game_status) {
		case STATUS_READY:
			if (y >= 658 && y < 658+107)
				if (x >= 0 && x < 0+135) {
		        	if (select_image > 0)
		        		select_image_next = select_image - 1;
		        	else
		        		select_image_next = NUMBER_IMAGE - 1;
		        	move_x = 0;
		        	game_status = STATUS_MOVE_LEFT;
					
					//sfx
					PlaySound("tick1", 0);
				}
				else if (x >= 135 && x < 135+180) {
					// A locked image cannot be started.
					if (select_image > jigsaw_puzzle_unlock)
						break;
					for (int i=0; i<16; i++) {
						piece1[i].id = piece[i].id;
						piece1[i].x = piece[i].x;
						piece1[i].y = piece[i].y;
						boolean need_change;
						do {
							need_change = false;
							// Targets use the same grid as snapping and are redrawn until they
							// differ from every earlier target; there are 12x20=240 cells for 16
							// tiles, so a free cell is always found.
							piece2[i].x = 39* rand.nextInt(12) + 30-19;
							piece2[i].y = 39* rand.nextInt(20) + 30;
							for (int j=0; j<i; j++)
								if ((piece2[i].x == piece2[j].x) && (piece2[i].y == piece2[j].y)) {
									need_change = true;
									break;
								}
						} while (need_change);
					}
	    			game_status = STATUS_STARTING;
	    			
	    			//sfx
					PlaySound("fly1", 0);
					
					//hide ads
					JigsawPuzzleActivity.adView.setVisibility(View.GONE);
					
				}
				else if (x >= 135+180 && x < 135+180+135) {
		        	if (select_image < NUMBER_IMAGE - 1)
		        		select_image_next = select_image + 1;
		        	else
		        		select_image_next = 0;
		        	move_x = 0;
		        	game_status = STATUS_MOVE_RIGHT;
					
					//sfx
					PlaySound("tick1", 0);
				}
			break;
		case STATUS_PLAY:
			if (select_piece) {
				//snap to the 39px grid
				int col = ((int)piece[15].x + 28 - 20) / 39;
				if (col < 0)
					col = 0;
				if (col > 11)
					col = 11;
				piece[15].x = col*39 + 30-19;
				int row = ((int)piece[15].y + 9 - 20) / 39;
				if (row < 0)
					row = 0;
				if (row > 19)
					row = 19;
				piece[15].y = row*39 + 30;
				select_piece = false;
				
				//sfx
				PlaySound("tick1", 0);
					
				//check complete
				for (int i=0; i<16; i++) {
					for (int j=0; j<16; j++)
						if (this.piece[j].id == i) {
							this.piece_temp[i] = this.piece[j];
							break;
						}
				}
				
				boolean complete = true;
				// A tile counts as placed when its id matches and it sits at tile 0's position
				// plus 117 per column and row step.
				for (int i=0; i<16; i++)
					if (!(piece_temp[i].id == i && piece_temp[i].x == piece_temp[0].x + (39+39+39)* (i%4) && piece_temp[i].y == piece_temp[0].y + (39+39+39)* (i/4))) {
						complete = false;
						break;
					}
				if (complete) {
    				CheckUnlockAndScoreHighest();
			    	
    				fall_set = rand.nextInt(4);
			    	
    				// Reorders so piece[i] has id i, then animates every tile back to its
    				// ResetTable slot.
    				for (int i=0; i<16; i++) {
						for (int j=i; j<16; j++)
							if (this.piece[j].id == i) {
								tg = this.piece[i];
								this.piece[i] = this.piece[j];
								this.piece[j] = tg;
								break;
							}
						piece1[i].x = piece[i].x;
						piece1[i].y = piece[i].y;
						piece2[i].x = 50 + (39+39+39)* (i%4);
						piece2[i].y = 225 + (39+39+39)* (i/4);
					}
	    			game_status = STATUS_MOVE_COMPLETE;
				}
			}
			break;
		case STATUS_COMPLETE:
			if (y >= 658 && y < 658+107)
				if (x >= 315 && x < 315+135) {
					ResetTable();
					if (select_image < NUMBER_IMAGE - 1)
						select_image_next = select_image + 1;
					else
						select_image_next = 0;
					move_x = 0;
					game_status = STATUS_MOVE_RIGHT;
					
					//sfx
					PlaySound("tick1", 0);
				}
			break;
		}
	}
}

/*
 * Runs a one-tap car-dodging game on an OpenGL surface, laid out in a 450x800 design space that is
 * scaled to the real view size. The renderer's onDrawFrame advances the simulation by the elapsed
 * milliseconds and then draws it, all while holding this view's monitor, and the touch and back
 * handlers are synchronized on the same object, so input never changes state mid-frame.
 * game_status goes from READY to PLAY on a touch release, from PLAY to CRASH on a collision, and
 * from CRASH to GAME_OVER when the shake timer ends; ResetGame returns it to READY. Level progress
 * and the best score are stored in SharedPreferences, and sounds are loaded into a SoundPool the
 * first time they are played.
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
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SwingCarsStage extends GLSurfaceView {
	String package_name = "com.bravodor.mytalkingmonkey";
	
	// -----
	// LEVEL
	// -----
	Random rand = new Random();
	int level;
	/**
	 * Progress within the current level runs from 0 to level*level-1 before the level rises; for
	 * example, at level 3 it runs from 0 to 8.
	 */
	int level_percent;	// < level*level
	
	// -----
	// PHAT AM THANH
	// -----
	long lastTime = System.currentTimeMillis();
	/**
	 * timer_1s adds up frame milliseconds and wraps every second; timer_60s counts those seconds
	 * modulo 60, so CongDiemLenCap runs once per minute of rendering in every game status.
	 */
	int timer_1s = 0;
	int timer_60s = 0;

	/**
	 * At most 4 streams play at once; each loaded sample ID sits in soundPoolID at the same index
	 * as its key in soundKey.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	static final int MAX_NUMBER_SOUND = 8;
	int [] soundPoolID = new int[MAX_NUMBER_SOUND];
	String [] soundKey = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	
	/**
	 * -9999 means that no stream is recorded; StopLastSound checks for it.
	 */
	int last_sound_id = -9999;

	// ----------
	// HINH ANH
	// ----------
	static final int NUMBER_CAR= 5;
	/**
	 * Sprite sets car1 to car6 exist in image_name, and car ids 0..5 map to "car<id+1>_<frame>".
	 */
	static final int NUMBER_CAR_ID= 6;

	/**
	 * Accelerations are in design pixels per ms squared and speeds in design pixels per ms, with
	 * dt in ms; for example, a 16 ms frame adds 0.0003*16 = 0.0048 px/ms to the player's v_x.
	 */
	static final float YOUR_CAR_A_X = 0.0003f;
	static final float COM_CAR_A_X = 0.0001f;
	static final float COM_CAR_V_Y = 0.1f;
	static final float LINE_V_Y = 0.2f;

	/**
	 * car[0] is the player's car, fixed at y 550; car[1..4] are the computer cars that scroll down
	 * past it.
	 */
	SCar [] car = new SCar [NUMBER_CAR];
	
	int swing_cars_score;
	int swing_cars_score_highest;
	
	/**
	 * v_x_max is the shared cap on computer-car sway speed and grows during play; line_y is the
	 * offset of the dashed centre line, kept at or below 50; length_2_car is the vertical gap
	 * between consecutive computer cars.
	 */
	float v_x_max, line_y, length_2_car;
	
	static final int STATUS_READY= 0;
	static final int STATUS_PLAY= 1;
	static final int STATUS_CRASH= 2;
	static final int STATUS_GAME_OVER= 3;
	int game_status;
	/**
	 * Blink timer in ms for the READY and GAME_OVER prompts, restarting roughly every second.
	 */
	int time_nhap_nhay;
	
	/**
	 * rung_x and rung_y are shake offsets added to every drawn position; rung_time is the shake
	 * time left in ms; rung_ms counts down to the next random offset.
	 */
	int rung_x=0, rung_y = 0, rung_time = 0, rung_ms = 0;
	
	Context context;

	/**
	 * The first 42 names are 6 car sets with 7 frames each, and frames run from 1 to 7. Drawing
	 * looks names up by string, so the order only has to stay in step with image and
	 * image_need_load.
	 */
	String [] image_name = {	"car1_1", "car1_2", "car1_3", "car1_4", "car1_5", "car1_6", "car1_7",
			"car2_1", "car2_2", "car2_3", "car2_4", "car2_5", "car2_6", "car2_7",
			"car3_1", "car3_2", "car3_3", "car3_4", "car3_5", "car3_6", "car3_7",
			"car4_1", "car4_2", "car4_3", "car4_4", "car4_5", "car4_6", "car4_7",
			"car5_1", "car5_2", "car5_3", "car5_4", "car5_5", "car5_6", "car5_7",
			"car6_1", "car6_2", "car6_3", "car6_4", "car6_5", "car6_6", "car6_7",
			
			"cd_game_over", "cd_ok", "cd_score", 
			"dot_white", "jp_score_highest", 
			"sc_tt", "sc_tts", 
	};
	
	/**
	 * Parallel to image_name; a true flag means that texture must be loaded on the GL thread
	 * before its next draw.
	 */
	Texture [] image = new Texture[image_name.length];
	boolean [] image_need_load = new boolean[image_name.length];

	int screenWidth;
	int screenHeight;
	// Ti le so voi man hinh thiet ke 450x800
	float screenScaleWidth;
	float screenScaleHeight;
	
	private FloatBuffer vertexBuffer;

	public SwingCarsStage(Context context1, AttributeSet attrs) {
		super(context1, attrs);
		context = context1;
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);	// no depth_buffer
		setRenderer(new MyRenderer());

		ByteBuffer bb = ByteBuffer.allocateDirect(48);	// (4 bytes per float) * (3 float per vertex) * (4 vertexes)
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		// A unit quad centred on the origin, in triangle-strip order (bottom-left, bottom-right,
		// top-left, top-right), which onDrawFrame binds as the vertex array.
		vertexBuffer.put(new float[]{
				-0.5f, -0.5f, 0.0f,
				0.5f, -0.5f, 0.0f,
				-0.5f, 0.5f, 0.0f,
				0.5f, 0.5f, 0.0f,	});
		// Rewind so that GL reads from the first float.
		vertexBuffer.position(0);
		
		// InitValue reads preferences and resources through context, so context must be assigned
		// before this call.
		InitValue();
	}

	/**
	 * A missing preference reads as 0, so a first run starts at level 1 with progress 0 and a best
	 * score of 0; out-of-range stored values are clamped, so a stored level of 150 becomes 99.
	 */
	void InitValue(){
		level = LoadValue("level");
		if(level < 1) level = 1;
		if(level > 99) level = 99;
		level_percent = LoadValue("level_percent");
		if(level_percent < 0) level_percent = 0;
		// This clamp uses the level after it has been clamped.
		if(level_percent > level*level-1) level_percent = level*level-1;
		swing_cars_score_highest = LoadValue("swing_cars_score_highest");
		if(swing_cars_score_highest < 0) swing_cars_score_highest = 0;
		if(swing_cars_score_highest > 999) swing_cars_score_highest = 999;
		
		for(int i=0; i<NUMBER_CAR; i++){
			car[i] = new SCar();
		}
			

		// -----
		// NAP ANH
		// -----
		for (int i=0; i<image_name.length; i++) {
			// This only records the resource id; the pixels load later on the GL thread because
			// image_need_load is set.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}

		ResetGame();
	}

	/**
	 * The player starts centred at x 225. Computer cars are placed above the screen at y -100,
	 * -350, -600 and -850 with random x in 100..349. Because v_x_max is 0 here, these cars get a
	 * cap of 0 and reverse their acceleration every frame, so they barely sway until they respawn
	 * with a cap above 0.
	 */
	void ResetGame(){
		v_x_max=0;
		length_2_car = 250;
		car[0].id=rand.nextInt(NUMBER_CAR_ID);
		car[0].x= 225;	car[0].y= 550;	car[0].v_x= 0; car[0].a_x= YOUR_CAR_A_X;	car[0].car_frame=4; car[0].car_frame_ms=0;
		for(int i=1; i<NUMBER_CAR; i++){
			car[i].id=rand.nextInt(NUMBER_CAR_ID);
			car[i].x= rand.nextInt(250)+100;
			car[i].y= -100 - (i-1)*length_2_car;
			car[i].v_x= 0;
			car[i].v_x_max= v_x_max;
			if(rand.nextInt(2)==0){
				car[i].a_x= COM_CAR_A_X;
			}
			else{
				car[i].a_x= -COM_CAR_A_X;
			}
			car[i].car_frame=4; car[i].car_frame_ms=0;
		}
		// Random start between -50 and 49, so the dashes begin at a different phase each game.
		line_y = rand.nextInt(100) -50;
		time_nhap_nhay = 0;
		swing_cars_score= 0;
		game_status= STATUS_READY;	// Bat dau game
	}

	// -----
	// PHAT AM THANH
	// -----
	void AddSound(String key, String filename) {
		// A key that is already registered returns without loading it again.
		for (int i=0; i<number_sound; i++) {
			if(key.compareTo(soundKey[i]) == 0){
				return;
			}
		}
		// Once 8 keys are registered, new keys are not added.
		if(number_sound < MAX_NUMBER_SOUND){	// hien tai chi cho phep <max>
			soundKey[number_sound] = key;
			// The pool has a single listener, and each load that completes with status 0 plays its
			// sample at once; this is how the first PlaySound of a new key is heard even though
			// loading is asynchronous.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool sound, int sampleId, int status) {
					if(status==0){
						last_sound_id = sound.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
						return;
					}
				}
			});	
			// The raw resource is looked up by file name under package_name.
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(filename, "raw", package_name), 1);
			number_sound++;
		}
	}

	/**
	 * A known key plays at once; an unknown key goes to AddSound with the key as its file name and
	 * plays when loading completes.
	 */
	void PlaySound(String key) {
		if(key =="") return;
		for (int i=0; i<number_sound; i++) {
			if(key.compareTo(soundKey[i]) == 0){
				last_sound_id = soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, 0, 1.0f);
				return;
			}
		}
		AddSound(key, key);
	}

	/**
	 * Only the most recently started stream is stopped.
	 */
	void StopLastSound() {
		if (last_sound_id != -9999) {
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}

	// -----
	// LUU, DOC LEVEL
	// -----
	void SaveValue(String name, int value)
	{
		// commit writes synchronously; during play this runs on the GL thread from CongDiem and
		// CongDiemLenCap.
		SharedPreferences currentApp = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = currentApp.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	int LoadValue(String name)
	{
		SharedPreferences currentApp = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		return currentApp.getInt(name, 0); 
	}

	/**
	 * Adds one progress point, or, when progress is full, moves up a level with progress 0. For
	 * example, level 2 with progress 3 (2*2-1) becomes level 3 with progress 0. At level 99 with
	 * full progress nothing changes.
	 */
	void CongDiemLenCap()
	{
		if(level_percent < level*level-1){	// CONG DIEM
			level_percent++;
			SaveValue("level_percent", level_percent);
		}
		else if(level < 99){
			level++; level_percent= 0;
			SaveValue("level", level);	// Luu Cap
			SaveValue("level_percent", level_percent);	// Luu Diem
		}
	}

	// -----
	// PAUSE, RESUME
	// -----
	
	public void Pause() {
		// onPause halts the GL thread, so the simulation stops too; because dt is capped at 100,
		// the first frame after Resume moves things by at most 100 ms.
		onPause();
		StopLastSound();
	}
	
	public void Resume() {
		onResume();
	}
	
	/**
	 * After this the textures and the SoundPool are released and cannot be used again.
	 */
	public void Destroy() {
		for(int i=0; i< image_name.length; i++)
			image[i].destroy();
		soundPool.release();
	}
	
	// -----
	// Xu ly Hinh Anh
	// -----
	// Hien thi anh len man hinh
	void DrawImage2 (GL10 gl, String name, float x, float y){
		// Draws the texture with its top-left corner at (x, y), with position and size in design
		// units multiplied by the screen scale. Like the other DrawImage methods, it loads the
		// texture on first use after each surface creation.
		for (int i = 0; i < image_name.length ; i++) {
			if (name.equals(image_name[i])) {
				if(image_need_load[i]){
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GLES10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,
						x * screenScaleWidth,
						y * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth,
						image[i].getHeight() * screenScaleHeight,
						0
						);
			}
		}
	}
	
	// Hien thi anh len man hinh, canh giua
	void DrawImage2Center (GL10 gl, String name, float x, float y){
		for (int i = 0; i < image_name.length ; i++) {
			if (name.equals(image_name[i])) {
				if(image_need_load[i]){
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GLES10.GL_CLAMP_TO_EDGE);
				// Subtracting half the texture size puts the image's centre at (x, y).
				image[i].draw(gl,
						(x - image[i].getWidth()/2) * screenScaleWidth,
						(y - image[i].getHeight()/2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth,
						image[i].getHeight() * screenScaleHeight,
						0
						);
			}
		}
	}
	
	// Hien thi anh len man hinh, canh giua, xoay goc
	void DrawImage2CenterAngle (GL10 gl, String name, float x, float y, float angle){
		for (int i = 0; i < image_name.length ; i++) {
			if (name.equals(image_name[i])) {
				if(image_need_load[i]){
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GLES10.GL_CLAMP_TO_EDGE);
				// The renderer passes v_x*100 as the angle, so a car tilts with its sway speed;
				// for example, v_x 0.15 gives 15.
				image[i].draw(gl,
						(x - image[i].getWidth()/2) * screenScaleWidth,
						(y - image[i].getHeight()/2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth,
						image[i].getHeight() * screenScaleHeight,
						angle
						);
			}
		}
	}
	
	// Hien thi anh len man hinh, phong to
	void DrawImage3 (GL10 gl, String name, float x, float y, float w, float h){
		for (int i = 0; i < image_name.length ; i++) {
			if (name.equals(image_name[i])) {
				if(image_need_load[i]){
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GLES10.GL_CLAMP_TO_EDGE);
				// Stretches the texture to the given w by h; used for the road edges and the
				// centre dashes.
				image[i].draw(gl,
						x * screenScaleWidth,
						y * screenScaleHeight,
						w * screenScaleWidth,
						h * screenScaleHeight,
						0
						);
			}
		}
	}

	// -----
	// Hien thi chu
	// -----
	void DrawString (GL10 gl, String line, Paint.Align align, int text_size, int font_style, int text_color, int x, int y, int w, int h, int dx, int dy){
		// Draws text into a w by h bitmap with Canvas, uploads it as a temporary texture and draws
		// it over the box at (x, y); the texture and bitmap are freed at the end, so nothing is
		// kept between calls. (dx, dy) is the text anchor inside the bitmap, and the baseline is
		// text_size/3 lower; for example, size 28 with dy 16 gives a baseline at 25.
		ByteBuffer bb = ByteBuffer.allocateDirect(32);	// (4 bytes per float) * (2 float per vertex) * (4 vertexes)
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer text_Vertex_Buffer = bb.asFloatBuffer();
		text_Vertex_Buffer.put(new float[]{
				0.0f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f,	});
		text_Vertex_Buffer.position(0);
		
		Bitmap text_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(text_bitmap);
		text_bitmap.eraseColor(0x00000000); // transparentcolor
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.create("Arial", font_style));
		textPaint.setTextSize(text_size);
		textPaint.setColor(text_color);
		textPaint.setTextAlign(align);
		textCanvas.drawText(line, dx, dy + (text_size/3), textPaint);

		// VE TEXT
		// Get next name and assign it
		int[] new_texture_name = new int[1];
		gl.glGenTextures(1, new_texture_name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, new_texture_name[0]);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// link texture to bitmap
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, text_bitmap, 0);

		// activate texture
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, new_texture_name[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The 0..1 coordinates spread the whole bitmap across the quad bound as the vertex array
		// in onDrawFrame.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, text_Vertex_Buffer);

		// DRAW
		gl.glPushMatrix();
		gl.glTranslatef((x+w/2) * screenScaleWidth, (y+h/2) * screenScaleHeight, 0);
		gl.glRotatef(0, 0, 0, 1);	// Angle=0
		// The unit quad is centred on the origin, so after the translate to the box centre the
		// scale to w x h makes it fill the box.
		gl.glScalef(w * screenScaleWidth, h * screenScaleHeight, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		text_bitmap.recycle();
		// The texture name exists only for this one draw.
		GLES10.glDeleteTextures(1, new_texture_name, 0);
	}

	/**
	 * Per-car state: id picks the sprite set; x and y are the centre in design pixels; v_x and a_x
	 * are horizontal speed and acceleration; v_x_max is the sway cap for computer cars; car_frame
	 * runs from 1 to 7, and car_frame_ms counts toward the next frame step.
	 */
	class SCar{
		int id;
		float x, y, v_x, a_x, v_x_max;
		int car_frame, car_frame_ms;
	}

	// -----
	// Xu ly DIEM
	// -----
	void CongDiem(){
		// The score stops at 999, the same limit InitValue applies to the stored best score, which
		// is saved each time it is exceeded.
		if(swing_cars_score < 999){
			swing_cars_score++;
			if(swing_cars_score_highest < swing_cars_score){
				swing_cars_score_highest = swing_cars_score;
				SaveValue("swing_cars_score_highest", swing_cars_score_highest);	
			}
			PlaySound("cd_score");
		}
	}


	/**
	 * onSurfaceCreated runs for each new GL context, so it marks every image for reloading.
	 */
	private final class MyRenderer implements GLSurfaceView.Renderer {

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			// Source colour is added unscaled and the destination is weighted by 1 minus the
			// source alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	// blend mau
			gl.glDisable(GL10.GL_DEPTH_TEST);	// no depth_buffer

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			for (int i=0; i<image_name.length; i++) image_need_load[i] = true;	// khi chuyen che do, phai LOAD_ANH
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glClearColor(0.3f, 0.3f, 0.3f, 1.0f);	// grey 0.3

			screenWidth = w;
			screenHeight = h;
			// For example, a 1080x1920 view gives a scale of 2.4 on both axes.
			screenScaleWidth = (float)screenWidth/450;
			screenScaleHeight = (float)screenHeight/800;
			
			gl.glViewport(0, 0, screenWidth, screenHeight);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Truc Y tang dan tu tren xuong duoi
			gl.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();	// reset bo nho dinh
		}

		public void onDrawFrame(GL10 gl) {
			synchronized (SwingCarsStage.this) {
				// PHUC VU CHUC NANG DEM TIME
				long timeNow = System.currentTimeMillis();
				// dt is capped at 100 ms, so a 3000 ms stall advances the game by only 100 ms.
				int dt = (int)(timeNow-lastTime);
				lastTime = timeNow;
				if(dt > 100) dt = 100;
			
				timer_1s += dt;
				if(timer_1s >= 1000){
					timer_1s = 0;
					// Once a second, there is a 50% chance of an engine sound while the game is
					// ready or playing.
					if(rand.nextBoolean()){
						if(game_status==STATUS_READY || game_status==STATUS_PLAY)
							PlaySound("cd_car");
					}
				
					timer_60s = (timer_60s+1)%60;
					if(timer_60s == 0){
						CongDiemLenCap();
					}
				}

				if(game_status == STATUS_READY){
					// The dashes are 100 apart, so taking 100 off line_y keeps the pattern
					// continuous while it scrolls at 0.2 px/ms.
					line_y += COM_CAR_V_Y*2*dt;
					while(line_y > 50){
						line_y -= 100;
					}
				}
			
				if(game_status == STATUS_PLAY){
					line_y += COM_CAR_V_Y*2*dt;
					// The cap rises by 0.002 px/ms per second and reaches 0.15 after 75 s of play.
					if(v_x_max < 0.15f){
						v_x_max += 0.000002f*dt;
						if(v_x_max > 0.15f) v_x_max = 0.15f;
					}
					while(line_y > 50){
						line_y -= 100;
					}
					for(int i=0; i<NUMBER_CAR; i++){
						car[i].v_x += car[i].a_x*dt;
						car[i].x += car[i].v_x*dt;
					
						int anim_speed = 300;
						if(i==0) anim_speed = 100;
						// Positive acceleration steps the frame down toward 1 and negative steps
						// it up toward 7, one step every anim_speed ms (100 for the player, 300
						// for computer cars); resetting car_frame_ms when the direction flips
						// restarts the count.
						if(car[i].a_x>0 && car[i].car_frame>1){
							car[i].car_frame_ms+= dt;
							if(car[i].car_frame_ms>=anim_speed){
								car[i].car_frame_ms= 0;
								car[i].car_frame--;
							}
						}
						if(car[i].a_x<0 && car[i].car_frame<7){
							car[i].car_frame_ms+= dt;
							if(car[i].car_frame_ms>=anim_speed){
								car[i].car_frame_ms= 0;
								car[i].car_frame++;
							}
						}
						if(i>0){
							// Reversing the acceleration at plus or minus v_x_max makes each
							// computer car sway between those limits.
							if(car[i].v_x >= car[i].v_x_max){
								car[i].a_x= -COM_CAR_A_X;	car[i].car_frame_ms=0;
							}
							else if(car[i].v_x <= -car[i].v_x_max){
								car[i].a_x= COM_CAR_A_X;	car[i].car_frame_ms=0;
							}
							// con records whether the car was above 650 before this step, so the
							// score rises only on the frame it crosses 650.
							boolean con = false;
							if(car[i].y < 650) con = true;
							car[i].y += COM_CAR_V_Y*dt;
							if(con == true && car[i].y>=650){
								CongDiem();
							}
							// A car below 850 respawns length_2_car above the car before it in the
							// cycle (car 1 follows car 4); for example, car 2 respawns at car[1].y
							// - 250. Its new cap is a random fraction of the current v_x_max.
							if(car[i].y>850){
								int pre= 4;
								if(i>1) pre = i-1;
								car[i].id=rand.nextInt(NUMBER_CAR_ID);
								car[i].x= rand.nextInt(250)+100;
								car[i].y= car[pre].y- length_2_car;
								car[i].v_x= 0;
								car[i].v_x_max= rand.nextFloat()*v_x_max;
								if(rand.nextInt(2)==0){
									car[i].a_x= COM_CAR_A_X;
								}
								else{
									car[i].a_x= -COM_CAR_A_X;
								}
								car[i].car_frame=4; car[i].car_frame_ms=0;
							}
						}
					}
					// check va cham
					for(int i=1; i<NUMBER_CAR; i++){
						// Centres less than 40 apart horizontally and less than 90 apart
						// vertically count as a hit.
						if(Math.abs(car[0].x - car[i].x) < 40){
							if(Math.abs(car[0].y - car[i].y) < 90){
								game_status = STATUS_CRASH;
								PlaySound("cd_crash");
								rung_time = 750;
							}
						}
					}
					// These limits match the side lines drawn at x 10..20 and 430..440.
					if(car[0].x < 20 || car[0].x >=430){
						game_status = STATUS_CRASH;
						PlaySound("cd_crash");
						rung_time = 750;
					}
				}
			
				// The shake runs through the CRASH status; when it ends, the status becomes
				// GAME_OVER and the ad view is shown 1 s later.
				if(rung_time > 0){	// rung man hinh sau khi va cham
					rung_time -= dt;
					if(rung_time <= 0){
						rung_time = 0;	rung_x=0; rung_y = 0;
					
						time_nhap_nhay= 0;
						game_status= STATUS_GAME_OVER;	// Bat dau GAME OVER
						// DISPLAY GOOGLE ADS
						SwingCarsActivity.adView.postDelayed(new Runnable() {
							public void run() {
								SwingCarsActivity.adView.setVisibility(View.VISIBLE);
							}
						}, 1000);
					
					}
					else{
						rung_ms -= dt;
						if(rung_ms <= 0){
							rung_ms=50;
							// The offset range shrinks as the shake ends: with 750 ms left it is
							// nextInt(31)-15, giving -15..15, and with 100 ms left it is -2..2; a
							// new offset is picked every 50 ms.
							rung_x = rand.nextInt(rung_time/25+1)-rung_time/50;
							rung_y = rand.nextInt(rung_time/25+1)-rung_time/50;
						}
					}
				}
			
				// -----
				// DRAW
				// -----
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				// Rebinds the unit quad before drawing, because every textured draw this frame
				// uses it.
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			
				// DRAW DUONG BIEN - AXIS
				DrawImage3(gl, "dot_white", rung_x+10, rung_y, 10, 800);
				DrawImage3(gl, "dot_white", rung_x+430, rung_y, 10, 800);
				// 9 dashes spaced 100 apart, starting at a line_y of at most 50, cover the
				// 800-unit height.
				for(int i=0; i<9; i++){
					DrawImage3(gl, "dot_white", rung_x+220, line_y+i*100+rung_y, 10, 50);
				}
			
				// DRAW CAR
				for(int i=NUMBER_CAR-1; i>=0; i--){
					DrawImage2CenterAngle (gl, String.format("car%d_%d", car[i].id+1, car[i].car_frame), rung_x+car[i].x, rung_y+car[i].y, car[i].v_x*100);
				}
			
				// -----
				// DRAW NUMBER
				// -----
				// DIEM CAO NHAT
				DrawImage2 (gl, "jp_score_highest", 10, 90);
				// A 60x30 box at (55, 95), with the text anchored right-aligned at x 60, the box's
				// right edge.
				DrawString (gl, String.format("%d", swing_cars_score_highest), Paint.Align.RIGHT, 28, 0, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);
				// DIEM
				DrawImage2 (gl, "cd_score", 140, 90);
				DrawString (gl, String.format("%d", swing_cars_score), Paint.Align.RIGHT, 28, 0, Color.rgb(128, 128, 128), 185, 95, 60, 30, 60, 16);

				if(game_status == STATUS_READY){
					time_nhap_nhay += dt;
					// The tap hint shows for the first 500 ms of each cycle of about one second.
					if(time_nhap_nhay < 500){
						DrawImage2Center (gl, "sc_tts", 225, 638);	// CHAM-CHAM
					}
					else{
						if(time_nhap_nhay > 1000) time_nhap_nhay = 0;
					}
					DrawImage2Center (gl, "sc_tt", 225, 400);	// TAP TANG
				}
			
				if(game_status == STATUS_GAME_OVER){
					time_nhap_nhay += dt;
					if(time_nhap_nhay < 500){
						DrawImage2 (gl, "cd_game_over", 96, 372);	// GAME OVER
						if(time_nhap_nhay > 1000) time_nhap_nhay = 0;
					}
					else{
						if(time_nhap_nhay > 1000) time_nhap_nhay = 0;
					}
					DrawImage2 (gl, "cd_ok", 165, 632);	// OK
				}
			}
		}
	}

	/**
	 * Returns false after restarting from GAME_OVER, and true in every other status.
	 */
	public synchronized boolean onBackPressed() {
		if(game_status == STATUS_GAME_OVER){
			ResetGame();
			return false;	// KHONG THOAT GAME
		}
		return true;	// THOAT GAME
	}

	// -----
	// Xu ly SU KIEN CHAM-NHAY
	// -----
	public synchronized boolean onTouchEvent(MotionEvent event){
		// OnAllReleased ko phai thao chay tat ca ID ma chi ID dang cham
		int PointerIndex = event.getActionIndex();
		int PointerID = event.getPointerId(PointerIndex);

		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			OnAllPressed(PointerID, event.getX(PointerIndex)/screenScaleWidth, event.getY(PointerIndex)/screenScaleHeight);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int pointerCount = event.getPointerCount();
			for(int j=0; j< pointerCount; j++)
				OnAllMoved(event.getPointerId(j), event.getX(j)/screenScaleWidth, event.getY(j)/screenScaleHeight);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			OnAllReleased(PointerID, event.getX(PointerIndex)/screenScaleWidth, event.getY(PointerIndex)/screenScaleHeight);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			OnAllReleased(PointerID, event.getX(PointerIndex)/screenScaleWidth, event.getY(PointerIndex)/screenScaleHeight);
			break;
		}
		}
		return true;
	}

	void OnAllPressed(int ID, float x, float y){
		if(game_status == STATUS_PLAY){
			// A tap flips the player's acceleration, swinging the car the other way, and restarts
			// its frame timer.
			car[0].a_x = -car[0].a_x;	car[0].car_frame_ms=0;
			PlaySound("sc_car");
		}
	}

	/**
	 * The game starts on release, not on press, so the starting tap does not also flip direction,
	 * because OnAllPressed ignores the READY status.
	 */
	void OnAllReleased(int ID, float x, float y){
		if(game_status == STATUS_READY){
			PlaySound("sc_car");
			game_status = STATUS_PLAY;
			SwingCarsActivity.adView.setVisibility(View.GONE);
		}
		else if(game_status == STATUS_GAME_OVER){
			// The OK button's hit area is 120x120 design units from (164, 632).
			if(y >= 632 && y < (632+120) && x >= 164 && x<(164+120)){
				PlaySound("cd_click");
				ResetGame();
			}
		}
	}
	
	void OnAllMoved(int ID, float x, float y){
	}
}

/*
 * Runs a picture-to-word matching game inside a GL surface laid out on a virtual 450 by 800 grid,
 * where four word labels must be dragged into the slot under their own picture. A CountDownTimer
 * ticking about every 16 ms acts as the game loop: it moves sliding labels and falling pieces,
 * runs a once-per-second clock for score and touch expiry, and asks for a frame because rendering
 * only happens on request. Touch handlers turn screen pixels into virtual units and keep
 * per-finger state in a slot table that the timer also reads. When every label rests on its own
 * slot, the game switches to its completion state, stores the best time, awards level progress in
 * shared preferences and starts looping music.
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
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MatchingStage extends GLSurfaceView {
	String		   	package_name = "com.bravodor.mytalkingmonkey";
	/**
	 * Screen pixels per virtual unit, set when the surface size is known; a 1080-pixel-wide screen
	 * gives 1080/450 = 2.4.
	 */
	float 			screenScaleWidth;
	float 			screenScaleHeight;
	int 			screenWidth;
	int 			screenHeight;
	Random 			rand = new Random();

	CountDownTimer  countDownTimer = null;
	/**
	 * Remaining time seen at the previous tick; the difference to the current remaining time gives
	 * the milliseconds that passed.
	 */
	long			millisUntilFinishedLast;
	boolean 	    timer_is_running = false;
	/**
	 * Accumulates elapsed milliseconds until one second has passed.
	 */
	int				timer_1s = 0;
	/**
	 * Counts whole seconds modulo 60, so one progress point is awarded per minute of running time.
	 */
	int				timer_60s = 0;

	static final int MAX_NUMBER_SOUND = 256;
	SoundPool 		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Sample ids returned by SoundPool.load, kept parallel to soundKey at the same index.
	 */
	int[]    		soundPoolID = new int[MAX_NUMBER_SOUND];
	String[] 		soundKey = new String[MAX_NUMBER_SOUND];
	int		 		number_sound = 0;
	/**
	 * Loop count handed to the load-complete listener, which reads it when the sample finishes
	 * loading.
	 */
	int		 		loop_sound;
	/**
	 * Stream id of the sound now playing; -9999 means none is playing.
	 */
	int				last_sound_id = -9999;

	/**
	 * Must run before ResetGame and before the timer starts, because both write into item, touch
	 * and fall. Stored values are clamped: level to 1..99, progress to 0..level*level-1 (level 3
	 * allows 0..8), and a best score of 0 or less, which is what a missing key returns, becomes
	 * 999.
	 */
	void InitValue()
	{
		level = LoadValue("level");
		if(level < 1)
			level = 1;
		if(level > 99)
			level = 99;

		level_percent = LoadValue("level_percent");
		if(level_percent < 0)
			level_percent = 0;
		if(level_percent > (level*level-1))
			level_percent = level*level-1;

		matching_score_highest = LoadValue("matching_score_highest");
		if(matching_score_highest <= 0)
			matching_score_highest = 999;
		if(matching_score_highest > 999)
			matching_score_highest = 999;

		for(int i=0;i<10;i++)
		{
			touch[i] = new STouch();
			// An id of -9999 marks a free finger slot.
			touch[i].id = -9999;
		}
		for(int i=0;i<4;i++)
		{
			item[i] = new SItem();
		}
		for(int i=0;i<20;i++)
		{
			fall[i] = new SFall();
			// An id of -1 marks a free falling-piece slot.
			fall[i].id = -1;
		}
		for(int i=0;i< image_name.length;i++)
		{
			// The texture is only created here; its pixels are loaded lazily by the draw helpers
			// on the GL thread, as signalled by image_need_load.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}

		ResetGame();
	}

	/**
	 * Unit quad centred on the origin, filled in the constructor and shared by every textured
	 * draw.
	 */
	private FloatBuffer vertexBuffer;
	private final class MyRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			//enable transparency
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			// ONE / ONE_MINUS_SRC_ALPHA blends colours that are already premultiplied by alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			//disable z-buffer will force to draw quads based on call order.
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// A new surface means a new GL context, so every texture is flagged to be loaded again
			// on its next draw.
			for(int i=0;i< image_name.length;i++)
			{
				image_need_load[i] = true;
			}
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			screenWidth = w;
			screenHeight = h;
			screenScaleWidth = screenWidth/450.0f;
			screenScaleHeight = screenHeight/800.0f;

			gl.glViewport(0, 0, screenWidth, screenHeight);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Top is 0 and bottom is the height, so y grows downward like touch coordinates, and
			// one unit is one pixel.
			gl.glOrthof(0, screenWidth, screenHeight, 0, -1.0f, 1.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			// Set every frame because DrawString draws its quad through this same pointer.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

			// Drawing follows painter's order with depth testing off: background, four panels,
			// pictures and slots, labels, status buttons, then falling pieces on top.
			DrawImage3(gl, "m_b" ,0 ,0, 450, 800);
			DrawImage3(gl, "dot_white2" ,10 ,90, 210, 280);
			DrawImage3(gl, "dot_white2" ,230 ,90, 210, 280);
			DrawImage3(gl, "dot_white2" ,10 ,380, 210, 280);
			DrawImage3(gl, "dot_white2" ,230 ,380, 210, 280);

			for(int i=0;i<4;i++)
			{
				// Panel i shows the picture of item[i], so label i is correct only when it sits in
				// slot i under that panel.
				DrawImage2Center(gl, "b_"+item_name[item[i].id] ,item_pos_x[i] ,item_pos_y[i]);
				DrawImage2Center(gl, "m_tb2" ,text_true_pos_x[i] ,text_true_pos_y[i]);
			}

			for(int i=0;i<4;i++)
			{
				DrawImage2Center(gl, "m_tb1" ,item[i].x ,item[i].y);
                // The text box is 180 by 40 and centred on the label; with centred alignment, an x
                // offset of 90 puts the text in its middle.
                DrawString(gl, item_name[item[i].id].replace('_',' '), Paint.Align.CENTER, 24, Typeface.BOLD, Color.rgb(0, 0, 0), (int)item[i].x - 90, (int)item[i].y - 20, 180, 40, 90, 19);
			}

			switch(game_status)
			{
				case STATUS_READY:
					DrawImage2(gl, "jp_start" ,150 ,700);
					DrawImage2(gl, "g_refresh" ,45 ,700);
					break;
				case STATUS_PLAY:
					break;
				case STATUS_COMPLETE:
					DrawImage2(gl, "jp_score" ,165 ,670);

                    DrawString(gl, String.format("%d", matching_score), Paint.Align.CENTER, 60, Typeface.NORMAL, Color.rgb(128, 128, 128), 165, 670, 120, 120, 60, 61);

					break;
			}

			for(int i=0;i<20;i++)
			{
				// Piece ids start at 0 and image names at 1, so id 0 draws fall1.
				if(fall[i].id != -1)
					DrawImage2CenterPercentAngle(gl, String.format("fall%d",(fall[i].id+1)) ,fall[i].x ,fall[i].y, fall[i].percent, fall[i].angle);
			}

		}
	}

	/**
	 * Centres of the four picture panels in virtual units; the panel spanning 10..220 horizontally
	 * has its centre at 115.
	 */
	final static float[] item_pos_x = { 115, 335, 115, 335 };
	final static float[] item_pos_y = { 230, 230, 520, 520 };
	
	/**
	 * Holds one tracked finger. time_out counts the seconds left before the timer drops the slot,
	 * and select_item is the index of the label grabbed with this finger, or -1.
	 */
	class STouch
	{
		int id;
		float x_press;
		float y_press;
		boolean move;
		int select_item;
		int time_out;
	}
	STouch touch[] = new STouch[10];
	
	/**
	 * A piece of the completion animation; velocities are in virtual units per millisecond and
	 * percent scales the drawn size.
	 */
	class SFall
	{
		int id;
		float x, y, vx, vy;
		float percent;
		float angle, vangle;
	}
	SFall[] fall = new SFall[20];
	
	final static int STATUS_READY = 0;
	final static int STATUS_PLAY = 1;
	final static int STATUS_COMPLETE = 2;

	/**
	 * Each name forms the picture key with a "b_" prefix, forms the label text with underscores
	 * turned into spaces, and is the sound key and raw resource name that is played.
	 */
	String[] item_name = { "cow" ,"crocodile" ,"bear" ,"deer" ,"dog" ,"elephant" ,"fox" ,"frog" ,"gaur" ,"giraffe" ,
			"goat" ,"horse" ,"monkey" ,"pig" ,"sheep" ,"snake" ,"squirrel" ,"tiger" ,"turtle" ,"zebra" ,
			"ant" ,"bee" ,"bug" ,"butterfly" ,"dragonfly" ,"grasshopper" ,"grub" ,"mantis" ,"snail" ,"spider" ,
			"apple" ,"banana" ,"cherry" ,"coconut" ,"grape" ,"lemon" ,"mangoes" ,"orange" ,"pear" ,"pineapple" ,"strawberry" ,"watermelon" ,
			"chicken_fried" ,"fries" ,"hamburger" ,"hot_dog" ,"pizza" ,"sandwich" ,"soda" ,"spaghetti" ,"cabbage" ,"carrot" ,"cauliflower" ,
			"corn" ,"eggplant" ,"kohlrabi" ,"mushroom" ,"potato" ,"radish" ,"rocoto" ,"tomato" ,"vegetable" };

	/**
	 * x and y give the current centre and fall_x and fall_y the target. fall_cx and fall_cy are
	 * the absolute components of the unit vector toward the target, and fall stays true while the
	 * label is still moving, which also keeps it from being grabbed.
	 */
	class SItem
	{
		int id;
		float x, y, fall_x, fall_y, fall_vx, fall_vy, fall_cx, fall_cy;
		boolean fall;
	}
	SItem[] item = new SItem[4];
	
	int game_status;
	int level;
	int level_percent;
	int matching_score;
	int matching_score_highest;
	/**
	 * Chooses which range of piece images the completion animation uses (0..3).
	 */
	int fall_set;

	/**
	 * Centres of the answer slots under each panel; landing exactly here is what CheckComplete
	 * tests.
	 */
	final static float[] text_true_pos_x = { 115, 335, 115, 335 };
	final static float[] text_true_pos_y = { 335, 335, 625, 625 };

	void ResetGame()
	{
		// Picks four distinct words and parks their labels below the screen in a shuffled order.
		// In play they slide up into a two-row tray at y 695 and 745.
		int i, j;
		boolean dup;
		for(i=0;i<4;i++)
		{
			do
			{
				// Rejection sampling: the draw is repeated until it matches none of the earlier
				// picks.
				item[i].id = rand.nextInt(item_name.length);

				dup = false;
				for(j=0;j<i;j++)
				{
					if(item[i].id == item[j].id)
					{
						dup = true;
						break;
					}
				}
			}while(dup);

			// A y of 0 marks a label that has no start place yet; the loops below depend on it.
			item[i].y = item[i].fall_y = item[i].x = item[i].fall_x = 0;
			item[i].fall_vx = item[i].fall_vy = 0;
			item[i].fall_cx = 0;
			// Only vertical motion is needed because each label starts straight below its tray
			// spot, at the same x.
			item[i].fall_cy = 0.1f;
			item[i].fall = true;
		}

		int one_index = rand.nextInt(4);
		item[one_index].x = item[one_index].fall_x = text_true_pos_x[0];
		item[one_index].y = 820;
		item[one_index].fall_y = 695;
		// Draws until it finds a label still at y 0. One always exists, because only three of the
		// four have been placed at this point.
		do
		{
			one_index = rand.nextInt(4);
		}while(item[one_index].y != 0);

		item[one_index].x = item[one_index].fall_x = text_true_pos_x[1];
		item[one_index].y = 820;
		item[one_index].fall_y = 695;
		do
		{
			one_index = rand.nextInt(4);
		}while(item[one_index].y != 0);

		item[one_index].x = item[one_index].fall_x = text_true_pos_x[2];
		item[one_index].y = 920;
		item[one_index].fall_y = 745;
		do
		{
			one_index = rand.nextInt(4);
		}while(item[one_index].y != 0);

		item[one_index].x = item[one_index].fall_x = text_true_pos_x[3];
		item[one_index].y = 920;
		item[one_index].fall_y = 745;

		matching_score = 0;
		game_status = STATUS_READY;
	}

	void AddSound(String key, String file_name, int loop)
	{
		// A key already registered returns without playing anything.
		for(int i=0;i< number_sound;i++)
		{
			if(key.compareTo(soundKey[i]) == 0)
				return;
		}
		if(number_sound < MAX_NUMBER_SOUND)
		{
			soundKey[number_sound] = key;
			loop_sound = loop;
			// The listener plays the sample as soon as it loads, so the first request for a new
			// key is heard once loading ends; status 0 means the load succeeded.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if(status == 0)
						last_sound_id = soundPool.play(sampleId, 1f, 1f, 1, loop_sound, 1f);
				}
			});
			
			// The raw resource is looked up by file name; once MAX_NUMBER_SOUND keys exist, new
			// keys are neither loaded nor played.
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(file_name, "raw", package_name), 1);
			number_sound++;
		}
	}

	void PlaySound(String key, int loop)
	{
		if(key == "")
			return;

		// Stopping first keeps at most one tracked stream, so a tap sound also cuts off looping
		// completion music.
		StopLastSound();

		for(int i=0;i< number_sound;i++)
		{
			if(key.compareTo(soundKey[i]) == 0)
			{
				// A loop value of -1 makes SoundPool repeat forever; the completion music uses
				// this.
				last_sound_id = soundPool.play(soundPoolID[i], 1f, 1f, 1, loop, 1f);
				return;
			}
		}

		// An unknown key is used as its own file name and played after it loads.
		AddSound(key, key, loop);
		return;
	}

	void StopLastSound()
	{
		if(last_sound_id != -9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}
	
	void SaveValue(String key, int v)
	{
		SharedPreferences settings;
		SharedPreferences.Editor prefEditor;
		// The preferences file is named after the package and opened in private mode (0), and
		// commit writes synchronously.
		settings = context.getSharedPreferences(package_name, 0);
		prefEditor = settings.edit();
		prefEditor.putInt(key, v);
		prefEditor.commit();  
	}

	int LoadValue(String key)
	{
		SharedPreferences settings;
		settings = context.getSharedPreferences(package_name, 0);
		// Returns 0 when the key has never been saved.
		return settings.getInt(key, 0);
	}

	void CongDiemLenCap()
	{
		// Level n needs n*n points. At level 2, progress runs 0→1→2→3, and the fourth call raises
		// the level and resets progress to 0. At level 99 with full progress nothing changes.
		int level_percent_request = level*level;

		if(level_percent < level_percent_request-1)
		{
			level_percent++;
			SaveValue("level_percent", level_percent);
		}
		else if(level < 99)
		{
			level++;
			level_percent = 0;
			SaveValue("level", level);
			SaveValue("level_percent", level_percent);
		}
	}

	/**
	 * Every name passed to a draw helper must appear here, because drawing looks images up by
	 * name; image and image_need_load use the same indexes.
	 */
	String[] image_name = { "b_cow" ,"b_crocodile" ,"b_bear" ,"b_deer" ,"b_dog" ,"b_elephant" ,"b_fox" ,"b_frog" ,"b_gaur" ,"b_giraffe" ,
			"b_goat" ,"b_horse" ,"b_monkey" ,"b_pig" ,"b_sheep" ,"b_snake" ,"b_squirrel" ,"b_tiger" ,"b_turtle" ,"b_zebra" ,
			"b_ant" ,"b_bee" ,"b_bug" ,"b_butterfly" ,"b_dragonfly" ,"b_grasshopper" ,"b_grub" ,"b_mantis" ,"b_snail" ,"b_spider" ,
			"b_apple" ,"b_banana" ,"b_cherry" ,"b_coconut" ,"b_grape" ,"b_lemon" ,"b_mangoes" ,"b_orange" ,"b_pear" ,"b_pineapple" ,
			"b_strawberry" ,"b_watermelon" ,
			"b_chicken_fried" ,"b_fries" ,"b_hamburger" ,"b_hot_dog" ,"b_pizza" ,"b_sandwich" ,"b_soda" ,"b_spaghetti" ,
			"b_cabbage" ,"b_carrot" ,"b_cauliflower" ,"b_corn" ,"b_eggplant" ,"b_kohlrabi" ,"b_mushroom" ,"b_potato" ,
			"b_radish" ,"b_rocoto" ,"b_tomato" ,"b_vegetable" ,
			"dot_white2" ,
			"fall1" ,"fall2" ,"fall3" ,"fall4" ,"fall5" ,"fall6" ,"fall7" ,"fall8" ,"fall9" ,"fall10" ,
			"fall11" ,"fall12" ,"fall13" ,"fall14" ,"fall15" ,"fall16" ,"fall17" ,"fall18" ,"fall19" ,"fall20" ,
			"fall21" ,"fall22" ,"fall23" ,"fall24" ,"fall25" ,"fall26" ,"fall27" ,
			"g_refresh" ,
			"jp_score" ,"jp_start" ,
			"m_b" ,
			"m_tb1" ,"m_tb2" };

	Context			context;
	Texture[] 		image = new Texture[image_name.length];

	boolean[] 		image_need_load = new boolean[image_name.length];

	public void Pause()
	{
		// Pauses the GL render thread; the countdown timer is not stopped here.
		this.onPause();
		StopLastSound();
	}

	public void Resume()
	{
		this.onResume();
	}

	public void Destroy()
	{
		// Cancels the timer before the textures and the sound pool are freed.
		countDownTimer.cancel();
		for(int i=0;i< image_name.length;i++)
		{
			image[i].destroy();
		}
		soundPool.release();
	}
	
	void DrawImage2(GL10 gl, String name, float x , float y)
	{
		// Linear search by name; an unknown name draws nothing. The image's own size is taken as
		// virtual units and scaled to pixels.
		for(int i=0;i< image_name.length;i++)
		{
			if(name.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
			}
		}
	}

	void DrawImage2Center(GL10 gl, String name, float x, float y)
	{
		for(int i=0;i< image_name.length;i++)
		{
			if(name.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// Half the image size is subtracted so that (x, y) is the centre; an image 180
				// wide centred at 115 starts at 25.
				image[i].draw(gl, (x-image[i].getWidth()/2)*screenScaleWidth, (y-image[i].getHeight()/2)*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
			}
		}
	}

	void DrawImage2CenterPercentAngle(GL10 gl, String name, float x, float y, float percent, float angle)
	{
		for(int i=0;i< image_name.length;i++)
		{
			if(name.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// The offset uses the full size while width and height are multiplied by percent,
				// so at 0.5 a 100-wide image starts at x-50 and is 50 wide.
				image[i].draw(gl, (x-image[i].getWidth()/2)*screenScaleWidth, (y-image[i].getHeight()/2)*screenScaleHeight, image[i].getWidth()*screenScaleWidth*percent, image[i].getHeight()*screenScaleHeight*percent, angle);
			}
		}
	}

	void DrawImage3(GL10 gl, String name, float x, float y, float w, float h)
	{
		for(int i=0;i< image_name.length;i++)
		{
			if(name.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// Stretches the image to the given box; used for the full-screen background and
				// the panels.
				image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, w*screenScaleWidth, h*screenScaleHeight, 0);
			}
		}
	}

	void DrawString(GL10 gl, String DrawStr, Paint.Align position, int font_size, int font_style, int color, int x, int y, int w, int h, int shif_x, int shif_y)
	{
		// 32 bytes hold 8 floats, one u,v pair for each of the quad's four corners.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();
		// The corner order matches the vertex buffer, and with y pointing down the top bitmap row
		// lands at the top of the quad.
		float[] uvs = new float[]{
				0, 0,
				1, 0,
				0, 1,
				1, 1
		};
		textureBuffer.put(uvs);
		textureBuffer.position(0);
		// A temporary bitmap and texture are made for every call and freed at the end, so each
		// label is rasterised and uploaded again every frame.
		Bitmap android_text_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas android_cavas = new Canvas(android_text_bmp);
		// Transparent background, so only the glyphs are blended over the scene.
		android_text_bmp.eraseColor(0x00000000);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		Typeface tp = Typeface.create("Arial", font_style);
		p.setTypeface(tp);

		p.setTextSize(font_size);
		p.setColor(color);
		p.setTextAlign(position);
		// Adding a third of the font size lowers the baseline to roughly centre the text: size 24
		// with shift 19 puts the baseline at 27 in a 40-high box.
		android_cavas.drawText(DrawStr, shif_x, shif_y+font_size/3, p);
		int[] texturesText = new int[1];
		gl.glGenTextures(1, texturesText, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesText[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, android_text_bmp, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesText[0]);
		// These clamp settings replace the repeat wrap set above for this texture.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glPushMatrix();

		// The unit quad spans -0.5..0.5, so moving it to the box centre and scaling it by the box
		// size covers exactly the box.
		gl.glTranslatef((x+w/2)*screenScaleWidth, (y+h/2)*screenScaleHeight, 0);
		gl.glRotatef(0, 0, 0, 1);
		gl.glScalef(w*screenScaleWidth, h*screenScaleHeight, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
		android_text_bmp.recycle();
		GLES10.glDeleteTextures(1, texturesText, 0);
	}
	
	/**
	 * Only the score screen handles the press, by restarting, and then returns false; every other
	 * status does nothing and returns true.
	 */
	public boolean onBackPressed() {
		switch(game_status)
		{
			case STATUS_COMPLETE:
				PlaySound("tick1", 0);
				ResetGame();
				return false;
		}
		return true;
	}
	
	public MatchingStage(Context ctx, AttributeSet set) {
		super(ctx, set);

		context = ctx;

		// 8-bit RGBA with no depth or stencil buffer, consistent with depth testing being turned
		// off.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);

		setRenderer(new MyRenderer());
		// Frames are drawn only after requestRender, which the timer and the drag handler call
		// when something has changed.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);//RenderMode is WHEN_DIRTY, default is CONTINUOUS

		// Four vertices of three floats of four bytes each make 48 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		float scale = 0.5f;
		float[] vertices = new float[] {
				-scale, -scale, 0,
				scale, -scale, 0,
				-scale, scale, 0,
				scale, scale, 0,
		};
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		InitValue();

		// A very long countdown with a 16 ms interval works as a game loop running at about 60
		// ticks a second.
		millisUntilFinishedLast = 100000000;
		countDownTimer = new CountDownTimer(millisUntilFinishedLast, 16) {

			public void onTick(long millisUntilFinished) {
				timer_is_running = true;

				boolean render = false;
				// Elapsed time since the last tick: from 99,999,984 to 99,999,968 gives 16 ms.
				int time_pass = (int)(millisUntilFinishedLast - millisUntilFinished);
				millisUntilFinishedLast = millisUntilFinished;

				// The step is capped at 100 ms so a long stall cannot throw pieces far in one
				// jump; a step of zero or less does nothing.
				if(time_pass > 100)
					time_pass = 100;
				if(time_pass <= 0)
					return;

				//code for 1 second
				timer_1s += time_pass;
				if(timer_1s >= 1000)
				{
					// Reset to zero rather than reduced by 1000, so milliseconds past the second
					// are dropped.
					timer_1s = 0;

					for(int i=0;i<10;i++)
					{
						// Each second a held finger loses one unit of time_out, which moves reset
						// to 5, so a finger that sends no move events for about five seconds is
						// dropped.
						if(touch[i].id == -9999)
							continue;
						if(touch[i].time_out > 0)
						{
							touch[i].time_out--;
						}
						else
						{
							touch[i].id = -9999;
							// A label held by a dropped finger is sent back to its stored target.
							// From (200,400) to (115,695) the distance is about 307, giving cx
							// 0.277 and cy 0.961.
							if(touch[i].select_item != -1)
							{
								float line_distance = (float)Math.sqrt((item[touch[i].select_item].fall_x-item[touch[i].select_item].x)*(item[touch[i].select_item].fall_x-item[touch[i].select_item].x) + (item[touch[i].select_item].fall_y-item[touch[i].select_item].y)*(item[touch[i].select_item].fall_y-item[touch[i].select_item].y));
								if(line_distance != 0)
								{
									item[touch[i].select_item].fall_cx = Math.abs(item[touch[i].select_item].fall_x-item[touch[i].select_item].x)/line_distance;
									item[touch[i].select_item].fall_cy = Math.abs(item[touch[i].select_item].fall_y-item[touch[i].select_item].y)/line_distance;
								}
								else
								{
									item[touch[i].select_item].fall_cx = 0;
									item[touch[i].select_item].fall_cy = 0;
									item[touch[i].select_item].x = item[touch[i].select_item].fall_x;
									item[touch[i].select_item].y = item[touch[i].select_item].fall_y;
								}
								item[touch[i].select_item].fall_vx = 0;
								item[touch[i].select_item].fall_vy = 0;
								item[touch[i].select_item].fall = true;
								touch[i].select_item = -1;
							}
						}
					}

					if(game_status == STATUS_PLAY)
					{
						matching_score++;
					}

					timer_60s = (timer_60s+1)%60;
					if(timer_60s == 0)
					{
						CongDiemLenCap();
					}
				}

				switch(game_status)
				{
					case STATUS_READY:
						break;
					case STATUS_PLAY://PLAYING
						// Each moving label speeds up by 0.005 per ms on each axis and moves
						// time_pass*c*v; on the first 16 ms tick with cx 0.277 it moves about 0.35
						// units. Overshoot snaps to the target.
						for(int i=0;i<4;i++)
						{
							if(item[i].fall)
							{
								boolean completed_x = true;
								boolean completed_y = true;

								if(item[i].x < item[i].fall_x)
								{
									completed_x = false;
									item[i].fall_vx += time_pass*0.005f;
									item[i].x += time_pass*item[i].fall_cx*item[i].fall_vx;
									if(item[i].x >= item[i].fall_x)
									{
										item[i].x = item[i].fall_x;
										completed_x = true;
									}
								}
								else if(item[i].x > item[i].fall_x)
								{
									completed_x = false;
									item[i].fall_vx += time_pass*0.005f;
									item[i].x -= time_pass*item[i].fall_cx*item[i].fall_vx;
									if(item[i].x <= item[i].fall_x)
									{
										item[i].x = item[i].fall_x;
										completed_x = true;
									}
								}

								if(item[i].y < item[i].fall_y)
								{
									completed_y = false;
									item[i].fall_vy += time_pass*0.005f;
									item[i].y += time_pass*item[i].fall_cy*item[i].fall_vy;
									if(item[i].y >= item[i].fall_y)
									{
										item[i].y = item[i].fall_y;
										completed_y = true;
									}
								}
								else if(item[i].y > item[i].fall_y)
								{
									completed_y = false;
									item[i].fall_vy += time_pass*0.005f;
									item[i].y -= time_pass*item[i].fall_cy*item[i].fall_vy;
									if(item[i].y <= item[i].fall_y)
									{
										item[i].y = item[i].fall_y;
										completed_y = true;
									}
								}

								// Both axes must arrive; snapping makes x and y equal the target
								// exactly, which the exact comparison in CheckComplete relies on.
								if(completed_x && completed_y)
								{
									item[i].fall = false;
									CheckComplete();
								}

								render = true;
							}
						}
						break;
					case STATUS_COMPLETE:
						//FIREWORK
						for(int i=0;i<20;i++)
						{
							// Free slots are refilled every tick, so up to 20 pieces keep falling
							// while the score screen shows.
							if(fall[i].id == -1)
							{
								// The ranges are ids 0..5, 6..12, 13..17 and 18..26, covering the
								// images fall1 to fall27.
								switch(fall_set)
								{
									case 0:
										fall[i].id = rand.nextInt(6);
										break;
									case 1:
										fall[i].id = 6+rand.nextInt(7);
										break;
									case 2:
										fall[i].id = 13+rand.nextInt(5);
										break;
									case 3:
										fall[i].id = 18+rand.nextInt(9);
										break;
								}
								fall[i].x = rand.nextInt(450);
								// Horizontal speed is 0.05 minus 0..0.09, so -0.04..0.05; pieces
								// start up to 849 units above the top so they come in at staggered
								// times.
								fall[i].vx = 0.05f - rand.nextInt(10) / 100.0f;
								fall[i].y = -50 - rand.nextInt(800);
								fall[i].vy = 0.1f + rand.nextInt(10) / 100.0f;
								fall[i].percent = 0.5f + rand.nextInt(50) / 100.0f;
								fall[i].angle = 0;
								fall[i].vangle = 0.05f - rand.nextInt(10) / 100.0f;
							}
						}
						break;
				}

				//active falling pieces keep moving in every status
				for(int i=0;i<20;i++)
				{
					if(fall[i].id != -1)
					{
						fall[i].x += fall[i].vx*time_pass;
						// Constant gravity of 0.00001 units per ms per ms; a slot is freed once
						// its piece passes y 850, below the 800-unit screen.
						fall[i].vy += 0.00001f*time_pass;
						fall[i].y += fall[i].vy*time_pass;
						if(fall[i].y >= 850)
							fall[i].id = -1;
						fall[i].angle += fall[i].vangle*time_pass;
						render = true;
					}
				}

				if(render)
					requestRender();
			}

			public void onFinish() {
				timer_is_running = false;
			}
		}.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int pointerIndex = e.getActionIndex();
		int finger = e.getPointerId(pointerIndex);
		float x, y;

		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP://action of release LAST finger.
				//only process on UP/CANCEL if finger touched before...
				x = e.getX(pointerIndex)/screenScaleWidth;
				y = e.getY(pointerIndex)/screenScaleHeight;
				OnAllReleased(finger, x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				// A move event carries every active pointer, so each one is passed on.
				int count = e.getPointerCount();
				for(pointerIndex=0;pointerIndex<count;pointerIndex++)
				{
					finger = e.getPointerId(pointerIndex);
					x = e.getX(pointerIndex)/screenScaleWidth;
					y = e.getY(pointerIndex)/screenScaleHeight;
					OnAllMoved(finger, x, y);
				}
				return true;
			case MotionEvent.ACTION_DOWN://action of touch 1st finger
			case MotionEvent.ACTION_POINTER_DOWN://action of add from 2nd, 3rd... finger
				x = e.getX(pointerIndex)/screenScaleWidth;
				y = e.getY(pointerIndex)/screenScaleHeight;
				OnAllPressed(finger, x, y);
				return true;
			case MotionEvent.ACTION_POINTER_UP://action of release from 2nd, 3rd... finger
				x = e.getX(pointerIndex)/screenScaleWidth;
				y = e.getY(pointerIndex)/screenScaleHeight;
				OnAllReleased(finger, x, y);
				return true;
			default:
				// Always returning true keeps the rest of the gesture coming to this view.
				return true;
		}
	}

	void OnAllPressed(int finger, float x, float y)
	{
		int i;
		boolean catched = false;
		// The first free slot takes the finger; with all ten in use the press is ignored.
		for(i=0;i<10;i++)
		{
			if(touch[i].id == -9999)
			{
				catched = true;
				break;
			}
		}
		if(!catched)
			return;

		int t = i;

		touch[t].id = finger;
		touch[t].x_press = x;
		touch[t].y_press = y;
		touch[t].move = false;
		touch[t].select_item = -1;
		// Seconds the timer waits before dropping this finger.
		touch[t].time_out = 5;

		switch(game_status)
		{
			case STATUS_READY:
				break;
			case STATUS_PLAY:
				//priority detect item for move
				for(i=0;i<4;i++)
				{
					if(!item[i].fall)
					{
						if(x >= (item[i].x-90) && x < (item[i].x+90) && y >= (item[i].y-20) && y < (item[i].y+20))
						{
							touch[t].select_item = i;
							return;
						}
					}
				}
				for(i=0;i<4;i++)
				{
					if(!item[i].fall)
					{
						if(x >= (item[i].x-100) && x < (item[i].x+100) && y >= (item[i].y-35) && y < (item[i].y+35))
						{
							touch[t].select_item = i;
							return;
						}
					}
				}
				break;
			case STATUS_COMPLETE:
				break;
		}

		return;
	}

	void OnAllMoved(int finger, float x, float y)
	{
		int t;
		boolean found = false;
		for(t=0;t<10;t++)
		{
			if(touch[t].id == finger)
			{
				found = true;
				// Moving more than 5 units on either axis from the press point marks a drag; the
				// flag stays set until release.
				if(Math.abs(touch[t].x_press-x) > 5 || Math.abs(touch[t].y_press-y) > 5)
					touch[t].move = true;
				touch[t].time_out = 5;
				break;
			}
		}
		if(!found)
			return;

		switch(game_status)
		{
			case STATUS_READY:
				break;
			case STATUS_PLAY:
				//move the item on screen
				if(touch[t].move && touch[t].select_item != -1)
				{
					// The dragged label's centre follows the finger directly.
					item[touch[t].select_item].x = x;
					item[touch[t].select_item].y = y;
					requestRender();
				}
				break;
			case STATUS_COMPLETE:
				break;
		}
	}

	void OnAllReleased(int finger, float x, float y)
	{
		int t;
		boolean found = false;
		for(t=0;t<10;t++)
		{
			if(touch[t].id == finger)
			{
				found = true;
				// The slot is freed, but t still indexes it, so its move flag and selection are
				// read below.
				touch[t].id = -9999;//unused this touch id
				break;
			}
		}
		if(!found)
			return;

		switch(game_status)
		{
			case STATUS_READY:
				// The button row: refresh spans x 35..115 and start spans x 140..310, around the
				// images drawn at (45,700) and (150,700).
				if(y >= 690 && y < 770)
				{
					if(x >= 35 && x < 115)
					{
						PlaySound("tick1", 0);
						ResetGame();
						requestRender();
						return;
					}
					if(x >= 140 && x < 310)
					{
						game_status = STATUS_PLAY;
						PlaySound("tick1", 0);
						//hide ad
						MatchingActivity.adView.setVisibility(View.GONE);
						return;
					}
				}
				else if(!touch[t].move)
				{
					// A plain tap on a panel plays that word and also starts play; the panel boxes
					// are 10..220 and 230..440 wide, and 100..380 and 390..670 high.
					if(y >= 100 && y < 380)
					{
						if(x >= 10 && x < 220)
						{
							PlaySound(item_name[item[0].id], 0);
							game_status = STATUS_PLAY;
							//hide ad
							MatchingActivity.adView.setVisibility(View.GONE);
							return;
						}
						if(x >= 230 && x < 440)
						{
							PlaySound(item_name[item[1].id], 0);
							game_status = STATUS_PLAY;
							//hide ad
							MatchingActivity.adView.setVisibility(View.GONE);
							return;
						}
					}
					else if(y >= 390 && y < 670)
					{
						if(x >= 10 && x < 220)
						{
							PlaySound(item_name[item[2].id], 0);
							game_status = STATUS_PLAY;
							//hide ad
							MatchingActivity.adView.setVisibility(View.GONE);
							return;
						}
						if(x >= 230 && x < 440)
						{
							PlaySound(item_name[item[3].id], 0);
							game_status = STATUS_PLAY;
							//hide ad
							MatchingActivity.adView.setVisibility(View.GONE);
							return;
						}
					}
				}
				break;
			case STATUS_PLAY:
				// A tap names the label under the finger, sliding labels included, or else the
				// picture of the panel tapped.
				if(!touch[t].move)
				{
					for(int i=0;i<4;i++)
					{
						if(x >= (item[i].x-90) && x < (item[i].x+90) && y >= (item[i].y-20) && y < (item[i].y+20))
						{
							PlaySound(item_name[item[i].id], 0);
							return;
						}
					}
					for(int i=0;i<4;i++)
					{
						if(x >= (item[i].x-100) && x < (item[i].x+100) && y >= (item[i].y-35) && y < (item[i].y+35))
						{
							PlaySound(item_name[item[i].id], 0);
							return;
						}
					}

					if(y >= 100 && y < 380)
					{
						if(x >= 10 && x < 220)
						{
							PlaySound(item_name[item[0].id], 0);
							return;
						}
						if(x >= 230 && x < 440)
						{
							PlaySound(item_name[item[1].id], 0);
							return;
						}
					}
					else if(y >= 390 && y < 670)
					{
						if(x >= 10 && x < 220)
						{
							PlaySound(item_name[item[2].id], 0);
							return;
						}
						if(x >= 230 && x < 440)
						{
							PlaySound(item_name[item[3].id], 0);
							return;
						}
					}
					return;
				}
				if(touch[t].select_item != -1)
				{
					//item falls to the slot under the release point, or to the release point itself
					if(y >= 100 && y < 380)
					{
						if(x >= 10 && x < 220)
						{
							item[touch[t].select_item].fall_x = text_true_pos_x[0];
							item[touch[t].select_item].fall_y = text_true_pos_y[0];
						}
						else if(x >= 230 && x < 440)
						{
							item[touch[t].select_item].fall_x = text_true_pos_x[1];
							item[touch[t].select_item].fall_y = text_true_pos_y[1];
						}
						else
						{
							item[touch[t].select_item].fall_x = x;
							item[touch[t].select_item].fall_y = y;
						}
					}
					else if(y >= 390 && y < 670)
					{
						if(x >= 10 && x < 220)
						{
							item[touch[t].select_item].fall_x = text_true_pos_x[2];
							item[touch[t].select_item].fall_y = text_true_pos_y[2];
						}
						else if(x >= 230 && x < 440)
						{
							item[touch[t].select_item].fall_x = text_true_pos_x[3];
							item[touch[t].select_item].fall_y = text_true_pos_y[3];
						}
						else
						{
							item[touch[t].select_item].fall_x = x;
							item[touch[t].select_item].fall_y = y;
						}
					}
					else
					{
						item[touch[t].select_item].fall_x = x;
						item[touch[t].select_item].fall_y = y;
					}

					// Release at (300,200) aims for (335,335): the distance is about 139.5, giving
					// cx 0.251 and cy 0.968. A distance of 0 snaps the label straight to its
					// target.
					float line_distance = (float)Math.sqrt((item[touch[t].select_item].fall_x-item[touch[t].select_item].x)*(item[touch[t].select_item].fall_x-item[touch[t].select_item].x) + (item[touch[t].select_item].fall_y-item[touch[t].select_item].y)*(item[touch[t].select_item].fall_y-item[touch[t].select_item].y));
					if(line_distance != 0)
					{
						item[touch[t].select_item].fall_cx = Math.abs(item[touch[t].select_item].fall_x-item[touch[t].select_item].x)/line_distance;
						item[touch[t].select_item].fall_cy = Math.abs(item[touch[t].select_item].fall_y-item[touch[t].select_item].y)/line_distance;
					}
					else
					{
						item[touch[t].select_item].fall_cx = 0;
						item[touch[t].select_item].fall_cy = 0;
						item[touch[t].select_item].x = item[touch[t].select_item].fall_x;
						item[touch[t].select_item].y = item[touch[t].select_item].fall_y;
					}
					item[touch[t].select_item].fall_vx = 0;
					item[touch[t].select_item].fall_vy = 0;
					item[touch[t].select_item].fall = true;

					PlaySound("tick1", 0);
				}
				break;
			case STATUS_COMPLETE:
				// The score box spans 165..285 horizontally and 670..790 vertically, starting
				// where jp_score is drawn; tapping it restarts the game.
				if(y >= 670 && y < 790)
				{
					if(x >= 165 && x < 285)
					{
						PlaySound("tick1", 0);
						ResetGame();
						requestRender();
						return;
					}
				}
				break;
		}

		return;
	}
	
	void CheckScoreHighest()
	{
		// Lower is better: the score is seconds spent in play, and the stored best starts at 999.
		if(matching_score_highest > matching_score)
		{
			matching_score_highest = matching_score;
			SaveValue("matching_score_highest", matching_score);
		}
		CongDiemLenCap();
	}

	void CheckComplete()
	{
		for(int i=0;i<4;i++)
		{
			// Exact float comparison works because landing copies the slot coordinates from this
			// same table.
			if(item[i].x != text_true_pos_x[i] || item[i].y != text_true_pos_y[i])
				return;
		}

		game_status = STATUS_COMPLETE;
		CheckScoreHighest();
		fall_set = rand.nextInt(4);

		// Picks music1 to music3, looped forever until the next PlaySound or Pause stops it.
		PlaySound(String.format("music%d", 1+rand.nextInt(3)), -1);
		
        //show ad
        MatchingActivity.adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                MatchingActivity.adView.setVisibility(View.VISIBLE);
            }
        }, 1000);
	}
}

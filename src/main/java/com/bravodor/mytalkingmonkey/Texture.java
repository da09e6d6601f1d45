package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One drawable as a GL texture. The stages make it on the UI thread, then on the GL thread
 * load it after each new surface, prepare it before each draw and draw it on the unit quad that
 * they have set as the vertex pointer.
 */
public class Texture {
    int drawableId;
    Bitmap bitmap;
    int width, height;
    int textureId;
    boolean need_upload = false;
    FloatBuffer textureBuffer;

    public Texture(int drawableId) {
        this.drawableId = drawableId;
        // Four corners, two floats each, four bytes a float: 32 bytes. It is direct and in native
        // order so GL can read it.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = byteBuffer.asFloatBuffer();
        // Texture coordinates for the strip's four vertices, each corner of the image once.
        textureBuffer.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
        textureBuffer.position(0);
    }

    /**
     * Decodes the drawable at its own pixel size, which is its size in game units. The texture
     * is made on the next prepare, in whatever GL context is current then: a new surface has
     * lost the old ids.
     */
    public void load(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this the decoder scales by screen density, and the size would no longer be in
        // game units.
        options.inScaled = false;
        // A second load before prepare frees the bitmap that was never uploaded.
        if (bitmap != null)
            bitmap.recycle();
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        need_upload = true;
    }

    public void prepare(GL10 gl, int wrap) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (need_upload) {
            int[] ids = new int[1];
            gl.glGenTextures(1, ids, 0);
            textureId = ids[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // Uploads premultiplied alpha, as the stages' blend function expects.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            // Once uploaded, the pixels live in GL. The bitmap is freed, and width and height keep
            // the size.
            bitmap.recycle();
            bitmap = null;
            need_upload = false;
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        }
        // Filters and wrap are set on every prepare, since each call may pass a different wrap
        // mode.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws at top-left (x, y), w by h screen pixels, turned by angle degrees about its centre.
     * The texture coordinates are set each time, because DrawString leaves its own buffer there.
     */
    public void draw(GL10 gl, float x, float y, float w, float h, float angle) {
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glPushMatrix();
        gl.glTranslatef(x + w / 2, y + h / 2, 0);
        gl.glRotatef(angle, 0, 0, 1);
        gl.glScalef(w, h, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
    }

    /**
     * Called on the UI thread, where no GL context is current: the texture itself goes with its
     * context, so only the bitmap is released here.
     */
    public void destroy() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        need_upload = false;
    }
}

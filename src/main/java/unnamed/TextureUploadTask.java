/*
 * GL-thread step of texture loading: creates a texture with nearest filtering, uploads the bitmap
 * as mip level 0 and reports the new id through the task's callback.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

class TextureUploadTask implements Runnable {
    final BitmapLoadTask task;
    final Bitmap bitmap;

    TextureUploadTask(BitmapLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        if (textureIds[0]  != 0) {
            int textureId = textureIds[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            task.callback.onValue(textureId);
        }
        // texImage2D has copied the pixels into GL, so the bitmap is freed; this also runs when no
        // texture name was generated, and then no callback fires.
        bitmap.recycle();
    }
}

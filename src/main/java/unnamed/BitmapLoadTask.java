/*
 * Worker-thread step of texture loading: run decodes the resource at reduced size off the GL
 * thread, then queues a TextureUploadTask on the surface view, because GL calls must run on the
 * thread that owns the context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

final class BitmapLoadTask implements Runnable {
    final Context context;
    final int resourceId;
    final int reqWidth;
    final int reqHeight;
    final GLSurfaceView view;
    final ValueListener callback;

    BitmapLoadTask(Context context, int resId, int resWidth, int resHeight, GLSurfaceView surfaceView, ValueListener callback) {
        this.context = context;
        resourceId = resId;
        reqWidth = resWidth;
        reqHeight = resHeight;
        view = surfaceView;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap bitmap = BaseDrawer.decodeSampledBitmap(context.getResources(), resourceId, reqWidth, reqHeight);
        view.queueEvent(new TextureUploadTask(this, bitmap));
    }
}

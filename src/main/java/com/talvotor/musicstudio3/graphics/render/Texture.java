package com.talvotor.musicstudio3.graphics.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.talvotor.musicstudio3.graphics.Size;

/**
 * A GL texture made from a drawable resource or a bitmap. The image is uploaded on the GL thread
 * the first time it is bound.
 */
public final class Texture {
  public final String name;
  public final Size size = new Size();
  public boolean visible = true;            // false while the caller keeps it bound itself
  public int id;
  private Bitmap bitmap;
  private Resources resources;
  private int resId;
  private boolean uploaded;

  public Texture(String name, Resources resources, int resId) {
    this.name = name;
    this.resources = resources;
    this.resId = resId;
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    options.inScaled = false;
    BitmapFactory.decodeResource(resources, resId, options);
    size.setSize(options.outWidth, options.outHeight);
  }

  public Texture(String name, Bitmap bitmap) {
    this.name = name;
    this.bitmap = bitmap;
    size.setSize(bitmap.getWidth(), bitmap.getHeight());
  }

  // Replaces the image; the new one is uploaded at the next bind
  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    size.setSize(bitmap.getWidth(), bitmap.getHeight());
    uploaded = false;
  }

  public void bind() {
    if (!uploaded) upload();
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, id);
  }

  private void upload() {
    uploaded = true;
    Bitmap image = bitmap;
    if (image == null) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      image = BitmapFactory.decodeResource(resources, resId, options);
    }
    if (image == null) return;
    if (id == 0) {
      final int[] ids = new int[1];
      GLES11.glGenTextures(1, ids, 0);
      id = ids[0];
    }
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, id);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
    GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, image, 0);
  }

  public void release() {
    if (id != 0) GLES11.glDeleteTextures(1, new int[] {id}, 0);
    id = 0;
    uploaded = false;
  }
}

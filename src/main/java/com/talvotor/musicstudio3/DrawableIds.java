package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {
  ;
}

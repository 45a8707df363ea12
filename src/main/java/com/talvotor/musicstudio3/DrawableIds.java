package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {
  // ProjectBrowser
  projects_bg, projects_separator, projects_selectedline, projects_icon_dir, projects_icon_project,
  projects_icon_beat, projects_icon_wav, projects_icon_mid, projects_icon_aac, projects_icon_mp3,
  projects_icon_zip, tab_projects_t, tab_projects_b, tab_projects_l, tab_projects_r, tab_waveform_0,
  tab_instr_2, scrollbar, scrollbar_bg, setup_line_horizontal,
  ;
}

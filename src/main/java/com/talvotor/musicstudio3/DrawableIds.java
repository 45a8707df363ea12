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
  // PopupController
  btn_checkbox_0, btn_checkbox_1, btn_checkbox_2, btn_metronome_s_0, btn_metronome_s_1,
  btn_minus_0, btn_notes16_0, btn_notes16_1, btn_notes1_0, btn_notes1_1, btn_notes2_0,
  btn_notes2_1, btn_notes32_r_0, btn_notes32_r_1, btn_notes4_0, btn_notes4_1, btn_notes8_0,
  btn_notes8_1, btn_notesdotted_0, btn_notesdotted_1, btn_notestriplet_0, btn_notestriplet_1,
  btn_plus_0, lcd, list_item_off, list_item_on, popup_board1_b, popup_board1_m, popup_board1_t,
  popup_progressbar, popup_progressbg, popup_rec_bars, popup_rec_scale, popup_textfield,
  popup_warning, pulldown_control_closed_l, pulldown_control_closed_m, pulldown_control_closed_r,
  pulldown_control_open_l, pulldown_control_open_m, pulldown_control_open_r, pulldown_item_off_l,
  pulldown_item_off_m, pulldown_item_off_r, pulldown_item_on_l, pulldown_item_on_m,
  pulldown_item_on_r, pulldown_lastitem_off_l, pulldown_lastitem_off_m, pulldown_lastitem_off_r,
  pulldown_lastitem_on_l, pulldown_lastitem_on_m, pulldown_lastitem_on_r,
  ;
}

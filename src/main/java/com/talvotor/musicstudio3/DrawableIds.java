package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {
  // KeyboardScreen
  tab_input, tab_waveform_0, tab_waveform_1, btn_play_0, btn_play_1, btn_play_2, btn_pause_0,
  btn_pause_1, btn_pause_2, btn_loop_0, btn_loop_1, btn_rec_0, btn_rec_1, btn_undo_0, btn_undo_1,
  btn_undo_2, btn_metronome_0, btn_metronome_1, btn_tempo_0, btn_tempo_1, btn_zoom_0, btn_zoom_1,
  btn_zoom_2, btn_rows_0, btn_rows_1, btn_keylabels_0, btn_keylabels_1, btn_accel_0, btn_accel_1,
  lcd, tip_board_m, tip_tab, tip_slide, tip_pinch, btn_zoomin_0, btn_zoomin_2, btn_zoomout_0,
  btn_zoomout_2, btn_zoom_full_0, btn_zoom_full_2, btn_wave_load_0, btn_wave_load_2,
  btn_wave_save_0, btn_wave_save_2, btn_delete_0, btn_delete_1, btn_delete_2, combobox_keylabels,
  btn_keylabels_off, btn_keylabels_only_c, btn_keylabels_cd, btn_keylabels_color, key_white0,
  key_white1, key_black0, key_black1, key_label, menu_bottom, shadow, menu_minimap, menu_keyboard,
  btn_layout_oct, tracks_icon_audio, instr_icon_grandpiano,
  // WaveformRulerLayout
  waveform_bg, waveform_overlay, ruler_bg, ruler_marker_left, ruler_marker_right,
  waveform_bg_small, btn_selectnew_0, btn_selectnew_1, btn_selectnew_2, btn_selectstart_0,
  btn_selectstart_2, btn_selectend_0, btn_selectend_2, btn_trim_0, btn_trim_2, btn_silence_0,
  btn_silence_2, btn_reverse_0, btn_reverse_2, btn_volume_l_0, btn_volume_l_1, btn_volume_l_2,
  btn_fadein_slow_0, btn_fadein_slow_1, btn_fadein_slow_2, btn_fadeout_slow_0, btn_fadeout_slow_1,
  btn_fadeout_slow_2, combobox1_t, combobox1_m, combobox1_b, btn_fadein_slow_s_0,
  btn_fadein_linear_0, btn_fadein_fast_0, btn_fadeout_slow_s_0, btn_fadeout_linear_0,
  btn_fadeout_fast_0;
}

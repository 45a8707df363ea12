/*
 * Enumerates the images the screens ask for by name, grouped under comments that name the screens
 * using them. Each name may appear only once, so an image that several screens use sits under a
 * single group. Button images mostly come as families of one base name with numeric suffixes.
 * Declaration order fixes each constant's ordinal.
 */
package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {  // ProjectBrowser
  /**
   * The projects_icon_ constants give one icon per kind of entry the browser lists: folder,
   * project, beat, wav, mid, aac, mp3 and zip.
   */
  projects_bg, projects_separator, projects_selectedline, projects_icon_dir, projects_icon_project,
  projects_icon_beat, projects_icon_wav, projects_icon_mid, projects_icon_aac, projects_icon_mp3,
  projects_icon_zip, tab_projects_t, tab_projects_b, tab_projects_l, tab_projects_r, tab_waveform_0,
  tab_instr_2, scrollbar_bg,
  // EffectsPanel
  btn_checkbox_0, btn_checkbox_1, btn_checkbox_2, btn_notes16_0, btn_notes16_1, btn_notes1_0,
  btn_notes1_1, btn_notes2_0, btn_notes2_1, btn_notes32_r_0, btn_notes32_r_1, btn_notes4_0,
  btn_notes4_1, btn_notes8_0, btn_notes8_1, btn_subtab_left_0, btn_subtab_left_1,
  btn_subtab_middle_0, btn_subtab_middle_1, btn_subtab_right_0, btn_subtab_right_1,
  effects_accel_control, effects_amp_design, effects_amp_design2, effects_eq, effects_eq_knob,
  effects_eq_line, effects_filter_target, effects_knob_marker1, effects_knob_marker2,
  effects_knob_marker3, effects_limiter_frame_left, effects_limiter_frame_right,
  effects_limiter_needle, effects_volume_scale, knob, pulldown_control_closed_l,
  pulldown_control_closed_m, pulldown_control_closed_r, pulldown_control_open_l,
  pulldown_control_open_m, pulldown_control_open_r, pulldown_item_off_l, pulldown_item_off_m,
  pulldown_item_off_r, pulldown_item_on_l, pulldown_item_on_m, pulldown_item_on_r,
  pulldown_lastitem_off_l, pulldown_lastitem_off_m, pulldown_lastitem_off_r,
  /**
   * The scrollbar constant here and scrollbar_bg in the browser group are different constants;
   * code must name the exact one it wants.
   */
  pulldown_lastitem_on_l, pulldown_lastitem_on_m, pulldown_lastitem_on_r, scrollbar, setup_board,
  shadow, slider_background, slider_vertical, tab_effects,
  // SetupScreen
  btn_minus_0, btn_plus_0, lcd, setup_line_horizontal, setup_line_vertical, tab_setup,
  // TracksView, MixerControls, TrackEditMenu
  btn_addbar, btn_baredit_0, btn_baredit_1, btn_copy_0, btn_copypaste_0, btn_delete_0,
  btn_delete_1, btn_delete_2, btn_delete_round, btn_delete_s_0, btn_delete_s_1, btn_delete_s_2,
  btn_duplicate_0, btn_duplicate_1, btn_duplicate_2, btn_editnotes_0, btn_editnotes_1, btn_editnotes_2,
  btn_editnotes_r_0, btn_editnotes_r_1, btn_editnotes_r_2, btn_fx_0, btn_fx_1, btn_fx_2,
  btn_loop_r_0, btn_loop_r_1, btn_metronome_0, btn_metronome_1, btn_move_0, btn_move_1,
  btn_move_2, btn_mute_0, btn_mute_1, btn_pause_0, btn_pause_1, btn_pause_2,
  btn_play_0, btn_play_1, btn_play_2, btn_quant_0, btn_quant_1, btn_quant_2,
  btn_repeat_0, btn_repeat_1, btn_repeat_2, btn_selectchange_0, btn_selectchange_1, btn_selectnew_s_0,
  /**
   * btn_snap_0 has no sibling suffixes at all, unlike the families around it.
   */
  btn_selectnew_s_1, btn_semitone_down_0, btn_semitone_down_2, btn_semitone_up_0, btn_semitone_up_2, btn_snap_0,
  btn_solo_0, btn_solo_1, btn_solo_2, btn_tempo_0, btn_tempo_1, btn_trackedit_0,
  btn_trackedit_1, btn_tracks_baredit_0, btn_tracks_baredit_1, btn_transpose_0, btn_transpose_1, btn_transpose_2,
  btn_transpose_down_0, btn_transpose_down_2, btn_transpose_up_0, btn_transpose_up_2, btn_undo_0, btn_undo_1,
  btn_undo_2, btn_zoom_0, btn_zoom_1, btn_zoom_full_0, btn_zoom_full_2, btn_zoomin_0,
  btn_zoomin_2, btn_zoomout_0, btn_zoomout_2, layout_zoomin, layout_zoomout,
  menu_bottom, menu_minimap, mix_menu, popup_board1_m, popup_rec_m, ruler_bg,
  ruler_marker_left, ruler_marker_right, slider_horizontal, tab_tracks,
  tip_board_l, tip_board_m, tip_board_r, tip_pinch, tip_slide, tracks_add,
  tracks_bg0, tracks_bg1, tracks_bg2, tracks_bg_filter1, tracks_bg_mix_muted_r, tracks_bg_mix_r,
  tracks_bg_sel_r, tracks_fx, tracks_icon_audio, tracks_icon_underlay, tracks_move_horizontal, tracks_move_vert,
  tracks_move_xy, tracks_mute, tracks_nofx, tracks_notearea, tracks_row2lower, tracks_row2upper,
  tracks_selection, tracks_solo, tracks_volume_bg,
  // KeyboardScreen
  tab_input, tab_waveform_1,
  /**
   * btn_loop_0 and btn_loop_1 are distinct from btn_loop_r_0 and btn_loop_r_1 in the tracks group.
   */
  btn_loop_0, btn_loop_1, btn_rec_0, btn_rec_1,
  btn_zoom_2, btn_rows_0, btn_rows_1, btn_keylabels_0, btn_keylabels_1, btn_accel_0, btn_accel_1,
  tip_tab,
  btn_wave_load_0, btn_wave_load_2,
  btn_wave_save_0, btn_wave_save_2, combobox_keylabels,
  btn_keylabels_off, btn_keylabels_only_c, btn_keylabels_cd, btn_keylabels_color, key_white0,
  key_white1, key_black0, key_black1, key_label, menu_keyboard,
  btn_layout_oct, instr_icon_grandpiano,
  // WaveformRulerLayout
  waveform_bg, waveform_overlay,
  /**
   * The fade buttons come in two sets: the three-state btn_fadein_slow and btn_fadeout_slow
   * families, and the single _s_, linear and fast variants after combobox1_b.
   */
  waveform_bg_small, btn_selectnew_0, btn_selectnew_1, btn_selectnew_2, btn_selectstart_0,
  btn_selectstart_2, btn_selectend_0, btn_selectend_2, btn_trim_0, btn_trim_2, btn_silence_0,
  btn_silence_2, btn_reverse_0, btn_reverse_2, btn_volume_l_0, btn_volume_l_1, btn_volume_l_2,
  btn_fadein_slow_0, btn_fadein_slow_1, btn_fadein_slow_2, btn_fadeout_slow_0, btn_fadeout_slow_1,
  btn_fadeout_slow_2, combobox1_t, combobox1_m, combobox1_b, btn_fadein_slow_s_0,
  btn_fadein_linear_0, btn_fadein_fast_0, btn_fadeout_slow_s_0, btn_fadeout_linear_0,
  btn_fadeout_fast_0,
  // PopupController
  btn_metronome_s_0, btn_metronome_s_1,
  /**
   * The dotted and triplet buttons are two-state families, _0 and _1, like the metronome button
   * just before them.
   */
  btn_notesdotted_0, btn_notesdotted_1, btn_notestriplet_0, btn_notestriplet_1,
  list_item_off, list_item_on, popup_board1_b, popup_board1_t,
  popup_progressbar, popup_progressbg, popup_rec_bars, popup_rec_scale, popup_textfield,
  popup_warning,
  // PianoRollEditor, PianoRollView
  btn_editnotes_s_0, btn_editnotes_s_1, btn_length_0, btn_length_1, btn_length_2, btn_lockx_0,
  btn_lockx_1, btn_locky_0, btn_locky_1, btn_note_draw_ok,
  btn_notes32_0, btn_notes32_1,
  btn_notes64_0, btn_notes64_1,
  btn_off_0, btn_off_1, btn_quant_r_0, btn_quant_r_1,
  btn_quant_r_2, btn_quant_s_0, btn_quant_s_1, btn_selectnew_s_2, btn_volume_0, btn_volume_1,
  btn_volume_2, pianoroll_keyboard, pianoroll_noterect,
  // InstrumentsTab
  instr_icon_drumkitrock, instr_icon_drumkitworld, instr_icon_eguitarpower,
  instr_icon_rhodes, instr_icon_stringspizz, instr_icon_violin, instr_shop, projects_selected,
  tab_instr_b, tab_instr_lock_0, tab_instr_lock_1,
  tab_instr_r, tab_instr_row1, tab_instr_row2, tab_instr_t
  ;
}

package com.talvotor.musicstudio3;

/**
 * The app's images. Each constant names a placeholder image in res/drawable-nodpi; the renderer
 * loads it as a texture (BatchRenderer.getTexture).
 */
public enum DrawableIds {
  // TracksView, MixerControls, TrackEditMenu
  btn_addbar, btn_baredit_0, btn_baredit_1, btn_copy_0, btn_copypaste_0, btn_delete_0,
  btn_delete_1, btn_delete_2, btn_delete_round, btn_delete_s_0, btn_delete_s_1, btn_delete_s_2,
  btn_duplicate_0, btn_duplicate_1, btn_duplicate_2, btn_editnotes_0, btn_editnotes_1, btn_editnotes_2,
  btn_editnotes_r_0, btn_editnotes_r_1, btn_editnotes_r_2, btn_fx_0, btn_fx_1, btn_fx_2,
  btn_loop_r_0, btn_loop_r_1, btn_metronome_0, btn_metronome_1, btn_move_0, btn_move_1,
  btn_move_2, btn_mute_0, btn_mute_1, btn_pause_0, btn_pause_1, btn_pause_2,
  btn_play_0, btn_play_1, btn_play_2, btn_quant_0, btn_quant_1, btn_quant_2,
  btn_repeat_0, btn_repeat_1, btn_repeat_2, btn_selectchange_0, btn_selectchange_1, btn_selectnew_s_0,
  btn_selectnew_s_1, btn_semitone_down_0, btn_semitone_down_2, btn_semitone_up_0, btn_semitone_up_2, btn_snap_0,
  btn_solo_0, btn_solo_1, btn_solo_2, btn_tempo_0, btn_tempo_1, btn_trackedit_0,
  btn_trackedit_1, btn_tracks_baredit_0, btn_tracks_baredit_1, btn_transpose_0, btn_transpose_1, btn_transpose_2,
  btn_transpose_down_0, btn_transpose_down_2, btn_transpose_up_0, btn_transpose_up_2, btn_undo_0, btn_undo_1,
  btn_undo_2, btn_zoom_0, btn_zoom_1, btn_zoom_full_0, btn_zoom_full_2, btn_zoomin_0,
  btn_zoomin_2, btn_zoomout_0, btn_zoomout_2, layout_zoomin, layout_zoomout, lcd,
  menu_bottom, menu_minimap, mix_menu, popup_board1_m, popup_rec_m, ruler_bg,
  ruler_marker_left, ruler_marker_right, scrollbar, shadow, slider_horizontal, tab_tracks,
  tip_board_l, tip_board_m, tip_board_r, tip_pinch, tip_slide, tracks_add,
  tracks_bg0, tracks_bg1, tracks_bg2, tracks_bg_filter1, tracks_bg_mix_muted_r, tracks_bg_mix_r,
  tracks_bg_sel_r, tracks_fx, tracks_icon_audio, tracks_icon_underlay, tracks_move_horizontal, tracks_move_vert,
  tracks_move_xy, tracks_mute, tracks_nofx, tracks_notearea, tracks_row2lower, tracks_row2upper,
  tracks_selection, tracks_solo, tracks_volume_bg,
  // PianoRollEditor, PianoRollView
  btn_editnotes_s_0, btn_editnotes_s_1, btn_length_0, btn_length_1, btn_length_2, btn_lockx_0,
  btn_lockx_1, btn_locky_0, btn_locky_1, btn_note_draw_ok, btn_notes16_0, btn_notes16_1,
  btn_notes1_0, btn_notes1_1, btn_notes2_0, btn_notes2_1, btn_notes32_0, btn_notes32_1,
  btn_notes4_0, btn_notes4_1, btn_notes64_0, btn_notes64_1, btn_notes8_0, btn_notes8_1,
  btn_notesdotted_0, btn_notesdotted_1, btn_off_0, btn_off_1, btn_quant_r_0, btn_quant_r_1,
  btn_quant_r_2, btn_quant_s_0, btn_quant_s_1, btn_selectnew_s_2, btn_volume_0, btn_volume_1,
  btn_volume_2, effects_filter_target, pianoroll_keyboard, pianoroll_noterect;
}

package com.talvotor.musicstudio3;


/**
 * The instruments screen's per-frame upkeep: its scrollbars follow the lists, and when the screen is
 * marked dirty the sliders, the lock, the row buttons and the instrument list's selection show the
 * current keyboard row's track.
 */
final class InstrumentsTabRefresh {
    private InstrumentsTabRefresh() {
    }

    static void refresh(InstrumentsTab tab, AppModel app) {
        if (tab.instrumentListPanel.scrollChanged) tab.updateInstrumentScrollbar();
        if (tab.effectsListPanel.scrollChanged) tab.updateEffectsScrollbar();
        if (!app.dirtyViews[ViewIds.INSTRUMENTS - 1]) return;
        app.dirtyViews[ViewIds.INSTRUMENTS - 1] = false;
        final Track track = app.song.getTrack(app.songStore.currentRow + 1);
        if (track != null) {
            tab.volumeSlider.setValue(track.volume * 100.0f);
            tab.offsetSlider.setValue(track.offset * 100.0f);
            tab.attackSlider.setValue(track.attack);
            tab.releaseSlider.setValue(track.release);
            // The instrument list shows the track's instrument selected, after a pick or a rebuild
            tab.effectsListPanel.select(tab.effectsListPanel.indexOfItem(track.sourceLength));
        }
        tab.lockButton.setFrame(app.settingsChanged.rowsLocked ? 1 : 0);
        tab.rowButtons[0].setAlpha(app.songStore.currentRow == 0 ? 1.0f : 0.5f);
        tab.rowButtons[1].setAlpha(app.songStore.rowCount == 2 && app.songStore.currentRow == 1 ? 1.0f : 0.5f);
        app.layoutScale.enabled = true;
    }
}

/*
 * Builds the project browser screen and turns touches into file-list scrolling, selection, audio
 * previews and project actions. The constructor builds every widget once: the icon list, tabs,
 * scrollbar, action buttons, a loading overlay and two status labels. The touch handlers read
 * host.appInfo.touch. handleTap routes a press by which bounds hold its start point, handleDrag
 * scrolls the list or drags the scrollbar, and handleTouchUp selects, previews or opens the row
 * under the finger, or requests closing. The selection lives in host.fileBrowser and is shared
 * through selectItem, and redraws are requested by setting host.dirtyViews flags and
 * host.layoutScale.enabled. A single MediaPlayer plays previews and is released by stopPlayback
 * before each new preview and whenever the view hides. Loading work runs on new threads through
 * task objects that receive this browser.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.ListBox;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public final class ProjectBrowser
{
    public Painter screen;
    public AppModel host;

    static final Color bgColor = Painter.colorFromHex(0x6A6A6A);

    /**
     * The visibility of this view.
     */
    boolean visible = false;

    /**
     * Cleared by the first setVisible(true), so the file browser's start directory is opened only
     * on the first show.
     */
    private boolean firstOpen = true;
    /**
     * When true, handleDrag and handleTouchUp ignore the touch entirely.
     */
    private boolean inputLocked = false;
    private boolean suspended = false;
    /**
     * Time in milliseconds of the last tap that selected a row or toggled a preview; a further tap
     * on the same row within 0.5 s of it opens the item.
     */
    private long lastTapTime;
    /**
     * Reset on every tap and set when the list's leftover drag distance exceeds a list height;
     * while true, a touch-up on the list selects nothing.
     */
    private boolean scrolling;

    // ====================================================================
    // Members
    // ====================================================================

    // Views
    Group root;
    /**
     * Its icons are added in a fixed order, and iconIndex returns positions in that order.
     */
    ListBox projectList;
    /**
     * Touch area of the list: the list rect, moved to the same origin as the viewport and narrowed
     * by half the scroll hit width so that it ends where scrollHitArea begins.
     */
    private Rect listBounds;
    private Group dimLayer;

    /**
     * Exactly one of waveTab and instrTab is shown, chosen by the selected track's mode in
     * setVisible.
     */
    private Sprite waveTab;
    private Sprite instrTab;
    private Sprite scrollTrack;
    private Sprite scrollThumb;
    /**
     * Touch strip for the scrollbar, one hit width wide and centred on the list's right edge,
     * spanning the list's height.
     */
    private Rect scrollHitArea;

    private Checkbox newButton;
    Checkbox loadButton;
    Checkbox saveButton;
    Checkbox deleteButton;
    Checkbox exportButton;
    Checkbox shareButton;
    private Label statusText;
    private Label clockText;

    /**
     * The preview player; null whenever no preview is loaded.
     */
    MediaPlayer player;

    TouchListener touchListener = new ProjectBrowserTouchListener(this);

    /**
     * Maps a file type to its icon index in the project list.
     */
    static int iconIndex(FileType type)
    {
        // Instr and Ini keep this starting 5, which is the instrument texture added sixth in the
        // constructor. Types not named here, such as Dir and ParentDir, reach default and get 0,
        // the directory icon. Example: MP3 gives 7, the eighth icon added, the mp3 texture.
        int index = 5;
        switch (type)
        {
            case Project:
                index = 1;
                break;
            case Beat:
                index = 2;
                break;
            case Wave:
                index = 3;
                break;
            case Midi:
                index = 4;
                break;
            case Instr:
            case Ini:
                break;
            case AAC:
                index = 6;
                break;
            case MP3:
                index = 7;
                break;
            case Zip:
                index = 8;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Builds every widget once, from DimenIds layout values. root, dimLayer and dialogRoot start
     * hidden, so nothing shows until setVisible(true).
     */
    public ProjectBrowser(Painter painter, AppModel hostVal)
    {
        scrolling = false;
        lastTapTime = 0;
        screen = painter;
        host = hostVal;

        // Projects view
        root = host.layoutScale.addNode(109);
        root.cached = true;
        root.setVisible(false);
        projectList = root.addList(20);
        // The icon order must stay in step with the indexes returned by iconIndex: dir 0, project
        // 1, beat 2, wav 3, mid 4, instrument 5, aac 6, mp3 7, zip 8.
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_dir));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_project));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_beat));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_wav));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_mid));
        // The instrument icon is the texture of the instrument with id 73 taken from the audio
        // engine, not a drawable resource.
        projectList.addIcon(host.audioEngine.findInstrumentById(73L).texture);
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_aac));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_mp3));
        projectList.addIcon(host.layoutScale.canvas.getTexture(DrawableIds.projects_icon_zip));
        projectList.setAnchor(Alignment.TOP_LEFT);
        projectList.setSize(EnumUtils.getRect(DimenIds.LIST).size);
        projectList.setPosition(EnumUtils.getRect(DimenIds.LIST).origin);
        projectList.rowHeight = EnumUtils.getDimension(DimenIds.LIST_ROW_HEIGHT);
        projectList.iconHeight = EnumUtils.getRect(DimenIds.LIST_ICON).size.height;
        projectList.iconX = EnumUtils.getRect(DimenIds.LIST_ICON).origin.x;
        projectList.textX = EnumUtils.getDimension(DimenIds.LIST_TEXT_X);
        projectList.detailY = EnumUtils.getDimension(DimenIds.LIST_DETAIL_Y);
        projectList.textY = EnumUtils.getDimension(DimenIds.LIST_TEXT_Y);
        projectList.drawBorder = false;
        projectList.showSeparators = true;
        projectList.background = host.layoutScale.canvas.getTexture(DrawableIds.projects_bg);
        projectList.drawBackground = true;
        projectList.separatorTexture = host.layoutScale.canvas.getTexture(DrawableIds.projects_separator);
        projectList.selectionTexture = host.layoutScale.canvas.getTexture(DrawableIds.projects_selectedline);
        projectList.setTextColor(Painter.WHITE);
        projectList.setSelectedTextColor(Painter.colorFromHex(0xFFFFFF));
        projectList.setDetailColor(Painter.colorFromHex(0xFFFFFF));
        projectList.setSelectedDetailColor(Painter.WHITE);
        projectList.selectionFadeStart = 0f;
        projectList.selectionFadeStep = 0.1f;
        projectList.selectionFadeEnd = 1f;
        projectList.setHeaderColor(Painter.colorFromHex(0xFFFFFF));
        projectList.setFont(host.layoutScale.findLabel("mediumFont"));
        // Rows are laid out and scrolling is reset only after every row metric and texture above
        // has been set.
        projectList.layoutRows();
        projectList.resetScroll();
        // The viewport shares the LIST rect's size but its origin sits one list height below the
        // LIST origin; dialogBg later copies this rect.
        projectList.setViewport(new Rect(
                EnumUtils.getRect(DimenIds.LIST).origin.x,
                EnumUtils.getRect(DimenIds.LIST).origin.y - EnumUtils.getRect(DimenIds.LIST).size.height,
                EnumUtils.getRect(DimenIds.LIST).size.width,
                EnumUtils.getRect(DimenIds.LIST).size.height));
        projectList.clipToBounds = true;
        projectList.scrollable = true;
        // Worked example: a LIST rect at origin (20, 700) with size (600, 500) and a scroll hit
        // width of 40 gives listBounds origin (20, 200) and width 580, so its right edge is at x
        // 600.
        listBounds = new Rect(EnumUtils.getRect(DimenIds.LIST));
        listBounds.origin.y -= listBounds.size.height;
        listBounds.size.width -= EnumUtils.getDimension(DimenIds.SCROLL_HIT_WIDTH) * 0.5f;

        // Dim layer
        dimLayer = screen.addNode(90);
        dimLayer.setVisible(false);

        // Projects tab
        Sprite projectsTabT = root.addSprite(100, DrawableIds.tab_projects_t);
        projectsTabT.setAnchor(Alignment.TOP_LEFT);
        projectsTabT.setPosition(EnumUtils.getPosition(DimenIds.PROJECTS_TAB));
        projectsTabT.setSize(EnumUtils.getSize(DimenIds.PROJECTS_TAB));
        projectsTabT.interactive = false;

        Sprite projectsTabC = root.addSprite(100, DrawableIds.tab_projects_b);
        projectsTabC.setAnchor(Alignment.BOTTOM_LEFT);
        // Positioned in two steps: first at x 0 on the screen offset's y, then shifted by the tab
        // offsets relative to that point.
        projectsTabC.setPosition(new Point(0, EnumUtils.getScreenOffset().y));
        projectsTabC.setPosition(new Point(projectsTabC.position.x - EnumUtils.getDimension(DimenIds.TAB_OFFSET_X),
                projectsTabC.position.y + EnumUtils.getDimension(DimenIds.TAB_OFFSET_Y)));
        projectsTabC.interactive = false;

        Sprite projectsTabL = root.addSprite(90, DrawableIds.tab_projects_l);
        projectsTabL.setAnchor(Alignment.TOP_LEFT);
        projectsTabL.fitToBitmap();
        projectsTabL.setSize(new Size(projectsTabL.size.width, projectsTabL.size.height + 1));
        projectsTabL.setPosition(new Point(0, projectsTabT.getBounds().origin.y + 1));
        projectsTabL.interactive = false;

        Sprite projectsTabR = root.addSprite(90, DrawableIds.tab_projects_r);
        projectsTabR.setAnchor(Alignment.TOP_RIGHT);
        projectsTabR.fitToBitmap();
        projectsTabR.setSize(new Size(projectsTabR.size.width, projectsTabR.size.height + 2));
        // Anchored top-right, so its right edge sits at the screen width plus RIGHT_TAB_OFFSET, on
        // the same y as the left side piece.
        projectsTabR.setPosition(new Point(screen.size.width + EnumUtils.getDimension(DimenIds.RIGHT_TAB_OFFSET),
                projectsTabT.getBounds().origin.y + 1));
        projectsTabR.interactive = false;

        // Waveform tab
        waveTab = root.addSprite(101, DrawableIds.tab_waveform_0);
        waveTab.setAnchor(Alignment.TOP_LEFT);
        waveTab.setPosition(EnumUtils.getPosition(DimenIds.WAVEFORM_TAB));
        waveTab.setSize(EnumUtils.getSize(DimenIds.WAVEFORM_TAB));
        waveTab.interactive = true;

        // Instruments tab
        instrTab = root.addSprite(101, DrawableIds.tab_instr_2);
        instrTab.setAnchor(Alignment.TOP_LEFT);
        instrTab.setPosition(EnumUtils.getPosition(DimenIds.INSTR_TAB));
        instrTab.setSize(EnumUtils.getSize(DimenIds.INSTR_TAB));
        instrTab.interactive = true;
        // Starts hidden; setVisible decides which of the two tabs is shown once a track is
        // selected.
        instrTab.setVisible(false);

        // Scrollbar
        scrollTrack = root.addSprite(90, DrawableIds.scrollbar_bg);
        scrollTrack.setAnchor(Alignment.TOP_RIGHT);
        // Anchored top-right at the LIST rect's right edge, so the track runs down the list's
        // right side for the full list height.
        scrollTrack.setPosition(new Point(
                EnumUtils.getRect(DimenIds.LIST).origin.x + EnumUtils.getRect(DimenIds.LIST).size.width,
                EnumUtils.getRect(DimenIds.LIST).origin.y));
        scrollTrack.setSize(new Size(EnumUtils.getDimension(DimenIds.SCROLL_TRACK_WIDTH),
                EnumUtils.getRect(DimenIds.LIST).size.height));
        scrollTrack.setAlpha(1.0f);

        // Gets its position and size only in updateScrollbar, and stays hidden there while the
        // list needs no scrolling.
        scrollThumb = root.addSprite(200, DrawableIds.scrollbar);
        scrollThumb.setAnchor(Alignment.TOP_RIGHT);
        scrollThumb.setTint(Painter.colorFromHex(0x757C86));
        scrollThumb.setAlpha(0.8f);

        // With the LIST example given for listBounds, this rect starts at x 600 (620 - 20) and y
        // 200 and is 40 by 500, so it begins exactly where listBounds ends.
        scrollHitArea = new Rect(
                EnumUtils.getRect(DimenIds.LIST).origin.x + EnumUtils.getRect(DimenIds.LIST).size.width
                        - EnumUtils.getDimension(DimenIds.SCROLL_HIT_WIDTH) * 0.5f,
                EnumUtils.getRect(DimenIds.LIST).origin.y - EnumUtils.getRect(DimenIds.LIST).size.height,
                EnumUtils.getDimension(DimenIds.SCROLL_HIT_WIDTH),
                EnumUtils.getRect(DimenIds.LIST).size.height);

        // New
        newButton = root.addButton(101, Layout.NEW - 1, null);
        // Layout, ButtonFrame and ViewIds constants are always used minus one here, as they are
        // for the dirtyViews array index; any new button should keep that offset.
        newButton.setPosition(EnumUtils.getPosition(DimenIds.NEW_BUTTON));
        newButton.setFont(screen.findLabel("mediumFont"));
        newButton.setText("New");
        newButton.setTextColor(Painter.colorFromHex(0));

        // Load
        loadButton = root.addButton(101, Layout.LOAD - 1, null);
        loadButton.setPosition(EnumUtils.getPosition(DimenIds.LOAD_BUTTON));
        loadButton.setFont(screen.findLabel("mediumFont"));
        loadButton.setText("Load");
        loadButton.setTextColor(Painter.colorFromHex(0));

        // Save
        saveButton = root.addButton(101, Layout.SAVE - 1, null);
        saveButton.setPosition(EnumUtils.getPosition(DimenIds.SAVE_BUTTON));
        saveButton.setFont(screen.findLabel("mediumFont"));
        saveButton.setText("Save");
        saveButton.setTextColor(Painter.colorFromHex(0));

        // Delete
        deleteButton = root.addButton(101, Layout.DELETE - 1, null);
        deleteButton.setPosition(EnumUtils.getPosition(DimenIds.DELETE_BUTTON));
        deleteButton.setFont(screen.findLabel("mediumFont"));
        deleteButton.setText("Delete");
        deleteButton.setTextColor(Painter.colorFromHex(0));

        Sprite sprite = root.addSprite(101, DrawableIds.setup_line_horizontal);
        sprite.setAnchor(Alignment.BOTTOM_LEFT);
        // The separator is sized and placed by scaling the delete button, not by a fixed offset:
        // width is 1.2 button widths, and a button at (300, 400) puts the separator at (295.5,
        // 372).
        sprite.setSize(new Size(deleteButton.size.width * 1.2f, sprite.size.height));
        sprite.setPosition(new Point(deleteButton.position.x * 0.985f, deleteButton.position.y * 0.93f));
        sprite.setAlpha(0.5f);

        // Export
        exportButton = root.addButton(101, Layout.EXPORT - 1, null);
        exportButton.setPosition(EnumUtils.getPosition(DimenIds.EXPORT_BUTTON));
        exportButton.setFont(screen.findLabel("mediumFont"));
        exportButton.setText("Export");
        exportButton.setTextColor(Painter.colorFromHex(0));

        // The export separator takes the delete separator's height
        Sprite exportLine = root.addSprite(101, DrawableIds.setup_line_horizontal);
        exportLine.setAnchor(Alignment.BOTTOM_LEFT);
        exportLine.setSize(new Size(exportButton.size.width * 1.2f, sprite.size.height));
        // Same scaling as the delete separator, except the y factor is 0.90 instead of 0.93.
        exportLine.setPosition(new Point(exportButton.position.x * 0.985f, exportButton.position.y * 0.90f));
        exportLine.setAlpha(0.5f);

        // Share
        shareButton = root.addButton(101, Layout.SHARE - 1, null);
        shareButton.setPosition(EnumUtils.getPosition(DimenIds.SHARE_BUTTON));
        shareButton.setFont(screen.findLabel("mediumFont"));
        shareButton.setText("Share");
        shareButton.setTextColor(Painter.colorFromHex(0));

        // Load dialog
        dialogRoot = host.layoutScale.addNode(89);
        // The overlay hangs off layoutScale rather than root, so its visibility is independent of
        // the list's. While it is visible, handleTap and handleTouchUp ignore input; setVisible
        // hides it on every change of visibility.
        dialogRoot.setVisible(false);

        dialogBg = dialogRoot.addRect(90);
        dialogBg.setAnchor(Alignment.BOTTOM_LEFT);
        // Anchored bottom-left at the list viewport's origin with the viewport's size, so the
        // half-transparent black covers the list area exactly.
        dialogBg.setPosition(projectList.viewport.origin);
        dialogBg.setSize(projectList.viewport.size);
        dialogBg.setTint(Painter.BLACK);
        dialogBg.setAlpha(0.5f);

        loadingText = dialogRoot.addLabel(390, host.layoutScale.findLabel("mediumFont"));
        loadingText.setAnchor(Alignment.CENTER);
        // 2.5 line heights leave room for the two-line message, centred within dialogBg's bounds.
        loadingText.setSize(new Size(dialogBg.size.width, loadingText.font.lineHeight * 2.5f));
        loadingText.setPosition(new Point(dialogBg.getBounds().origin.x + dialogBg.size.width * 0.5f,
                dialogBg.getBounds().origin.y + dialogBg.size.height * 0.5f));
        loadingText.textAlign = Paint.Align.CENTER;
        loadingText.multiline = true;
        loadingText.textScale = 1.0f;
        loadingText.setText("Loading directory\ncontents...");

        // Status labels
        statusText = root.addLabel(101, host.layoutScale.findLabel("mediumFont"));
        // Under the list's left edge, on the clock's line (STATUS_TEXT is the wave editor's)
        statusText.setAnchor(Alignment.CENTER_LEFT);
        statusText.setPosition(new Point(EnumUtils.getRect(DimenIds.LIST).origin.x, EnumUtils.getPosition(DimenIds.CLOCK_TEXT).y));
        statusText.textAlign = Paint.Align.LEFT;
        statusText.textScale = 1.0f;

        // Shows the time written by setStatus, or the selection summary written after a touch-up
        // on the list.
        clockText = root.addLabel(101, host.layoutScale.findLabel("mediumFont"));
        clockText.setAnchor(Alignment.CENTER);
        clockText.setPosition(EnumUtils.getPosition(DimenIds.CLOCK_TEXT));
        clockText.textAlign = Paint.Align.RIGHT;
        clockText.textScale = 1.0f;

        // Registered after every widget exists, so the listener only ever receives a fully built
        // browser.
        Events.textEvent23.addListener(
                new ProjectBrowserEventListener(this));
    }

    // ====================================================================
    //  Status Labels
    // ====================================================================

    // Message label
    public final void setStatus(String text)
    {
        // Text starting with "." is dropped, leaving both labels unchanged; text must not be null.
        // Otherwise the clock label shows the local time in 24-hour form without a leading zero on
        // the hour, for example 9:05 or 14:30.
        if (!text.startsWith("."))
        {
            statusText.setText(text);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            clockText.setText(String.format("%d:%02d", hour, minute));
        }
    }

    // ====================================================================
    //  View Control
    // ====================================================================

    public final void setVisible(boolean val)
    {
        // Setting the current value again does nothing, so a repeated call neither reopens a
        // directory nor stops a preview.
        if (visible != val)
        {
            visible = val;
            dimLayer.setVisible(visible);
            root.setVisible(visible);
            // Any change of visibility also hides the loading overlay.
            dialogRoot.setVisible(false);
            Track selectedTrack = host.song.getSelectedTrack();
            // The tabs are refreshed only when a track is selected; otherwise they keep their
            // earlier visibility.
            if (selectedTrack != null)
            {
                waveTab.setVisible(host.song.tracks.size() > 0 && selectedTrack.mode == TrackType.SAMPLE);
                instrTab.setVisible(host.song.tracks.size() > 0 && host.song.getSelectedTrack().mode != TrackType.SAMPLE);
                host.layoutScale.enabled = true;
            }

            if (visible)
            {
                // Only the first show opens the start directory; later shows keep the directory
                // and selection left from before.
                if (firstOpen)
                {
                    firstOpen = false;
                    host.fileBrowser.openDirectory(host.fileBrowser.startDir);
                }
                // The projects view is marked for redraw, and the list then jumps to the current
                // selection without animation.
                host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                scrollToSelection(true);
            } else
            {
                // Hiding the view releases any running preview.
                stopPlayback();
            }
            screen.enabled = true;
        }
    }

    // ====================================================================
    //  File List Control
    // ====================================================================

    final void updateScrollbar()
    {
        // Sizes and places the thumb from the list's scroll range. The thumb is shown only when
        // scrollMax.y is greater than the LIST origin's y, while the track is always shown.
        float scrollMax = 0;
        boolean showScrollbar = projectList.scrollMax.y > EnumUtils.getRect(DimenIds.LIST).origin.y;
        scrollTrack.setVisible(true);
        scrollThumb.setVisible(showScrollbar);

        if (showScrollbar)
        {
            float h = EnumUtils.getRect(DimenIds.LIST).size.height;
            float offset = projectList.position.y - projectList.scrollMin.y;
            scrollMax = projectList.scrollMax.y - projectList.scrollMin.y;
            // Worked example: with list height 500, scrollMin 700, scrollMax 2200 and position
            // 1450, the offset is 750 and offsetRatio is 750 / 1500 = 0.5.
            float offsetRatio = offset / scrollMax;
            float barHeight = projectList.rowHeight * projectList.rows.size();
            // The thumb length is the list height times the ratio of list height to content
            // height, with a floor of 60. Example: 50 rows of 40 give 2000, so 500 * 500 / 2000 =
            // 125.
            float barRatio = h * h / barHeight;
            if (barRatio < 60)
                barRatio = 60;

            float bx = EnumUtils.getRect(DimenIds.LIST).origin.x + EnumUtils.getRect(DimenIds.LIST).size.width;
            // The thumb's top slides from the LIST origin y at ratio 0 down by (h - thumb length)
            // at ratio 1. With the numbers above it sits at 700 - 375 * 0.5 = 512.5 before
            // rounding, and at ratio 1 its bottom lands on the list bottom, y 200.
            float by = MathUtils.round(EnumUtils.getRect(DimenIds.LIST).origin.y - (h - barRatio) * offsetRatio);
            scrollThumb.setPosition(new Point(bx, by));
            scrollThumb.setSize(new Size(EnumUtils.getDimension(DimenIds.SCROLL_THUMB_WIDTH), barRatio));
        }
        // The list's scrollChanged flag is cleared once the thumb matches the list, and a redraw
        // is requested.
        projectList.scrollChanged = false;
        host.layoutScale.enabled = true;
    }

    // ====================================================================
    //  File Selection
    // ====================================================================

    final void selectItem(int idx)
    {
        // && binds before ||, so a negative index, or an index past the end while a row is
        // selected, clears the selection in both the list and the file browser. Every path marks
        // the projects view for redraw.
        if (idx < 0 || idx >= host.fileBrowser.items.size() && host.fileBrowser.selectedIndex >= 0)
        {
            projectList.setSelection(-1);
            host.fileBrowser.select(-1);
            host.dirtyViews[ViewIds.PROJECTS - 1] = true;
        } else
        {
            projectList.setSelection(idx);
            host.fileBrowser.select(idx);
            host.dirtyViews[ViewIds.PROJECTS - 1] = true;
        }
    }

    /**
     * Does nothing without a selection. Row 0 goes straight to scrollMin. Any other row is placed
     * so it sits about mid-list, clamped to the scroll range. Example: list height 500, rowHeight
     * 40, row 20 and scrollMin 700 give 700 - 250 + 21 * 40 = 1290.
     */
    public final void scrollToSelection(boolean instant)
    {
        if (host.fileBrowser.selectedIndex >= 0)
        {
            // Velocity and drag distance are cleared before the list is repositioned.
            projectList.scrollVelocity = new Point();
            projectList.dragDistance = new Point();
            int si = Math.max(0, host.fileBrowser.selectedIndex);
            float sh = EnumUtils.getRect(DimenIds.LIST).size.height;
            float pos = si == 0
                    ? projectList.scrollMin.y
                    : MathUtils.clamp(
                        projectList.scrollMin.y,
                        projectList.scrollMin.y - sh * 0.5f + (si + 1.0f) * projectList.rowHeight,
                        projectList.scrollMax.y);
            // An instant jump sets the position and syncs the thumb at once; the animated path
            // hands the target to moveTo and does not update the thumb here.
            if (instant)
            {
                projectList.setPosition(new Point(projectList.position.x, pos));
                updateScrollbar();
            } else // scroll
            {
                projectList.moveTo(new Point(projectList.position.x, pos), 0.2f);
            }
        }
    }

    // ====================================================================
    //  File Playback
    // ====================================================================

    private void playFile(File file)
    {
        // A missing file returns at once and leaves any current preview playing.
        if (!file.exists())
            return;

        // Any earlier preview is released first, so at most one player exists at a time.
        stopPlayback();
        Uri url = Uri.fromFile(file);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // If setDataSource throws, the new player is released and the field set back to null, so
        // no half-built player stays behind.
        try
        {
            player.setDataSource(host.context, url);
        } catch (Exception e)
        {
            player.release();
            player = null;
            return;
        }
        // Both listeners receive this browser; preparation runs asynchronously, so this method
        // returns before playback can begin.
        player.setOnPreparedListener(new PreviewPreparedListener(this));
        player.setOnCompletionListener(new PreviewCompletionListener(this));
        player.prepareAsync();
    }

    /**
     * Releases the player and clears the field, so a second call finds null and does nothing.
     */
    private void stopPlayback()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void dragScroll()
    {
        // Maps the touch's current point on the track to a scroll position, so a tap jumps there. r0
        // is 0 at the list top and 1 at its bottom. The mapping starts half a list height before
        // scrollMin, so the upper part of the track pins to scrollMin. Example: list height 400
        // and range 1000 give scrollMin + 400 at r0 0.5, scrollMin for any r0 below 1/6, and
        // exactly scrollMax at r0 1.
        float lh = EnumUtils.getRect(DimenIds.LIST).size.height;
        float r0 = (EnumUtils.getRect(DimenIds.LIST).origin.y - host.appInfo.touch.position.y)
                / lh;
        float pos = MathUtils.clamp(
                projectList.scrollMin.y,
                projectList.scrollMin.y - 0.5f * lh
                        + (projectList.scrollMax.y - projectList.scrollMin.y + 0.5f * lh)
                        * r0,
                projectList.scrollMax.y);

        // updateScrollbar right after moveTo reads the list's current position, not the target
        // pos.
        projectList.moveTo(new Point(projectList.position.x, pos), 0.2f);
        updateScrollbar();
        host.layoutScale.enabled = true;
    }

    // ====================================================================
    //  Opening Files
    // ====================================================================

    private void openSelected()
    {
        // Every open starts by putting the load button in its pressed state and stopping the
        // preview, even for types that open nothing.
        loadButton.pressed = false;
        loadButton.setState(ButtonFrame.PRESSED - 1, 0.5f);
        stopPlayback();
        FileType itemType = host.fileBrowser.selectedType();

        // A beat loads straight away on a new thread only when the song has no beat events;
        // otherwise the LOAD_BEAT dialog asks whether to replace or append.
        if (itemType == FileType.Beat)
        {
            if (host.song.beatEventCount() == 0)
            {
                host.showProgress(ProgressMessage.LOADING_BEAT);
                BeatLoadTask r1 = new BeatLoadTask(this);
                (new Thread(r1)).start();
            } else // already contains data
            {
                host.dialogs.show(AlertType.LOAD_BEAT,
                        String.format("Load %s", host.fileBrowser.selectedName()),
                        "The current song already contains a beat. Replace it or append the selected beat?");
            }
        } else if (itemType == FileType.Wave) // Wave File
        {
            // Check audio file
            File file = host.fileBrowser.selectedFile();
            // A wave file that no longer exists is skipped without any message.
            if (!file.exists())
                return;

            boolean isValid;
            Sound sound = null;

            // A temporary native Sound is created only to test whether the file opens. The finally
            // block deletes it even if setAudioFile throws, in which case the exception
            // propagates.
            try
            {
                sound = Jni.createSound();
                isValid = sound.setAudioFile(file.getAbsolutePath());
            } finally
            {
                Jni.deleteSound(sound);
            }

            // An unreadable audio file shows an error dialog and nothing is copied or loaded.
            if (!isValid)
            {
                String msg = String.format("An error occured while opening\n%s", file.getName());
                host.dialogs.show(AlertType.ERROR, "Error loading audio file", msg);
                return;
            }

            // Copy to local dir
            File temp;
            // A wave file outside samplesDir is moved into it: copied, then the original removed.
            // On a name clash, numbered names are tried. Example: if drums.wav exists and baseName
            // gives "drums", the code tries "drums 1.wav", then "drums 2.wav", and so on. Numbered
            // names always end in .wav.
            if (!host.fileBrowser.currentDir.equals(host.fileBrowser.samplesDir))
            {
                int i = 1;
                String tempTag = host.fileBrowser.samplesDir + "/" + FileExtensions.baseName(file);
                String fullPath = host.fileBrowser.samplesDir + "/" + file.getName();
                temp = new File(fullPath);

                while (temp.exists())
                {
                    fullPath = String.format("%s %d.wav", tempTag, i);
                    temp = new File(fullPath);
                    i++;
                }
                FileBrowser.copyFile(file, temp);
                FileBrowser.removeFile(file);
            } else
                temp = file;

            AudioFileLoadTask r1 = new AudioFileLoadTask(this, temp);
            (new Thread(r1)).start();
        } else if (itemType == FileType.AAC || itemType == FileType.MP3) // AAC/MP3 Audio File
        {
            File file = host.fileBrowser.selectedFile();
            if (!file.exists())
                return;

            // AAC and MP3 sources reach the import task through host fields rather than through
            // its constructor.
            host.importSource = file;
            host.importType = ImportTarget.AUDIO_FILE;
            AudioImportTask r1 = new AudioImportTask(this);
            (new Thread(r1)).start();
        } else if (itemType == FileType.Zip) // ZIP Archive
        {
            // The zip and project tasks receive only this browser; Midi files go through the same
            // task as projects. Other types, such as Dir or Instr, open nothing here.
            ZipLoadTask r1 = new ZipLoadTask(this);
            (new Thread(r1)).start();
        } else if (itemType == FileType.Project || itemType == FileType.Midi) // Project
        {
            ProjectLoadTask r1 = new ProjectLoadTask(this);
            (new Thread(r1)).start();
        }
    }

    // ====================================================================
    //  Dialog Visibility
    // ====================================================================

    /**
     * The overlay shown while a large directory is being loaded.
     */
    Group dialogRoot;

    /**
     * The background of the load dialog.
     */
    private Sprite dialogBg;

    /**
     * The loading text of the load dialog.
     */
    private Label loadingText;

    // ====================================================================
    //  Events
    // ====================================================================

    public final void handleTap()
    {
        // The first matching branch wins, in order: buttons, then scroll strip, then list. All
        // matching uses the touch's start point, and the whole method is skipped while the loading
        // overlay is visible.
        TouchEvent t = host.appInfo.touch;
        scrolling = false;

        if (!dialogRoot.visible)
        {
            if (newButton.getBounds().contains(t.start)) // Create new project
            {
                // Creating a new song first pauses song playback.
                if (host.playing)
                    host.pausePlayback();
                // A modified, unsaved song asks for confirmation through the NEW_SONG dialog,
                // naming the song when it has a non-empty name; otherwise the new project is
                // created at once.
                if (host.modified && !host.song.isSaved())
                {
                    String message = "The current song was modified but not saved. \nYour changes will be lost if you create a new song.";
                    if (host.song.name != null
                            && host.song.name.length() > 0)
                        message = String.format(
                                "\"%s\" was modified but not saved. \nYour changes will be lost if you create a new song.",
                                host.song.name);

                    host.dialogs.show(AlertType.NEW_SONG, "Create a new song?", message);
                    host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                } else // proceed
                {
                    host.newProject();
                    newButton.setState(ButtonFrame.PRESSED - 1, 0.5f);
                }
            } else if (loadButton.getBounds().contains(t.start) // Load
                    && loadButton.state == ButtonFrame.NORMAL - 1)
            {
                openSelected();
            } else if (deleteButton.getBounds().contains(t.start) // Delete
                    && deleteButton.state == ButtonFrame.NORMAL - 1)
            {
                // Deleting needs a selection. A wave file the song still uses is refused with an
                // error; any other file only opens the DELETE_FILE confirmation dialog after its
                // preview is stopped.
                if (host.fileBrowser.selectedIndex >= 0)
                {
                    FileType itemType = host.fileBrowser.selectedType();
                    File file = host.fileBrowser.selectedFile();
                    if (itemType == FileType.Wave && host.song.usesAudioFile(host.fileBrowser.selectedFile()))
                    {
                        host.dialogs.show(AlertType.ERROR,
                                "Audio file in use",
                                String.format(Locale.US,
                                        "The file: \"%s\"\n\ncannot be deleted because it is currently in use.",
                                        host.fileBrowser.selectedName()));
                    } else // delete file
                    {
                        stopPlayback();
                        host.dialogs.show(AlertType.DELETE_FILE,
                                "Delete",
                                String.format(Locale.US, "%s\nis about to be deleted.",
                                        host.fileBrowser.selectedName()));
                        host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                    }
                }
            } else if ((exportButton.getBounds().contains(t.start)) // Export
                    && exportButton.state == ButtonFrame.NORMAL - 1)
            {
                if (host.fileBrowser.selectedIndex >= 0
                        && exportButton.state == ButtonFrame.NORMAL - 1)
                {
                    // Only one thing is stopped: song playback if it is running, otherwise the
                    // file preview.
                    if (host.playing)
                        host.pausePlayback();
                    else
                        stopPlayback();
                    File file = host.fileBrowser.selectedFile();
                    if (file.exists())
                    {
                        exportButton.setState(ButtonFrame.PRESSED - 1);
                        host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                        host.dialogs.show(AlertType.EXPORT,
                                "Export",
                                "");
                    }
                }
            } else if (shareButton.getBounds().contains(t.start) && shareButton.state == ButtonFrame.NORMAL - 1) // Share
            {
                if (host.fileBrowser.selectedIndex >= 0
                        && shareButton.state == ButtonFrame.NORMAL - 1)
                {
                    if (host.playing)
                        host.pausePlayback();
                    else
                        stopPlayback();
                    File file = host.fileBrowser.selectedFile();
                    if (file.exists())
                    {
                        shareButton.setState(ButtonFrame.PRESSED - 1);
                        host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                        // Files in the samples, beats or songs directories, and zip files, are
                        // shared at once; anything else first asks through the SHARE_ZIP dialog
                        // whether to zip it.
                        if (host.fileBrowser.currentDir.equals(host.fileBrowser.samplesDir)
                                || host.fileBrowser.currentDir.equals(host.fileBrowser.beatsDir)
                                || host.fileBrowser.currentDir.equals(host.fileBrowser.songsDir)
                                || host.fileBrowser.selectedType() == FileType.Zip)
                        {
                            host.shareFile(file);
                        } else
                            host.dialogs.show(AlertType.SHARE_ZIP,
                                    "Share",
                                    "Zip the file before sharing?");
                    }
                }
            } else if (saveButton.getBounds().contains(t.start) // Save song
                    && saveButton.state == ButtonFrame.NORMAL - 1)
            {
                saveButton.setState(ButtonFrame.PRESSED - 1, 0.5f);
                // The dialog title follows the current directory: "Save beat" in beatsDir, "Save
                // song" elsewhere.
                String title = host.fileBrowser.currentDir.equals(host.fileBrowser.beatsDir) // beats dir
                        ? "Save beat" : "Save song";
                host.dialogs.show(AlertType.SAVE_SONG,
                        title, "");
            } else if (scrollHitArea.contains(t.start)) // Scroll bar
            {
                // A tap on the scroll strip jumps the list to that point of the track.
                dragScroll();
            } else if (listBounds.contains(t.start)) // file list
            {
                // A leftover drag distance greater than a list height marks this touch as
                // scrolling, so its touch-up selects nothing.
                scrolling = Math.abs(projectList.dragDistance.y) > listBounds.size.height;
                projectList.touchDown(t.start);
            }
        }
    }

    public final void handleDrag()
    {
        if (!inputLocked)
        {
            TouchEvent t = host.appInfo.touch;
            // A moving touch inside the list drags it by the change since the previous touch
            // point. Otherwise the scrollbar follows only when both the start and the current
            // point lie in the scroll strip.
            if (t.moved && listBounds.contains(t.position))
            {
                projectList.drag(new Point(t.position.x - t.previous.x, t.position.y - t.previous.y), t.start);
            } else if (scrollHitArea.contains(t.start)
                    && scrollHitArea.contains(t.position))
            {
                dragScroll();
            }
        }
    }

    /*
    Touch up should handle 2 things
    1. View layer switching
    2. Selecting a file item
    */

    public final void handleTouchUp()
    {
        // Ignored while input is locked or the loading overlay is visible.
        if (inputLocked || dialogRoot.visible)
            return;

        TouchEvent t = host.appInfo.touch;
        float ty = EnumUtils.getRect(DimenIds.TOP_BAR).origin.y;

        // Handle showing / hiding project browser
        if (host.appInfo.events.size() == 0
                && t.start.y > ty
                && t.position.y > ty
                && t.position.y > EnumUtils.getRect(DimenIds.TOP_BAR).origin.y)
        {
            // Only a flag is set here; the view itself is left as it is.
            host.closeRequested = true;
        }
        // Handle loading projects
        else if (listBounds.contains(t.start))
        {
            // A touch that moved ends the list's drag and changes no selection.
            if (t.moved)
            {
                projectList.endDrag(t.start);
            } else
            {
                if (!scrolling)
                {
                    // A hit outside the list's rows falls to the branch that clears the selection.
                    int selectedIdx = projectList.indexAt(host.appInfo.touch.start);
                    if (selectedIdx >= 0
                            && selectedIdx < projectList.rows.size())
                    {
                        FileType itemType = host.fileBrowser.typeAt(selectedIdx);
                        // The first tap on a new row selects it and starts a preview. A beat
                        // previews the same-named .mp3 in previewDir, while wave, MP3 and AAC play
                        // themselves. Any other type stops the running preview.
                        if (selectedIdx != host.fileBrowser.selectedIndex) // select
                        {
                            lastTapTime = System.currentTimeMillis();
                            selectItem(selectedIdx);
                            if (itemType == FileType.Beat) // play associated mp3
                            {
                                String mp3File = String.format("%s.%s",
                                        FileExtensions.baseName(host.fileBrowser.selectedFile()), "mp3");
                                File file = new File(host.fileBrowser.previewDir, mp3File);
                                if (file.exists())
                                {
                                    playFile(file);
                                } else
                                    stopPlayback();
                            } else if (
                                    itemType == FileType.Wave
                                            || itemType == FileType.MP3
                                            || itemType == FileType.AAC)
                            {
                                playFile(host.fileBrowser.selectedFile());
                            } else if (player != null) // stop the previous preview
                            {
                                stopPlayback();
                            }
                        } else // open
                        {
                            // Example: a select tap at time 0 and another tap at 0.3 s opens the
                            // item, unless the load button is disabled. A tap at 0.8 s instead
                            // enters a directory or toggles the preview.
                            if (Clock.elapsedSeconds(lastTapTime) < 0.5f
                                    && loadButton.state != ButtonFrame.DISABLED - 1)
                            {
                                openSelected();
                            } else
                            {
                                if (itemType == FileType.Dir
                                        || itemType == FileType.ParentDir) // dir
                                {
                                    File dir = itemType == FileType.Dir
                                            ? host.fileBrowser.selectedFile() // Directory Path
                                            : host.fileBrowser.currentDir.getParentFile();

                                    // For directories with more than 100 files, the loading
                                    // overlay is shown before openDirectory runs.
                                    if (host.fileBrowser.countFiles(dir) > 100)
                                    {
                                        dialogRoot.setVisible(true);
                                        host.layoutScale.enabled = true;
                                    }

                                    host.fileBrowser.openDirectory(dir);
                                    // After any directory change, the list goes back to its top.
                                    projectList.setPosition(new Point(projectList.position.x, projectList.scrollMin.y));
                                    host.dirtyViews[ViewIds.PROJECTS - 1] = true;
                                } else
                                {
                                    // On a file row, a slow tap toggles the preview: it stops a
                                    // running preview, otherwise it starts one for wave, MP3, AAC
                                    // or beat. The tap time is refreshed, so a quick next tap
                                    // opens the file.
                                    lastTapTime = System.currentTimeMillis();
                                    if (player != null)
                                        stopPlayback();
                                    else if (itemType == FileType.Wave
                                            || itemType == FileType.MP3
                                            || itemType == FileType.AAC
                                            || itemType == FileType.Beat)
                                    {
                                        playFile(itemType != FileType.Beat ? host.fileBrowser.selectedFile() : new File(host.fileBrowser.previewDir,
                                                FileExtensions.baseName(host.fileBrowser.selectedFile()) + ".mp3"));
                                    }
                                }
                            }
                        }
                    } else
                    {
                        // A tap on empty space below the rows clears the selection and stops any
                        // preview.
                        selectItem(-1);
                        if (player != null)
                            stopPlayback();
                    }
                }
            }
            projectList.pressed = false;
            // Runs after every touch-up that starts in the list. Any selected type other than Dir
            // takes this first branch.
            if (!host.fileBrowser.selectedType().equals(FileType.Dir)
                    || host.fileBrowser.selectedType().equals(FileType.ParentDir))
            {
                // Index 0 and no selection both leave the two labels empty.
                if (host.fileBrowser.selectedIndex > 0)
                {
                    statusText.setText(host.fileBrowser.itemInfo(host.fileBrowser.selectedIndex));
                    clockText.setText(host.fileBrowser.selectionInfo());
                } else
                {
                    statusText.setText("");
                    clockText.setText("");
                }
            } else // enter dir
            {
                statusText.setText(host.fileBrowser.directoryInfo(host.fileBrowser.selectedIndex));
                clockText.setText(host.fileBrowser.selectionInfo());
            }
        }
    }

    /**
     * Returns the detail text shown for a list item of the given type.
     */
    static String itemDetails(ProjectBrowser browser, int index, FileType type)
    {
        String text;
        // Dir rows show directory info and ParentDir rows show nothing. Project and Beat rows use
        // project info, and every other type uses plain file info.
        switch (type)
        {
            case Dir:
                text = browser.host.fileBrowser.directoryInfo(index);
                break;
            case ParentDir:
                text = "";
                break;
            case Project:
            case Beat:
                text = browser.host.fileBrowser.projectInfo(index);
                break;
            default:
                text = browser.host.fileBrowser.fileInfo(index);
                break;
        }
        return text;
    }
}

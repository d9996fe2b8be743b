/*
 * Builds and runs the settings screen, a vertical list of five rows (play on touch, equalizer,
 * colour palette, game-service sign-in, ad removal) plus a row of footer links. The constructor
 * lays out every row from screen size and the parallel string and preference arrays, each indexed
 * by SettingItem ordinal, and wires click listeners that change itemStates and set needsRedraw.
 * update() feeds queued touch events to the buttons and links, and draw() repaints the whole
 * bitmap only when needsRedraw is set or a message animation is running. show() must run before
 * the screen is displayed, since it reloads the sign-in, ad and colour state that the constructor
 * does not read.
 */
package com.torderen.beatit.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.beatit.GActivity;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.R;
import com.torderen.beatit.ScreenFactory;
import com.torderen.beatit.state.AppState;
import com.torderen.beatit.state.GameMechanics;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AppTools;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Scheduler;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.TextSinkAnimation;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;

public class SettingsScreen extends AbGameScreen {

  private final GameContext activity;
  private final GameProgress gameData;
  private final GameResources resources;
  /**
   * Written by click handlers and by asynchronous sign-in and purchase callbacks, read and cleared
   * in draw(); volatile makes those writes visible across threads.
   */
  private volatile boolean needsRedraw;

  private final AnimationManager backgroundEffect;
  private final Scheduler clock;
  private final Paint linePaint;
  private final Paint dividerPaint;
  private final Paint titlePaint;
  private final float titleOffset;
  private final Paint itemTitlePaint;
  private final float itemTitleOffset;
  private final Paint itemDescPaint;
  private final float itemDescOffset;
  private final float scale;

  private final float iconSize;
  private final float buttonOffset;
  private final float rowHeight;
  private final float listTop;
  private final TextSinkAnimation messageBox;

  /**
   * The three link arrays are parallel: name, action, centre point and measured width share one
   * index.
   */
  private final String[] linkNames;
  private final GameContext.Action[] linkActions;
  private final Paint linkPaint;
  private final float linkTextHeight;
  private final Point[] linkPositions;
  private final float[] linkWidths;

  /**
   * Y of the bottom edge of each row, where a divider line is drawn; row i spans listTop + i *
   * rowHeight to rowY[i].
   */
  private final float[] rowY;
  private final BitmapButton[] buttons;
  private final Paint[] colorPaints;
  /**
   * One more slot than there are palettes: slot 0 is the default colour and slot k draws
   * colorPaints[k - 1].
   */
  private BitmapButton[] colorButtons;
  private Canvas canvas;

  /**
   * Rotates which palette appears in each swatch slot; storing a colour adds it and show()
   * subtracts it, so both sides must use the same value.
   */
  private final int paletteOffset = 3;
  private final String[] titles = new String[] {
      "Play on touch", "Equalizer", "Color", "Sign out of Google Games", "Ads Are Removed"
  };

  private final String[] signedOutTitles = new String[] {
      null, null, null, "Sign in Google Play Games", "Remove Ads"
  };
  private final String[] descriptions = new String[] {
      "Play selected beat right away.",
      "Show Equalizer.",
      null,
      "",
      ""
  };
  private final String[] alternateDescriptions = new String[] {
      null, null, null, "Save progress. Unlock achievements.",
      "Enjoy Ad-Free version of this game"
  };
  private final String[] offStatuses = new String[] {
      "Turned OFF", "Equalizer OFF", null, "Signed out.",
      null
  };
  private final String[] onStatuses = new String[] {
      "Turned ON", "Equalizer ON", null, "Signing in ...",
      null
  };
  /**
   * Only the first three rows persist through these keys; the toggles write a boolean, while the
   * colour row stores an int through AppState.
   */
  private final String[] prefKeys = new String[] {
      "prefStartBeatRightAway",
      "prefShowEqualizer",
      "prefPlayColor",
      null,
      null
  };
  private final Boolean[] defaultValues = new Boolean[] {
      false,
      true,
      null,
      null,
      null
  };
  /**
   * Current on/off value per row; for the sign-in row it means signed in and for the ads row it
   * means ads removed, and the colour row never sets it.
   */
  private final boolean[] itemStates;

  private enum SettingItem {
    START_BEAT, EQUALIZER, COLOR, GGAMES, REMOVE_ADS
  }

  private boolean signedIn;
  private final Point titlePosition;
  private int selectedColor;

  public SettingsScreen(GameContext activity) {
    this.activity = activity;
    this.gameData = activity.getGamePrefs();
    this.resources = GameResources.getInstance();

    needsRedraw = false;
    scale = resources.scale;

    // Animations that happen on a singe event (screen is drawn only on screen update or touch event).
    backgroundEffect = new AnimationManager();
    clock = new Scheduler();

    // Background items.
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setColor(0xb3ffffff);
    linePaint.setStrokeWidth(0.5f * scale);
    dividerPaint = new Paint(linePaint);
    dividerPaint.setColor(0x8affffff);

    titlePaint = BitmapTools.createPaintScaled(24, scale, Paint.Align.CENTER, 0xdeffffff, resources.fontDefault);
    titleOffset = BitmapTools.getBaselineOffset(titlePaint);

    itemTitlePaint = BitmapTools.createPaintScaled(16, scale, Paint.Align.LEFT, 0xdeffffff, resources.fontDefault);
    itemTitleOffset = BitmapTools.getBaselineOffset(itemTitlePaint);

    itemDescPaint = BitmapTools.createPaintScaled(12, scale, Paint.Align.LEFT, 0xb3ffffff, resources.fontDefault);
    itemDescOffset = BitmapTools.getBaselineOffset(itemDescPaint);

    // Elements that are drawn on top of the background.
    final int itemCount = SettingItem.values().length;
    // Every per-row array is indexed by SettingItem ordinal, so a length mismatch would misalign
    // rows; the constructor fails immediately instead.
    if (titles.length != itemCount ||
          signedOutTitles.length != itemCount ||
          descriptions.length != itemCount ||
          alternateDescriptions.length != itemCount ||
          prefKeys.length != itemCount ||
          defaultValues.length != itemCount ||
          onStatuses.length != itemCount ||
          offStatuses.length != itemCount) {
      throw new IllegalStateException("Array lengths are inconsistent.");
    }

    iconSize = resources.checkboxSize;
    // Each row is two and a half checkbox heights tall; button scales below are derived from this
    // so icons fill the row height.
    rowHeight = iconSize * 2.5f;
    // List top point is such that the list is centered around screen center.
    listTop = ScreenTools.screenHeight / 2 - (itemCount * 0.5f) * rowHeight;

    final Paint messagePaint = BitmapTools.createPaintScaled(14, scale, Paint.Align.CENTER, 0xdeffffff, resources.fontDefault);
    final Point messagePos = new Point(ScreenTools.screenWidth / 2, listTop - messagePaint.getTextSize());
    // The message sits one text height above the list and shows status strings such as "Equalizer
    // ON"; it runs through backgroundEffect, so while it animates draw() keeps repainting.
    messageBox = new TextSinkAnimation(backgroundEffect, messagePaint, messagePos, 20 * scale);

    itemStates = new boolean[itemCount];
    // Only the two toggle rows have both a key and a default, so only they are read from
    // preferences here; the sign-in and ads rows are filled later in show().
    for (int i = 0; i < itemStates.length; i++) {
      if (prefKeys[i] != null && defaultValues[i] != null) {
        itemStates[i] = gameData.getPrefs().getBoolean(prefKeys[i], defaultValues[i]);
      }
    }

    // The screen title sits one message height plus 1.2 title heights above the list, so title,
    // message line and list stack top to bottom.
    titlePosition = new Point(ScreenTools.screenWidth / 2, listTop - messagePaint.getTextSize() - titlePaint.getTextSize() * 1.2f);

    rowY = new float[itemCount];
    for (int i = 0; i < rowY.length; i++) {
      rowY[i] = listTop + rowHeight * (i + 1);
    }

    colorPaints = new Paint[GameMechanics.PALETTE_COUNT];
    for (int i = 0; i < colorPaints.length; i++) {
      colorPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Swatch i uses palette (paletteOffset + i) mod PALETTE_COUNT. The same offset is undone in
      // show() and reapplied in the colour click handler.
      final int mainColor = GameMechanics.PALETTES[(paletteOffset + i) % GameMechanics.PALETTE_COUNT][4];
      // Each swatch paint tints the holder bitmap to element 4 of its palette using SRC_IN, which
      // keeps the bitmap's shape and replaces its colour.
      colorPaints[i].setColorFilter(new PorterDuffColorFilter(mainColor - 0x1000000, PorterDuff.Mode.SRC_IN));
    }

    // Buttons are placed 33% of the half-width right of centre, and row titles start the same
    // distance left of centre, keeping both columns symmetric.
    buttonOffset = ScreenTools.screenWidth * 0.5f * 0.66f + iconSize / 2;
    buttons = new BitmapButton[itemCount];
    for (int i = 0; i < buttons.length; i++) {
      final int index = i;
      // Button centres sit at the middle of their row, half a row above the matching divider in
      // rowY.
      final Point buttonPos = new Point(
          ScreenTools.screenWidth / 2 + buttonOffset,
          listTop + (i * rowHeight) + rowHeight / 2);

      switch (SettingItem.values()[i]) {
        case START_BEAT:
        case EQUALIZER:
          buttons[i] = new BitmapButton(
              buttonPos,
              itemStates[i] ? resources.checkboxOn : resources.checkboxOff,
              resources.checkboxOff,
              true,
              null,
              500.0f,
              rowHeight / resources.checkboxOn.getHeight()
              );
          if (prefKeys[i] != null && defaultValues != null) {
            buttons[index].setClickListener(new GameContext.GameRunnable() {

              @Override
              public void run() {
          gameData.playClickSound();
          // Flips the stored value, writes it to preferences and shows the matching ON or OFF
          // text; the checkbox bitmap itself is swapped in the next draw().
          itemStates[index] = !itemStates[index];
          gameData.getPrefs().put(
              prefKeys[index],
              itemStates[index]);
                String newState;
                if (itemStates[index]) {
                  newState = onStatuses[index];
                } else {
                  newState = offStatuses[index];
                }
                if (newState != null) {
                  messageBox.show(newState);
                }
              }
            });
          }
          break;

        case GGAMES: {
          buttons[i] = new BitmapButton(
              buttonPos,
              resources.googleIconOut,
              null,
              true,
              null,
              500.0f,
              rowHeight / resources.googleIconOut.getHeight()
              );

          buttons[i].setClickListener(new GameContext.GameRunnable() {

            @Override
            public void run() {
              gameData.playClickSound();

              // Records the state before the toggle, then shows "Signed out." when leaving a
              // signed-in state or "Signing in ..." otherwise, and asks the context for the
              // opposite state.
              itemStates[index] = signedIn;
              final String newState = signedIn ? offStatuses[index] : onStatuses[index];
              if (newState != null) {
                messageBox.show(newState);
              }
              activity.setGoogleSignedIn(
                  !signedIn,
                  false,
                  new GameContext.GameRunnable() {
                    @Override
                    public void run() {
                      // The completion callback reads the real connection state rather than
                      // assuming the request succeeded, and forces a repaint so the icon matches
                      // it; the cast requires the context to be a GActivity.
                      itemStates[index] = signedIn = activity.isGoogleConnected();
                      needsRedraw = true;
                      ((GActivity)activity).trySilentSignIn();
                    }
                  });
            }
          });
        } break;

        case REMOVE_ADS: {
          buttons[i] = new BitmapButton(
              buttonPos,
              itemStates[i] ? resources.checkboxOn : resources.checkboxOff,
              resources.checkboxOff,
              true,
              null,
              500.0f,
              rowHeight / resources.checkboxOn.getHeight()
              );
          buttons[i].setClickListener(new GameContext.GameRunnable() {
            @Override
            public void run() {
              gameData.playClickSound();
              // When ads are already removed the click only shows "Done"; otherwise the purchase
              // flow runs and its callback refreshes the state from gameData.
              if (itemStates[index]) {
                messageBox.show("Done");
              } else {
                gameData.purchaseRemoveAds(new GameContext.GameRunnable() {
                  @Override
                  public void run() {
                    itemStates[index] = gameData.getAdsRemoved();
                    needsRedraw = true;
                  }
                });
              }
            }
          });
        } break;

        case COLOR: {
          // The colour row has no single button; its null slot is skipped in update() and draw(),
          // and its swatches live in colorButtons instead.
          buttons[i] = null;
          colorButtons = new BitmapButton[GameMechanics.PALETTE_COUNT + 1];
          // In bitmap coordinates.
          final int buttonsInRow = (colorButtons.length + 1) / 2;
          final int buttonWidth = resources.colorHolder.getWidth();
          final int gapBetweenButtons = (int)(buttonWidth * 0.33f);
          final int totalRowWidth = buttonWidth * buttonsInRow + gapBetweenButtons * (buttonsInRow - 1);

          final int rowSeparation = (int)(buttonWidth * 2 + gapBetweenButtons * 1.2f);

          for (int row = 0; row < 2; row++) {
            for (int col = 0; col < buttonsInRow; col++) {
              // Columns are laid out leftward so the last column is centred on the row's button
              // position; with width 40 and gap 13 (three per row, total 146) the columns land at
              // x - 106, x - 53 and x.
              final float x = buttonPos.x - totalRowWidth + (col + 1) * buttonWidth + col * gapBetweenButtons;
              // The two rows sit above and below the row centre, each pushed in by half a swatch
              // from half of rowSeparation.
              final float y = buttonPos.y + (row == 0 ?
                      - rowSeparation / 2 + buttonWidth / 2
                      : rowSeparation / 2 - buttonWidth / 2);
              final Point colorPos = new Point(x, y);
              // Slots fill column by column, 0 and 1 in the first column, 2 and 3 in the next, so
              // the index check drops the lower cell of the last column when the slot count is
              // odd.
              final int colorIndex = col * 2 + row;
              if (colorIndex < colorButtons.length) {
                colorButtons[colorIndex] = new BitmapButton(
                    colorPos,
                    resources.colorHolder,
                    resources.colorHolder,
                    true,
                    null,
                    1.4f,
                    1.3f
                    );

                colorButtons[colorIndex].setPreDrawer(new BitmapButton.Overlay() {
                  @Override
                  public void draw(Canvas canvas, float dstX, float dstY, boolean pressed, Paint pressedDrawerPaint) {
                    // Draws the selection ring first so the swatch renders on top of it; slot 0
                    // shows a dedicated default bitmap instead of a tinted area.
                    if (selectedColor == colorIndex) {
                      CanvasUtils.drawBitmapCentered(canvas, resources.colorSelected, colorPos.x + dstX, colorPos.y + dstY, null);
                    }
                    if (colorIndex == 0) {
                      CanvasUtils.drawBitmapCentered(canvas, resources.colorHolderRepeat, colorPos.x + dstX, colorPos.y + dstY, null);
                    } else {
                      CanvasUtils.drawBitmapCentered(canvas, resources.colorHolderArea, colorPos.x + dstX, colorPos.y + dstY, colorPaints[colorIndex - 1]);
                    }
                  }
                });

                colorButtons[colorIndex].setClickListener(new GameContext.GameRunnable() {
                  @Override
                  public void run() {
                    // Stores -1 for slot 0, otherwise the rotated palette index; with, say, 8
                    // palettes, slot 1 stores (0 + 3) % 8 = 3, which show() maps back to slot 1.
                    selectedColor = colorIndex;
                    // -1 is for default
                    final int newColor = selectedColor == 0 ? -1 :
                      ((selectedColor - 1 + paletteOffset) % GameMechanics.PALETTE_COUNT);
                    AppState.getInstance().put(prefKeys[SettingItem.COLOR.ordinal()], newColor);
                    needsRedraw = true;
                  }
                });
              }
            }
          }
        } break;
      }
    }

    linkNames = new String[] { "email", "website", "privacy" };
    linkActions = new GameContext.Action[] {
      new GameContext.GameRunnable() {
        @Override
        public void run() {
          gameData.playClickSound();
          AppTools.sendFeedbackEmail(GActivity.getInstance());
        }
      },
      new GameContext.GameRunnable() {
        @Override
        public void run() {
          gameData.playClickSound();
          AppTools.openUrl(
              GActivity.getInstance(),
              GActivity.getInstance().getActivity().getString(R.string.app_website));
        }
      },
      new GameContext.GameRunnable() {
        @Override
        public void run() {
          gameData.playClickSound();
          AppTools.openUrl(
              GActivity.getInstance(),
              GActivity.getInstance().getActivity().getString(R.string.app_privacy_policy));
        }
      },
    };

    linkPaint = BitmapTools.createPaintScaled(
        12, scale, Paint.Align.CENTER, 0x4dffffff, resources.fontDefault);
    linkPaint.setUnderlineText(true);
    linkTextHeight = BitmapTools.getBaselineOffset(linkPaint);
    // The width of a fixed three-letter sample is used as the spacing between links.
    final float gap = linkPaint.measureText("asd");

    linkWidths = new float[linkNames.length];
    float linkRowWidth = 0;
    // Row width is the sum of link widths plus one gap between each neighbour, with no trailing
    // gap.
    for (int i = 0; i < linkWidths.length; i++) {
      linkWidths[i] = linkPaint.measureText(linkNames[i]);
      linkRowWidth += linkWidths[i];
      if (i < linkWidths.length - 1) {
        linkRowWidth += gap;
      }
    }

    linkPositions = new Point[linkNames.length];
    // Each link is centred by starting at the left end of the centred row, adding the widths and
    // gaps of earlier links, then half its own width; for widths 30, 40, 35 and gap 20 the row is
    // 145 wide and the first centre is screen centre minus 57.5.
    for (int i = 0; i < linkPositions.length; i++) {
      float linkX = ScreenTools.screenWidth / 2 - linkRowWidth / 2;
      for (int k = 0; k < i; k++) {
        linkX += linkWidths[k] + gap;
      }
      linkX += linkWidths[i] / 2.0f;

      // All links share one baseline row just above the bottom edge, 1.2 text heights up.
      float linkY = ScreenTools.screenHeight - linkPaint.getTextSize() * 1.2f;
      linkPositions[i] = new Point(linkX, linkY);
    }
  }

  @Override
  public void update(double dt) {
    ArrayList<GRendererView.EventsHandler.TouchEvent> events = activity.getEventsHandler().getEvents();
    // Events are taken and cleared in one step so each touch is handled exactly once even when no
    // redraw follows.
    activity.getEventsHandler().clearEvents();
    if (events.size() > 0) {
      for (GRendererView.EventsHandler.TouchEvent event : events) {
        for (int i = 0; i < buttons.length; i++) {
          if (buttons[i] != null) {
            // Every button sees every event, so press and release tracking inside BitmapButton
            // stays consistent; any handled touch triggers a repaint.
            if (buttons[i].onTouch(event)) {
              needsRedraw = true;
            }
          }
        }
        for (int i = 0; i < colorButtons.length; i++) {
          if (colorButtons[i].onTouch(event)) {
            needsRedraw = true;
          }
        }

        // Links fire on touch down, not release, when the touch is below a line one text height
        // above the links and horizontally within half a link's width of its centre.
        if (event.type == GRendererView.EventsHandler.TouchType.DOWN) {
          if (event.y > linkPositions[0].y - linkPaint.getTextSize() * 1.0f) {
            for (int i = 0; i < linkPositions.length; i++) {
              if (Math.abs(event.x - linkPositions[i].x) < linkWidths[i] / 2) {
                linkActions[i].run();
              }
            }
          }
        }
      }
    }
  }

  @Override
  public boolean draw(double dt, Bitmap bitmap) {
    // The canvas is created from the first bitmap passed in and reused for all later frames.
    if (canvas == null) {
      canvas = new Canvas(bitmap);
    }

    // The clock is advanced every frame, even when nothing is repainted.
    clock.advance(dt);

    boolean needsDraw = false;
    // A running message animation keeps forcing full repaints until backgroundEffect empties.
    if (backgroundEffect.size() > 0) {
      needsRedraw = true;
    }

    // Repaints everything from a filled background; the return value tells the caller whether the
    // bitmap changed this frame.
    if (needsRedraw) {
      needsDraw = true;

      // Background.
      CanvasUtils.fillCanvas(canvas, resources.loadingPaint);
      backgroundEffect.update(dt, canvas);

      for (int i = 0; i < buttons.length; i++) {
        // Checkbox bitmaps are synced to itemStates just before drawing, which is why click
        // handlers only change itemStates and set needsRedraw.
        if (buttons[i] != null && prefKeys[i] != null && defaultValues[i] != null) {
          buttons[i].setNormalBitmap(itemStates[i] ? resources.checkboxOn : resources.checkboxOff);
        }
      }
      // The sign-in and ads rows have no preference key, so the loop above skips them and their
      // icons are set here.
      buttons[SettingItem.GGAMES.ordinal()].setNormalBitmap(
          itemStates[SettingItem.GGAMES.ordinal()] ? resources.googleIconIn : resources.googleIconOut);
      buttons[SettingItem.REMOVE_ADS.ordinal()].setNormalBitmap(
          itemStates[SettingItem.REMOVE_ADS.ordinal()] ? resources.checkboxOn : resources.checkboxOff);

      for (int i = 0; i < colorButtons.length; i++) {
        colorButtons[i].draw(canvas);
      }

      final float lineLeft = ScreenTools.screenWidth * 0.08f;
      final float lineRight = ScreenTools.screenWidth * 0.92f;

      // The separator bitmap marks the top edge of the list, matching the first row's top.
      CanvasUtils.drawBitmapCentered(canvas, resources.separatorLine, ScreenTools.screenWidth / 2, listTop, null);

      for (int i = 0; i < rowY.length; i++) {
        canvas.drawLine(lineLeft, rowY[i], lineRight, rowY[i], dividerPaint);
      }

      for (int i = 0; i < buttons.length; i++) {
        if (buttons[i] != null) {
          buttons[i].draw(canvas);
        }
      }
      canvas.drawText("- SETTINGS -",
          titlePosition.x,
          titlePosition.y + titleOffset,
          titlePaint);

      final float sidePadding = itemTitlePaint.getTextSize() * 0.6f;
      for (int i = 0; i < titles.length; i++) {
        final float textX = ScreenTools.screenWidth / 2 - buttonOffset;
        final float rowCenter = listTop + i * rowHeight + rowHeight / 2;
        // A row shows its signed-out title and alternate description only when its state is off
        // and an alternative exists; with the sign-in row off this gives "Sign in Google Play
        // Games" with "Save progress. Unlock achievements."
        final String titleText = itemStates[i] || signedOutTitles[i] == null ? titles[i] : signedOutTitles[i];
        final String descText = itemStates[i] || alternateDescriptions[i] == null ? descriptions[i] : alternateDescriptions[i];
        // With no description the title is centred vertically in the row; otherwise title and
        // description are split above and below the centre by 0.6 title heights.
        if (descText == null || descText.length() == 0) {
          canvas.drawText(titleText, textX, rowCenter + itemTitleOffset, itemTitlePaint);
        } else {
          canvas.drawText(titleText, textX, rowCenter - sidePadding + itemTitleOffset, itemTitlePaint);
          canvas.drawText(descText, textX, rowCenter + sidePadding + itemDescOffset, itemDescPaint);
        }
      }

      for (int i = 0; i < linkNames.length; i++) {
        canvas.drawText(linkNames[i], linkPositions[i].x, linkPositions[i].y + linkTextHeight, linkPaint);
      }
      // Cleared only after a full repaint, so a flag set by a callback during drawing is lost only
      // if it arrives before this line.
      needsRedraw = false;
    }
    return needsDraw;
  }

  @Override
  public void show() {
    // Forces a full repaint on entry and drops any leftover message animation and scheduled tasks.
    needsRedraw = true;
    backgroundEffect.clear();
    clock.clear();
    for (int i = 0; i < buttons.length; i++) {
      if (buttons[i] != null) {
        buttons[i].setPressed(false);
      }
    }
    // Sign-in and ad states are refreshed on every show because they can change while the screen
    // is hidden.
    signedIn = activity.isGoogleConnected();
    itemStates[SettingItem.GGAMES.ordinal()] = signedIn;
    itemStates[SettingItem.REMOVE_ADS.ordinal()] = gameData.getAdsRemoved();
    // A stored -1 means the default colour and selects slot 0. Other values undo the offset used
    // when storing.
    selectedColor = AppState.getInstance().getInt(prefKeys[SettingItem.COLOR.ordinal()], -1);
    if (selectedColor == -1) {
      selectedColor = 0;
    } else {
      // Undoes the rotation applied when storing and adds one for the default slot; with 8
      // palettes, a stored 3 gives (3 - 3 + 8) % 8 + 1 = 1, and adding PALETTE_COUNT first keeps
      // the modulus non-negative.
      selectedColor = ((selectedColor - paletteOffset + GameMechanics.PALETTE_COUNT) % GameMechanics.PALETTE_COUNT) + 1;
    }
  }

  @Override
  public void hide(boolean forceHide) {
    // No-op.
  }

  @Override
  public ScreenFactory.ScreenName getScreenName() {
    return ScreenFactory.ScreenName.SETTINGS;
  }
}

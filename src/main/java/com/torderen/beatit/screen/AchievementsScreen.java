/*
 * Draws the achievements screen: a canvas-painted header with a trophy icon and an "unlocked /
 * total" counter, with an Android ListView of achievement rows laid over it. show reloads the
 * achievements, counts the unlocked ones, builds the list with octagon icon backgrounds, restores
 * the saved scroll position and starts an animation that counts the number up from zero. draw
 * repaints only when needsRedraw is set or an animation is queued. While the count animation runs,
 * draw skips the static number and the animation draws it instead. hide records the scroll
 * position before removing the layout, so the next show can restore it.
 */
package com.torderen.beatit.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderen.beatit.R;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.ScreenFactory;
import com.torderen.beatit.screen.achievement.AchievementFragment;
import com.torderen.beatit.state.Achievement2;
import com.torderen.GameContext;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.FragmentHolderScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Scheduler;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.geometry.Point;

/**
 * Achievements screen.
 */
public class AchievementsScreen extends AbGameScreen
{
    private final GameContext game;
    private final GameProgress achievementManager;

    private final GameResources theme;

    /** Set when the screen needs to be redrawn. */
    private volatile boolean needsRedraw;

    private final float scale;
    private final AnimationManager effect;
    private final Scheduler clock;
    /**
     * Created on the first draw call around that call's bitmap and reused afterwards, so later
     * frames always paint into that first bitmap.
     */
    private Canvas canvas;


    private final Paint centerPaint;
    private final Paint leftPaint;
    private final Paint rightPaint;

    /**
     * Added to a text's intended vertical centre to get the baseline y that drawText needs.
     */
    private float textBaseline;
    private final float rowHeight;

    private final Point titlePoint;  // Point where title is centered
    private final Point countPoint; // Point where the counter slash is centered
    /**
     * Half the text size: the unlocked count is right-aligned at slash x minus this and the total
     * is left-aligned at slash x plus this, so with a 44px text size each number sits 22px from
     * the slash centre.
     */
    private float countHalfWidth; // horizontal offset of the counter numbers from the slash
    private final float listTop; // where the list starts
    private final float listLeft;
    private final float listRight;
    private int savedFirstPosition, savedTopOffset; // scroll position restored when the list is rebuilt
    private Paint fillPaint;
    private Paint borderPaint;
    private int unlockedCount; // count unlocked achievements to show animation
    private Achievement2[] achievements; // achievements for list view


    public AchievementsScreen(GameContext game) {
        this.game = game;
        achievementManager = game.getGamePrefs();
        theme = GameResources.getInstance();
        needsRedraw = false;
        scale = theme.scale;
        effect = new AnimationManager();
        clock = new Scheduler();

        centerPaint = BitmapTools.createPaintScaled(22f, scale, Paint.Align.CENTER, 0xb3FFFFFF, theme.fontDefault);
        leftPaint = BitmapTools.createPaintScaled(22f, scale, Paint.Align.LEFT, 0xb3FFFFFF, theme.fontDefault);
        rightPaint = BitmapTools.createPaintScaled(22f, scale, Paint.Align.RIGHT, 0xb3FFFFFF, theme.fontDefault);
        textBaseline = BitmapTools.getBaselineOffset(centerPaint);

        // All header positions derive from this, e.g. with scale 2 a row is 128px, the title
        // centre is 1.5 rows down at 192px, and the counter centre is 192 + 1.13*128 ≈ 336.6px.
        rowHeight = 64f * scale;

        titlePoint = new Point(ScreenTools.screenWidth/2, 0.5f*rowHeight + rowHeight);
        countPoint = new Point(ScreenTools.screenWidth/2, titlePoint.y + 1.13f*rowHeight);
        countHalfWidth = 0.5f * centerPaint.getTextSize();
        listTop = countPoint.y + 1.4f * centerPaint.getTextSize();
        // Left and right list bounds at 7% and 93% of the screen width; on a 1080px screen
        // listLeft is about 75.6px.
        listLeft = ScreenTools.screenWidth*0.07f;
        listRight = ScreenTools.screenWidth*0.93f;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shares the theme's gold shader, so unlocked icon backgrounds use the same gradient as
        // other gold elements.
        fillPaint.setShader(theme.goldPaint.getShader());
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0x4DFFFFFF);

        achievements = achievementManager.getAchievements();
    }


    @Override
    public void update(double delta)
    {
        // Only advances the game-wide updater; this screen's own state changes in show and draw.
        game.getUpdater().prepare();
        game.getUpdater().process();

    }

    @Override
    public boolean draw(double delta, Bitmap screenBitmap) {
        boolean renderPerformed = true;
        if (canvas == null) {
            canvas = new Canvas(screenBitmap);
        }


        // The scheduler advances on every frame, even when nothing is repainted.
        clock.advance(delta);

        // Request redraw with each frame when there are some animation tasks
        if(effect.size() > 0) {
            needsRedraw = true;
        }


        if (needsRedraw) {
            // The whole canvas is cleared with the loading paint first, so nothing from the
            // previous frame survives the repaint.
            CanvasUtils.fillCanvas(canvas, theme.loadingPaint);

            // Draw trophy icon
            CanvasUtils.drawBitmapCentered(canvas, theme.trophyIcon, titlePoint.x, titlePoint.y, null);

            // Draw number of unlocked achievements
            if (!animating) {
                // While the count animation runs, it draws this number itself, so drawing it here
                // as well would overlay two values.
                canvas.drawText(unlockedCount + "", countPoint.x - countHalfWidth, countPoint.y + textBaseline, rightPaint);
            }
            canvas.drawText("/", countPoint.x, countPoint.y + textBaseline, centerPaint);
            canvas.drawText(achievements.length + "", countPoint.x + countHalfWidth, countPoint.y + textBaseline, leftPaint);

            // Animations are drawn after the static counter parts and advanced by the same delta;
            // because size() was checked above, a queued animation keeps needsRedraw true every
            // frame.
            effect.update(delta, canvas);

            CanvasUtils.drawBitmapCentered(canvas, theme.separatorLine, ScreenTools.screenWidth / 2, listTop + theme.separatorLine.getHeight() * 0.3f, null);

            // Cleared so the next frames are skipped and draw returns false, until an animation,
            // show or a completion action sets the flag again.
            needsRedraw = false;
        } else {
            renderPerformed = false;
        }

        return renderPerformed;
    }

    @Override
    public void show() {
        needsRedraw = true;
        // Discards animations and scheduled tasks left from an earlier visit so the count
        // animation starts fresh.
        effect.clear();
        clock.clear();
        // Reloaded on every show so achievements unlocked since the last visit are counted; an
        // empty array gives a count of zero.
        achievements = achievementManager.getAchievements();
        unlockedCount = 0;
        int i = 0;
        while (i < achievements.length) {
            if (achievements[i].isUnlocked()) {
                unlockedCount++;
            }
            i++;
        }
        setUpList();
        needsRedraw = true;
        // Started last, after unlockedCount is final, because the animation captures it as its
        // target.
        startCountAnimation();
    }

    private void setUpList() {
        ScreenTools.fadeInLayout(game.getActivity(), R.layout.achievements);
        // create bitmaps for achievement icon background
        float rad = theme.achievementIconSize * theme.scale;
        // Background bitmaps are wider than the icon by 2 scaled units and taller by 12; with rad
        // 100 and scale 2 that is 104 by 124 pixels.
        Bitmap unlockedBmp = Bitmap.createBitmap((int) (2f * scale + rad), (int) (12f * scale + rad), Bitmap.Config.ARGB_8888);
        Bitmap lockedBmp = Bitmap.createBitmap((int) (2f * scale + rad), (int) (12f * scale + rad), Bitmap.Config.ARGB_8888);
        Canvas unlockedCanvas = new Canvas(unlockedBmp);
        Canvas lockedCanvas = new Canvas(lockedBmp);
        // Octagon centred horizontally at rad/2 and shifted down by half the extra height, with
        // corners cut by 12% of rad; with rad 100 and scale 2 the centre is (50, 62), half-size 49
        // and cut 12. The same path is filled gold for unlocked and translucent white for locked.
        Path path = octagonPath(rad/2f, rad/2f + 12f * scale / 2f, rad/2f - 1f, 0.12f*rad);
        unlockedCanvas.drawPath(path, fillPaint);
        lockedCanvas.drawPath(path, borderPaint);

        ListView list = game.getActivity().findViewById(R.id.list_of_achievements);
        // create adapter
        final AchievementAdapter adapter = new AchievementAdapter(game.getActivity(), achievements, unlockedBmp, lockedBmp);
        // setup list layout
        final int listLeftPadding = (int) listLeft;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // Both side margins use listLeft, and the top margin places the list one scaled unit below
        // listTop.
        layoutParams.setMargins(listLeftPadding, (int) (listTop + 1f*scale), listLeftPadding, 0);
        list.setLayoutParams(layoutParams);

        list.setAdapter(adapter);
        // Restores the position recorded by hide; before any hide both values are zero, so the
        // list starts at the top.
        list.setSelectionFromTop(savedFirstPosition, savedTopOffset);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Open Achievement fragment
                achievementManager.playClickSound();
                Achievement2 achievement = adapter.getItem(position);
                AchievementFragment fragment = new AchievementFragment(game, achievement);
                // Apply fragment to screen with fragments
                FragmentHolderScreen fragmentHolderScreen = (FragmentHolderScreen) game.getScreenFactory().getScreen(ScreenFactory.ScreenName.FRAGMENT_HOLDER);
                fragmentHolderScreen.setFragment(fragment);
                // Open screen with fragments
                game.setScreen(ScreenFactory.ScreenName.FRAGMENT_HOLDER);
            }
        });
    }

    /**
     * Animates number that represents number of unlocked achievements at this set
     */
    private volatile boolean animating;
    private void startCountAnimation() {
        animating = true;
        final int target = unlockedCount;
        // Count the number up from zero to the unlocked count
        AnimationManager.Animation animation = new AnimationManager.Animation() {
            Interpolator interpolator = new DecelerateInterpolator(1f);
            final float duration = 1.5f;
            private float remains = duration;
            private float percent;

            @Override
            public void update(double delta, Canvas canvas)
            {
                // Example: halfway through the 1.5 duration percent is 0.5, and
                // DecelerateInterpolator with factor 1 gives 1 - (1 - 0.5)^2 = 0.75, so a target
                // of 8 shows 6.
                remains -= delta;
                percent = 1f - remains / duration;
                // Once remains drops below zero percent would exceed 1, so it is clamped and the
                // final frame shows exactly the target.
                if (isFinished()) percent = 1f;
                canvas.drawText(Math.round(target*interpolator.getInterpolation(percent)) + "", countPoint.x - countHalfWidth, countPoint.y + textBaseline, rightPaint);
            }

            // percent starts at 0, so the animation is never finished before its first update.
            @Override public boolean isFinished() { return (percent >= 1.0f); }

            @Override
            public GameContext.GameRunnable getCompletionAction() {
                return new GameContext.GameRunnable() {
                    @Override
                    public void run() {
                        // Clearing animating lets draw show the static count again, and
                        // needsRedraw makes sure that frame is actually painted.
                        animating = false;
                        needsRedraw = true;
                    }
                };
            }
        };

        effect.add(animation);
    }

    /**
     * Builds a square of half-size rad centred at (cx, cy) with each corner cut diagonally by
     * delta along both edges, starting on the left edge and going clockwise on screen.
     */
    public static Path octagonPath(float cx, float cy, float rad, float delta)
    {
        Path octagonPath = new Path();
        octagonPath.moveTo(cx-rad, cy-rad+delta);
        octagonPath.lineTo(cx-rad+delta, cy-rad);
        octagonPath.lineTo(cx+rad-delta, cy-rad);
        octagonPath.lineTo(cx+rad, cy-rad+delta);
        octagonPath.lineTo(cx+rad, cy+rad-delta);
        octagonPath.lineTo(cx+rad-delta, cy+rad);
        octagonPath.lineTo(cx-rad+delta, cy+rad);
        octagonPath.lineTo(cx-rad, cy+rad-delta);
        octagonPath.close();


        return octagonPath;
    }

    @Override
    public void hide(boolean animated) {
        // Any exception while reading the list leaves the previously saved position unchanged, and
        // the layout is still removed below.
        try {
            // remember current scroll position before remove ListView
            ListView list = game.getActivity().findViewById(R.id.list_of_achievements);
            savedFirstPosition = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            // The first visible row's offset from the list's top padding, which
            // setSelectionFromTop accepts in show; an empty list gives 0.
            savedTopOffset = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());
        } catch (Exception e){}

        ScreenTools.removeViewById(game.getActivity(), R.id.achievements_root);
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.ACHIEVEMENTS;
    }


    public static class AchievementAdapter extends ArrayAdapter<Achievement2> {
        private final float scale = GameResources.getInstance().scale;
        private Bitmap unlockedBitmap;
        private Bitmap lockedBitmap;
        /**
         * DST_OUT clears the destination wherever the drawn source is opaque, so drawing the icon
         * with it cuts the icon's shape out of the background as transparent pixels.
         */
        private final Paint maskPaint;

        public AchievementAdapter(Context context, Achievement2[] values, Bitmap unlockedBitmap, Bitmap lockedBitmap) {
            super(context, R.layout.achievements_list_item, values);
            this.unlockedBitmap = unlockedBitmap;
            this.lockedBitmap = lockedBitmap;
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowView;
            boolean inflated = false;
            // Recycled rows are reused as they are; only a new row is inflated and marked for text
            // scaling.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = (LinearLayout) inflater.inflate(R.layout.achievements_list_item, null);
                inflated = true;
            } else {
                rowView = (LinearLayout) convertView;
            }

            Achievement2 achievement = getItem(position);
            GameResources theme = GameResources.getInstance();

            TextView title = rowView.findViewById(R.id.textViewTitle);
            TextView desc = rowView.findViewById(R.id.textViewDesc);
            TextView additionalDesc = rowView.findViewById(R.id.textViewAdditionlDesc);
            // Text sizes are scaled only on inflation, because a recycled row already holds scaled
            // sizes and scaling again would compound; e.g. layoutScale 1.5 and density 2.5 give a
            // factor of 2.
            if (inflated) {
                // Scale text sizes to the layout
                float scale = (theme.layoutScale + theme.density) / 2f;
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * scale);
                desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc.getTextSize() * scale);
                additionalDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, additionalDesc.getTextSize() * scale);
            }
            // Set custom font
            title.setTypeface(GameResources.getInstance().fontDefault);
            desc.setTypeface(GameResources.getInstance().fontDefault);
            additionalDesc.setTypeface(GameResources.getInstance().fontDefault);

            // Fill textviews
            title.setText(achievement.getTitle());
            desc.setText(achievement.getDescription());
            // Without progress text the line is set to GONE so it takes no space; recycled rows
            // need both branches to reset text and visibility.
            if (achievement.getProgressText() != null) {
                additionalDesc.setText(achievement.getProgressText());
                additionalDesc.setVisibility(View.VISIBLE);
            } else {
                additionalDesc.setText("");
                additionalDesc.setVisibility(View.GONE);
            }

            // Compose the achievement icon over its background
            ImageView imageView = rowView.findViewById(R.id.achievement_icon);
            // Padding mirrors the background bitmaps' extra 12 scaled units of height, split
            // between top and bottom, and 2 units of width.
            imageView.setPadding(0, (int) (12f * scale / 2f), (int) (2f * scale), (int) (12f * scale / 2f));
            imageView.setMaxHeight(unlockedBitmap.getHeight());
            imageView.setMinimumHeight(unlockedBitmap.getHeight());
            imageView.setMaxWidth(unlockedBitmap.getWidth());
            imageView.setMinimumWidth(unlockedBitmap.getWidth());

            Bitmap icon = achievement.getIcon();
            // A new bitmap the icon's size is created for each call: the matching background is
            // centred on it and then the icon is punched out with maskPaint.
            Bitmap resultBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(resultBitmap);
            CanvasUtils.drawBitmapCentered(cnv, achievement.isUnlocked() ? unlockedBitmap : lockedBitmap, cnv.getWidth()/2, cnv.getHeight()/2, null);
            CanvasUtils.drawBitmapCentered(cnv, icon, cnv.getWidth()/2, cnv.getHeight()/2, maskPaint);

            imageView.setImageBitmap(resultBitmap);

            return rowView;
        }
    }
}

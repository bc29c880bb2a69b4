/*
 * Draws one of a fixed set of outline icons as stroked paths in a 24x24 unit grid scaled to the
 * drawable's bounds. The colour comes from the constructor and is replaced from a tint list
 * whenever the state changes; the alpha set by the host is stored and folded into each tinted
 * colour. The intrinsic size is 24x24.
 */
package it.galtevel.pdfreader;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Icone vettoriali essenziali, tracciate con Canvas su una griglia 24x24. */
final class ToolIcon extends Drawable {
    enum Kind {
        OPEN, SAVE, PRINT, SHARE, COMPRESS, INFO, FILE, PREVIOUS, NEXT, MAGIC, MORE
    }

    private final Kind kind;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until setTintList, so a tint-free icon keeps its constructor colour and is not
     * stateful.
     */
    private ColorStateList tint;
    /** The alpha the host set. Colours applied later keep it. */
    private int alpha = 255;

    ToolIcon(Kind kind, int color) {
        this.kind = kind;
        pen.setStyle(Paint.Style.STROKE);
        // Width in grid units, so it scales with the bounds; round caps make line ends and the
        // INFO dot round.
        pen.setStrokeWidth(1.7f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Saved and restored so the translate and scale do not leak into the caller's canvas.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps grid 0..24 onto the bounds: 48x48 bounds give scale 2 and a 3.4 px stroke, and
        // non-square bounds stretch the icon.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        switch (kind) {
            case OPEN:
                line(canvas, 3, 19, 3, 5, 9, 5, 11, 8, 21, 8);
                line(canvas, 3, 19, 7, 11, 23, 11, 19, 19, 3, 19);
                break;
            case SAVE:
                line(canvas, 3, 3, 17, 3, 21, 7, 21, 21, 3, 21, 3, 3);
                line(canvas, 7, 3, 7, 10, 17, 10, 17, 3);
                line(canvas, 8, 21, 8, 14, 16, 14, 16, 21);
                break;
            case PRINT:
                line(canvas, 6, 8, 6, 3, 18, 3, 18, 8);
                line(canvas, 6, 17, 3, 17, 3, 9, 21, 9, 21, 17, 18, 17);
                line(canvas, 6, 14, 18, 14, 18, 21, 6, 21, 6, 14);
                line(canvas, 17, 12, 18, 12);
                break;
            case SHARE:
                canvas.drawCircle(18, 5, 2.5f, pen);
                canvas.drawCircle(6, 12, 2.5f, pen);
                canvas.drawCircle(18, 19, 2.5f, pen);
                line(canvas, 8.3f, 10.7f, 15.7f, 6.3f);
                line(canvas, 8.3f, 13.3f, 15.7f, 17.7f);
                break;
            case COMPRESS:
                line(canvas, 3, 3, 9, 9, 9, 4);
                line(canvas, 4, 9, 9, 9);
                line(canvas, 21, 3, 15, 9, 15, 4);
                line(canvas, 15, 9, 20, 9);
                line(canvas, 3, 21, 9, 15, 9, 20);
                line(canvas, 4, 15, 9, 15);
                line(canvas, 21, 21, 15, 15, 15, 20);
                line(canvas, 15, 15, 20, 15);
                break;
            case INFO:
                canvas.drawCircle(12, 12, 9, pen);
                line(canvas, 12, 11, 12, 16);
                // A point with a round cap draws a round dot one stroke wide.
                canvas.drawPoint(12, 8, pen);
                break;
            case FILE:
                line(canvas, 6, 2, 14, 2, 19, 7, 19, 22, 6, 22, 6, 2);
                line(canvas, 14, 2, 14, 7, 19, 7);
                line(canvas, 9, 12, 16, 12);
                line(canvas, 9, 16, 16, 16);
                break;
            case PREVIOUS:
                line(canvas, 15, 6, 9, 12, 15, 18);
                break;
            case NEXT:
                line(canvas, 9, 6, 15, 12, 9, 18);
                break;
            case MAGIC:
                line(canvas, 3.3f, 18.2f, 14.3f, 7.2f, 17.8f, 10.7f, 6.8f, 21.7f, 3.3f, 18.2f);
                line(canvas, 12, 9.5f, 15.5f, 13);
                line(canvas, 18.5f, 2, 18.5f, 6);
                line(canvas, 16.5f, 4, 20.5f, 4);
                line(canvas, 6, 3, 6, 8);
                line(canvas, 3.5f, 5.5f, 8.5f, 5.5f);
                line(canvas, 20, 15, 20, 20);
                line(canvas, 17.5f, 17.5f, 22.5f, 17.5f);
                break;
            case MORE:
                canvas.drawCircle(5, 12, 1, pen);
                canvas.drawCircle(12, 12, 1, pen);
                canvas.drawCircle(19, 12, 1, pen);
                break;
        }
        canvas.restoreToCount(save);
    }

    /**
     * Coordinates come in x,y pairs, so the count must be even; the first pair starts the path and
     * the rest extend it. The path stays open, and closed outlines repeat their first point.
     */
    private void line(Canvas canvas, float... coordinates) {
        Path path = new Path();
        path.moveTo(coordinates[0], coordinates[1]);
        for (int index = 2; index < coordinates.length; index += 2) {
            path.lineTo(coordinates[index], coordinates[index + 1]);
        }
        canvas.drawPath(path, pen);
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored so that onStateChange can apply it to later tinted colours.
        this.alpha = alpha;
        pen.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        pen.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes on a transparent background always need blending.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 24;
    }

    @Override
    public int getIntrinsicHeight() {
        return 24;
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        // The current state is applied right away so the new tint shows without waiting for a
        // state change.
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        // True only when the tint varies by state, so views deliver state changes only when they
        // can alter the colour.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tint == null) return false;
        int next = tint.getColorForState(state, tint.getDefaultColor());
        // The host's alpha scales the colour's own alpha.
        next = (next & 0xffffff) | (Color.alpha(next) * alpha / 255) << 24;
        // Returning false when the colour is unchanged avoids a needless redraw.
        if (pen.getColor() == next) return false;
        pen.setColor(next);
        invalidateSelf();
        return true;
    }
}

/*
 * A custom View that draws a page bitmap fitted inside a 12dp margin. It supports pinch and
 * double-tap zoom between 1 and 5, panning while zoomed, and flings that turn pages through
 * Navigation. Switching pages plays a short slide-and-fade transition. A long press selects text;
 * the selection has draggable handles and a floating Copy / Select all menu. Page text is
 * requested lazily through loadText on the first long press for each page. The bounds field,
 * rewritten on every draw, maps the normalized glyph boxes to screen pixels for highlighting,
 * hit-testing and anchoring the menu.
 */
package it.galtevel.pdfreader;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import java.util.function.Consumer;

/** Draws one already-rendered PDF page and supports pinch zoom/panning. */
final class PageView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Screen rectangle of the page drawn last in onDraw; all selection geometry is converted
     * through it.
     */
    private final RectF bounds = new RectF();
    private final Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    /**
     * Called with a callback that later receives the page's PageText, or null when the text could
     * not be read.
     */
    private final Consumer<Consumer<PageText>> loadText;
    private Bitmap page;
    private ActionMode selectionMode;
    private PageText text;
    /**
     * True while a text load is pending, so repeated long presses do not start a second request.
     */
    private boolean selecting;
    /**
     * first and last are inclusive glyph indices of the selection; -1 means no selection.
     */
    private int first = -1;
    private int last = -1;
    /**
     * -1 while the start handle is dragged, 1 for the end handle, 0 otherwise.
     */
    private int draggedEnd;
    /**
     * Runs from 0 to 1 during a page transition and stays at 1 when none is running; a long press
     * only selects at 1.
     */
    private float transitionProgress = 1f;
    private int direction;
    /**
     * The previous bitmap, kept only until the transition ends and then recycled.
     */
    private Bitmap outgoing;
    private ValueAnimator transition;
    private float zoom = 1f;
    /**
     * Pan offset in pixels from the centered position; onDraw clamps it to the zoomed page's
     * overflow.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Set when a pinch begins and reset on each ACTION_DOWN; it blocks long-press selection and
     * flings for the rest of that gesture.
     */
    private boolean pinched;

    interface Navigation {
        void move(int delta);
    }

    PageView(Context context, Navigation navigation, Consumer<Consumer<PageText>> loadText) {
        super(context);
        this.loadText = loadText;
        setContentDescription("Pagina del PDF");
        setBackgroundColor(0xffe6efec);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinched = true;
                clearSelection();
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onDoubleTap(MotionEvent event) {
                // Toggles zoom: any zoom above 1 returns to 1, otherwise zooms to 2.5 around the
                // tapped point.
                zoomAt(zoom > 1f ? 1f : 2.5f, event.getX(), event.getY());
                return true;
            }

            @Override public void onLongPress(MotionEvent event) {
                if (!pinched && page != null && transitionProgress == 1f
                        && bounds.contains(event.getX(), event.getY())) {
                    selectAt(event.getX(), event.getY());
                }
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                clearSelection();
                return true;
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent second,
                    float distanceX, float distanceY) {
                if (!pinch.isInProgress() && zoom > 1f) {
                    // The scroll distance is the previous position minus the current one, so it is
                    // subtracted to make the page follow the finger.
                    offsetX -= distanceX;
                    offsetY -= distanceY;
                    invalidate();
                }
                return true;
            }

            @Override public boolean onFling(MotionEvent start, MotionEvent end,
                    float velocityX, float velocityY) {
                if (start == null || zoom > 1f || pinched || page == null) {
                    return false;
                }
                float deltaX = end.getX() - start.getX();
                float deltaY = end.getY() - start.getY();
                // The axis with the larger total movement decides. A swipe left or up (negative)
                // moves forward by one page, otherwise back by one. Movements shorter than 48dp
                // are ignored.
                float dominant = Math.abs(deltaX) >= Math.abs(deltaY) ? deltaX : deltaY;
                if (Math.abs(dominant)
                        < 48 * getResources().getDisplayMetrics().density) {
                    return false;
                }
                navigation.move(dominant < 0 ? 1 : -1);
                return true;
            }
        });
    }

    void show(Bitmap next, String description) {
        show(next, description, 0);
    }

    /**
     * The view takes ownership of the bitmap it is given: the replaced page is recycled at once,
     * or after the transition when one is animated. Animation needs a non-zero direction, a
     * current page, a new page and system animators enabled.
     */
    void show(Bitmap next, String description, int movementDirection) {
        // stopTransition runs first so that a still-running transition recycles its outgoing
        // bitmap before the current page can become the new outgoing one.
        clearSelection(); text = null; selecting = false; stopTransition();
        boolean animate = movementDirection != 0 && page != null && next != null
                && ValueAnimator.areAnimatorsEnabled();
        if (animate) outgoing = page; else if (page != null) page.recycle();
        page = next;
        zoom = 1f; offsetX = 0f; offsetY = 0f;
        setContentDescription(description);
        if (animate) {
            direction = movementDirection;
            transitionProgress = 0f;
            transition = ValueAnimator.ofFloat(0f, 1f); transition.setDuration(210);
            transition.setInterpolator(new DecelerateInterpolator());
            transition.addUpdateListener(animation -> {
                transitionProgress = (float) animation.getAnimatedValue();
                // The old bitmap is recycled as soon as the animation reaches its end value.
                if (transitionProgress >= 1f && outgoing != null) { outgoing.recycle(); outgoing = null; }
                invalidate();
            });
            transition.start();
        }
        invalidate();
    }

    private void stopTransition() {
        if (transition != null) { transition.cancel(); transition = null; }
        if (outgoing != null) { outgoing.recycle(); outgoing = null; }
        transitionProgress = 1f;
    }

    /**
     * A touch that starts within reach of a selection handle becomes a handle drag: its moves
     * extend the selection, and none of its events reach the pinch or gesture detectors until
     * ACTION_UP or ACTION_CANCEL.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pinched = false;
            draggedEnd = selectionHandleAt(event.getX(), event.getY());
            if (draggedEnd != 0) return true;
        }
        if (draggedEnd != 0) {
            if (action == MotionEvent.ACTION_MOVE) extendSelection(event.getX(), event.getY());
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                draggedEnd = 0;
                if (selectionMode != null) selectionMode.invalidateContentRect();
            }
            return true;
        }
        pinch.onTouchEvent(event); gestures.onTouchEvent(event); return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page == null) return;
        float margin = 12 * getResources().getDisplayMetrics().density;
        float availableWidth = Math.max(1f, getWidth() - 2 * margin);
        float availableHeight = Math.max(1f, getHeight() - 2 * margin);
        // The outgoing page slides by minus this amount and fades out, while the new page slides
        // in from plus this amount and fades in. For example, with direction 1 and density 2 the
        // amount is 48px; at progress 0.5 the old page sits at -24px and the new one at +24px,
        // both at half alpha.
        float translation = direction * 24 * getResources().getDisplayMetrics().density;
        if (outgoing != null) {
            drawPage(canvas, outgoing, availableWidth, availableHeight, 1f, 0f, 0f,
                    -translation * transitionProgress, 1f - transitionProgress);
        }
        float base = Math.min(availableWidth / page.getWidth(), availableHeight / page.getHeight());
        float drawnWidth = page.getWidth() * base * zoom;
        float drawnHeight = page.getHeight() * base * zoom;
        // A page larger than the available area may pan by half its overflow each way, and a
        // smaller one stays centered. For example, 2500px drawn in 1000px gives a range of ±750.
        float maxX = Math.max(0f, (drawnWidth - availableWidth) / 2f);
        float maxY = Math.max(0f, (drawnHeight - availableHeight) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        drawPage(canvas, page, availableWidth, availableHeight, zoom, offsetX, offsetY,
                translation * (1f - transitionProgress), transitionProgress);
        // Each selected glyph box is tinted, and the handles are drawn at the first glyph's
        // bottom-left and the last glyph's bottom-right corner.
        if (first >= 0) {
            highlight.setColor(0x66089a77);
            for (int i = first; i <= last; i++) canvas.drawRect(selectionBounds(i), highlight);
            highlight.setColor(0xff087460);
            RectF startText = selectionBounds(first), endText = selectionBounds(last);
            canvas.drawCircle(startText.left, startText.bottom, dp(5), highlight);
            canvas.drawCircle(endText.right, endText.bottom, dp(5), highlight);
        }
    }

    private float dp(int value) { return value * getResources().getDisplayMetrics().density; }

    private RectF selectionBounds(int glyph) {
        RectF normalized = text.glyphs.get(glyph).bounds();
        return new RectF(bounds.left + normalized.left * bounds.width(),
                bounds.top + normalized.top * bounds.height(),
                bounds.left + normalized.right * bounds.width(),
                bounds.top + normalized.bottom * bounds.height());
    }

    /**
     * Tolerance is given in dp and converted to a fraction of the drawn page size, so the reach
     * stays the same on screen at any zoom.
     */
    private int glyphAt(float x, float y, int tolerance) {
        return text.nearest((x - bounds.left) / bounds.width(), (y - bounds.top) / bounds.height(),
                dp(tolerance) / bounds.width(), dp(tolerance) / bounds.height());
    }

    /**
     * Without text, one load is requested and tied to the current bitmap. A result that arrives
     * after the page changed is dropped; otherwise the same touch point is retried. A hit glyph is
     * then widened both ways to the whole word.
     */
    private void selectAt(float x, float y) {
        if (text == null) {
            if (selecting) return;
            selecting = true;
            Bitmap requested = page;
            loadText.accept(result -> {
                if (requested != page) return;
                selecting = false; text = result;
                if (result != null) selectAt(x, y); else Toast.makeText(getContext(),
                        "Impossibile leggere il testo della pagina.", Toast.LENGTH_SHORT).show();
            });
            return;
        }
        if (text.glyphs.isEmpty()) {
            Toast.makeText(getContext(), "Nessun testo selezionabile in questa pagina.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int glyph = glyphAt(x, y, 14);
        if (glyph < 0) return;
        first = last = glyph;
        while (first > 0 && sameWord(first - 1, first)) first--;
        while (last + 1 < text.glyphs.size() && sameWord(last, last + 1)) last++;
        if (selectionMode == null) selectionMode = startActionMode(new SelectionActions(), ActionMode.TYPE_FLOATING);
        else selectionMode.invalidateContentRect();
        invalidate();
    }

    private boolean sameWord(int left, int right) {
        PageText.Glyph a = text.glyphs.get(left), b = text.glyphs.get(right);
        // Two glyphs belong to one word only when no separator lies between their ranges and both
        // touching characters are letters or digits. In "ab cd", b ends at 2 but c starts at 3
        // because of the space, so they are split.
        return a.end() == b.start()
                && Character.isLetterOrDigit(text.text.codePointBefore(a.end()))
                && Character.isLetterOrDigit(text.text.codePointAt(b.start()));
    }

    /** Returns -1 for the start handle, 1 for the end handle, 0 when no handle is near. */
    private int selectionHandleAt(float x, float y) {
        if (first < 0) return 0;
        RectF start = selectionBounds(first), end = selectionBounds(last);
        double startDistance = Math.hypot(start.left - x, start.bottom - y);
        double endDistance = Math.hypot(end.right - x, end.bottom - y);
        if (Math.min(startDistance, endDistance) > dp(22)) return 0;
        // The nearer handle wins within 22dp; an exact tie picks the start handle.
        return startDistance <= endDistance ? -1 : 1;
    }

    private void extendSelection(float x, float y) {
        int glyph = glyphAt(x, y, 45);
        if (glyph < 0) return;
        // A handle cannot pass the other one: dragging the start past the end stops at the end
        // glyph, and the reverse also holds.
        if (draggedEnd < 0) first = Math.min(glyph, last); else last = Math.max(glyph, first);
        invalidate();
    }

    private void clearSelection() {
        // Finishing the mode also resets the selection in onDestroyActionMode; the fields are
        // still reset here for the case where no mode is open.
        if (selectionMode != null) selectionMode.finish();
        first = -1; last = -1; draggedEnd = 0;
        invalidate();
    }

    private final class SelectionActions extends ActionMode.Callback2 {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(0, 1, 0, "Copia").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 2, 1, "Seleziona tutto").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        /**
         * Item 1 copies the selected text and closes the menu; item 2 widens the selection to
         * every glyph on the page. The copy toast is shown only below Android 13, which shows its
         * own clipboard confirmation.
         */
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (first < 0) return false;
            if (item.getItemId() == 1) {
                ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Testo del PDF", text.selection(first, last)));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(getContext(), "Testo copiato", Toast.LENGTH_SHORT).show();
                }
                mode.finish(); return true;
            }
            if (item.getItemId() == 2) {
                first = 0; last = text.glyphs.size() - 1; mode.invalidateContentRect(); invalidate(); return true;
            }
            return false;
        }
        @Override public void onDestroyActionMode(ActionMode mode) {
            selectionMode = null; first = last = -1; draggedEnd = 0; invalidate();
        }
        @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // The menu is anchored to the first selected glyph, or to the last one when the first
            // lies vertically off screen.
            if (first < 0) return; RectF rect = selectionBounds(first);
            if (rect.bottom < 0 || rect.top > getHeight()) rect = selectionBounds(last);
            rect.roundOut(outRect);
        }
    }

    private void drawPage(Canvas canvas, Bitmap source, float availableWidth, float availableHeight,
            float scale, float extraX, float extraY, float horizontal, float alpha) {
        float base = Math.min(availableWidth / source.getWidth(), availableHeight / source.getHeight());
        float width = source.getWidth() * base * scale;
        float height = source.getHeight() * base * scale;
        float left = (getWidth() - width) / 2f + extraX + horizontal;
        float top = (getHeight() - height) / 2f + extraY;
        // Overwrites the shared bounds on every call; because the current page is drawn after the
        // outgoing one, bounds ends up describing the current page.
        bounds.set(left, top, left + width, top + height);
        paint.setAlpha(Math.round(alpha * 255f));
        canvas.drawBitmap(source, null, bounds, paint);
    }

    private void zoomAt(float requested, float focusX, float focusY) {
        float next = Math.max(1f, Math.min(5f, requested));
        float ratio = next / zoom;
        // Scales the focus-to-center vector by the zoom ratio so the point under the fingers stays
        // in place. For example, with width 1000, offset 0 and focus 700, going from zoom 1 to 2
        // gives (500 - 700) * 2 - 500 + 700 = -200.
        offsetX = (offsetX + getWidth() / 2f - focusX) * ratio - getWidth() / 2f + focusX;
        offsetY = (offsetY + getHeight() / 2f - focusY) * ratio - getHeight() / 2f + focusY;
        zoom = next; invalidate();
    }
}

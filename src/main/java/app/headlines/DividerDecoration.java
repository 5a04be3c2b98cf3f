/*
 * Decorates RecyclerView items with the theme's list divider drawable in one of four modes chosen
 * by the orientation field. The constructor reads the drawable from android.R.attr.listDivider.
 * getItemOffsets reserves space around each child, and onDraw paints the drawable into that space
 * or over the child's area. Both callbacks switch on the same orientation value, so they match
 * while it is unchanged. Orientation starts as START, and any value outside the four constants
 * makes both callbacks throw IllegalArgumentException.
 */
package app.headlines;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Attribute set passed to obtainStyledAttributes; its single entry is what index 0 of the
     * returned TypedArray refers to.
     */
    public final static int[] attrs;

    static {
        attrs = new int[]{android.R.attr.listDivider};
    }

    /**
     * Mode values switched on by both callbacks; they skip 2, so 2 or any other int reaches the
     * default branch and throws.
     */
    public static class Orientation {

        static final int HORIZONTAL = 0;
        static final int VERTICAL = 1;
        static final int START = 3;
        static final int BORDERS = 4;
    }

    public final Drawable divider;

    /**
     * Public and mutable, so callers pick the mode after construction; offsets and drawing both
     * read it on every pass.
     */
    public int orientation;

    public DividerDecoration(final Context context) {
        // Resolved against the context's theme, so the divider follows the current theme's list
        // divider.
        final TypedArray a = context.obtainStyledAttributes(attrs);
        divider = a.getDrawable(0);
        // The TypedArray is released right after reading; the drawable it returned is kept in the
        // field.
        a.recycle();
        orientation = Orientation.START;
    }

    @Override
    final public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        switch (orientation) {
            case Orientation.HORIZONTAL:
                // Reserves the divider's width after each item's right edge, leaving a gap between
                // items placed side by side.
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
                break;
            case Orientation.START:
                // Reserves nothing, so the outlines onDraw paints for this mode lie inside the
                // child's margin-expanded rectangle rather than in added space.
                outRect.set(0, 0, 0, 0);
                break;
            case Orientation.VERTICAL:
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                break;
            case Orientation.BORDERS:
                // Uses the intrinsic width on all four sides, top and bottom included.
                outRect.set(divider.getIntrinsicWidth(), divider.getIntrinsicWidth(), divider.getIntrinsicWidth(), divider.getIntrinsicWidth());
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    @Override
    final public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        switch (orientation) {
            case Orientation.HORIZONTAL: {
                // Each vertical divider spans the parent's padded height, not the child's height.
                final int top = parent.getPaddingTop();
                final int bottom = parent.getHeight() - parent.getPaddingBottom();
                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Starts just past the child's right margin, for example right 300,
                    // rightMargin 8 and width 2 give x from 308 to 310.
                    final int left1 = child.getRight() + params.rightMargin;
                    divider.setBounds(left1, top, left1 + divider.getIntrinsicWidth(), bottom);
                    divider.draw(c);
                }
                break;
            }
            case Orientation.VERTICAL: {
                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();
                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Starts just below the child's bottom margin and spans the parent's padded
                    // width.
                    final int top1 = child.getBottom() + params.bottomMargin;
                    divider.setBounds(left, top1, right, top1 + divider.getIntrinsicHeight());
                    divider.draw(c);
                }
                break;
            }
            case Orientation.START:
                // outline each child with lines half the divider's height thick (at least 1px)
                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin;
                    final int right = child.getRight() + params.rightMargin;
                    final int top = child.getTop() - params.topMargin;
                    final int bottom = child.getBottom() + params.bottomMargin;
                    // Integer halving, for example height 5 gives 2 and height 1 gives 0, which
                    // the next line lifts to 1. A drawable with no intrinsic height reports -1,
                    // which also ends up as 1.
                    final int w = (divider.getIntrinsicHeight() / 2);
                    final int ww = w < 1 ? 1 : w;
                    // Four strips of thickness ww along the left, right, top and bottom edges of
                    // the margin-expanded rectangle; the top and bottom strips overlap the side
                    // strips at the corners.
                    divider.setBounds(left, top, left + ww, bottom);
                    divider.draw(c);
                    divider.setBounds(right - ww, top, right, bottom);
                    divider.draw(c);
                    divider.setBounds(left, top, right, top + ww);
                    divider.draw(c);
                    divider.setBounds(left, bottom - ww, right, bottom);
                    divider.draw(c);
                    divider.draw(c);
                }
                break;
            case Orientation.BORDERS:
                // fill the whole child area including its margins
                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin;
                    final int right = child.getRight() + params.rightMargin;
                    // Covers the child plus its margins with one drawable.
                    divider.setBounds(left, child.getTop() - params.topMargin, right, child.getBottom() + params.bottomMargin);
                    divider.draw(c);
                }
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

}

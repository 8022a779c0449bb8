/*
 * Draws a one-pixel line in the divider colour below each visible child but the last, on top of
 * the children and between the list's left and right padding.
 */
package com.norvolin.delivery.views.adapters.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.delivery.R;

/**
 * A one-pixel line under each row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.divider, null));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stops one short of the child count: with three children, lines go under children 0 and
        // 1; with zero or one child, nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // The rectangle spans from the child's bottom edge to one pixel below it.
            canvas.drawRect(left, child.getBottom(), right, child.getBottom() + 1, paint);
        }
    }
}

/*
 * Lays out KioskCoverView children in a grid of equal cells. The column count depends on
 * orientation and width. onMeasure computes the columns, the cell size and the total height, and
 * onLayout reuses those fields, so layout depends on a prior measure pass. Each cell is 90% as
 * tall as it is wide, and a top margin of cellHeight times topSpacingFactor is reserved.
 */
package com.welvovel.tpviewer.customUI;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

public class KioskCoverGrid extends ViewGroup{

    private int paddingX = 0;  
    private int paddingY = 0;  
    private int columns = 0;  
    private int cellWidth = 0; 
    private int cellHeight = 0; 
    private float topSpacingFactor = 0.055f;

    public KioskCoverGrid(Context context) {
            super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int count = getChildCount();  
            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);   
            final int orientation = getResources().getConfiguration().orientation;   
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape uses 3 columns from 1024 px wide and 2 below that. Portrait uses 2
                    // columns from 768 px wide and 1 below that.
                    if(sizeWidth >= 1024)setColumns(3);
                    else setColumns(2);   
            } else {
                    if(sizeWidth >= 768) setColumns(2);
                    else setColumns(1);   
            }
            // Example: a landscape width of 1024 gives 3 columns, cellWidth 341, and cellHeight
            // (int)(341 * 0.9f) = 306.
            cellWidth = (sizeWidth / columns);  
            cellHeight = (int)((sizeWidth / columns) * 0.9f);  

            // This is a ceiling division. For example, 7 children over 3 columns gives 2.33, so 3
            // rows. 6 children give exactly 2 rows.
            float extraRow = (float)count / columns;   
            int rows = (int)(extraRow);
            if(extraRow > rows)rows += 1;
            int sizeHeight = rows * cellHeight;  
            int childWidthSpec = cellWidth;    
            int childHeightSpec = cellHeight;   
            for (int i = 0; i < count; i++) {   
                    // Every child must be a KioskCoverView, or this cast throws a
                    // ClassCastException.
                    final KioskCoverView child = (KioskCoverView) getChildAt(i);   
                    child.measure(childWidthSpec, childHeightSpec);   
            }  
            // Twice the top spacing is added, for a margin above the first row and one below the
            // last. For example, 3 rows of 306 plus (int)(2 * 306 * 0.055) = 33 gives a height of
            // 951.
            setMeasuredDimension(sizeWidth, sizeHeight + (int)(2 * cellHeight * topSpacingFactor));  
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int count = getChildCount();
            int curLeft = 0;  
            // The first row starts one spacing below the top, for example (int)(306 * 0.055) = 16.
            int curTop = (int)(cellHeight * topSpacingFactor);  
            int columnId = 0;  
            for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    // GONE children take no cell, so the children after them move back to fill the
                    // gap.
                    if (child.getVisibility() != GONE) {                   
                            child.layout(curLeft, curTop, curLeft + cellWidth, curTop + cellHeight);  
                            curLeft += cellWidth + paddingX;  
                            columnId += 1;  
                            // After the last column, the position wraps to the left edge of the
                            // next row.
                            if(columnId >= columns) {   
                                columnId = 0;   
                                curLeft = 0;   
                                curTop += cellHeight + paddingY;   
                            } 
                    }
            }
    }
    public int getColumns() {
            return columns;
    }

    public void setColumns(int columns) {
            this.columns = columns;
    }
}

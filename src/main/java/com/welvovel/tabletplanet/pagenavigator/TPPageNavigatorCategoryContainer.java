/*
 * Builds a row of category labels from a widget's sections and keeps one of them highlighted.
 * setWidgetCategories adds one label per distinct non-null category, in the order first seen.
 * onMeasure and onLayout then size the row to the sum of the labels' widths and place the labels
 * edge to edge at height h. selectCategory highlights the label whose name matches and asks an
 * enclosing HorizontalScrollView to centre it.
 */
package com.welvovel.tabletplanet.pagenavigator;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;

import java.util.ArrayList;
import java.util.Iterator;

public class TPPageNavigatorCategoryContainer extends ViewGroup{

	/**
	 * Row and label height in pixels, set by the caller before measuring; the measure specs passed
	 * in are not consulted.
	 */
	public int h = 0;

	public TPPageNavigatorCategoryContainer(Context context) {
		super(context);
	}
	
	public void selectCategory(String categoryName)
	{
		int count = getChildCount();	
		for (int i = 0; i < count; i++)
		{
			TPPageNavigatorCatagoryItem child = (TPPageNavigatorCatagoryItem) getChildAt(i);
			// A null name clears every highlight without scrolling.
			if (categoryName == null)
			{
				child.selectCategoryItem(false);
			}
			else if (child.getCategoryName().equals(categoryName))
			{
				child.selectCategoryItem(true);
				scrollToItem(child);
			}
			else 
			{
				child.selectCategoryItem(false);
			}
		}
	}
	
	private void scrollToItem(TPPageNavigatorCatagoryItem child)
	{
		ViewParent p = this.getParent();
		if (p instanceof HorizontalScrollView)
		{
			HorizontalScrollView hs = (HorizontalScrollView)p;
			int itemWidth = child.getDesiredWidth();
			int portWidth = hs.getWidth();
			// Offset that centres the label, e.g. a viewport of 800 and a label of 130 give 335,
			// so a label at x 1000 scrolls to 665.
			int addOffset = (portWidth/2) - (itemWidth/2);
			hs.smoothScrollTo(child.getLeft() - addOffset,0);
		}
	}
	
	public void setWidgetCategories(TabletPlanetWidget widget)
	{
		int sectionCount = widget.sectionCount();
		if (sectionCount > 0)
		{
			ArrayList<String> categories = new ArrayList<String>();
			for (int i = 0; i < sectionCount; i++)
			{
				TabletPlanetSection section = widget.sectionAtIndex(i);
				
				String currCat = section.getCategory();
				if (currCat != null)
				{
					// Categories repeated across sections collapse into one label.
					if (!categories.contains(currCat))
					{
						categories.add(currCat);
					}
				}
			}
			if (categories.size() > 0)
			{
				Iterator<String> i = categories.iterator();
				while (i.hasNext())
				{
					String categoryName = i.next();
					TPPageNavigatorCatagoryItem item = new TPPageNavigatorCatagoryItem(getContext());
					item.setCategoryName(categoryName);
					addView(item);
				}
			}
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        setMeasuredDimension(getDesiredWidth(), h);

        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
        	TPPageNavigatorCatagoryItem child = (TPPageNavigatorCatagoryItem) getChildAt(i);
        	int w = child.getDesiredWidth();
            child.measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        int count = getChildCount();

        int currentX = 0;
        for (int i = 0; i < count; i++)
        {
        	TPPageNavigatorCatagoryItem child = (TPPageNavigatorCatagoryItem) getChildAt(i);

            if (child.getVisibility() != GONE)
            {
            	int w = child.getDesiredWidth();
                // Labels are packed left to right with no gap, each as wide as its own
                // getDesiredWidth.
                child.layout(currentX, 0, currentX + w, h);
                currentX+=w;
            }
        }
    }
	
	/**
	 * Sums each label's text width plus padding; with no children the result is 0.
	 */
	public int getDesiredWidth()
	{
		int finalWidth = 0;
		
		int count = getChildCount();
		
		if (count == 0)
		{
			finalWidth = 0;
		}
		else 
		{
			for (int i = 0; i < count; i++)
			{
				TPPageNavigatorCatagoryItem child = (TPPageNavigatorCatagoryItem) getChildAt(i);
				finalWidth += child.getDesiredWidth();
			}
		}
		
		
		return finalWidth;
	}

}

/*
 * Lays out one thumbnail item per section of a widget in a single row and keeps the current
 * section highlighted. setWidget rebuilds the children and fixes the row width. Every item gets
 * the same size: 198 px wide in landscape or 128 in portrait, and h minus a 16 px top margin tall.
 * selectSection defers its work to the view's message queue, then highlights the matching item and
 * centres it in an enclosing HorizontalScrollView. About 200 ms after each scroll, a go-to-section
 * notification is posted with that item's section id; because notifySectionID is shared with the
 * delayed callback, scrolls close together send one notification carrying the last id.
 */
package com.welvovel.tabletplanet.pagenavigator;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.welvovel.ios.CGSize;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;
import com.welvovel.tpviewer.core.DataStore;

public class TPPageNavigatorContainer extends ViewGroup{

	public int h = 0;
	/**
	 * Vertical gap above the items; sizeForItem subtracts it from h to get the item height.
	 */
	private int kTopMargin = 16;
	private int desiredWidth = 0;
	
	private String notifySectionID = null;
	
	public TPPageNavigatorContainer(Context context) {
		super(context);
	}
	
	/**
	 * Posting runs the selection from the view's message queue rather than inside the caller.
	 */
	public void selectSection(final String sectionID, final boolean forceSelection)
	{
		post(new Runnable() 
		{
			@Override
			public void run()
			{
				selectSectionPrimitive(sectionID,forceSelection);
			}
		});
	}
	
	private void selectSectionPrimitive(String sectionID, boolean forceSelection)
	{
		int count = getChildCount();
		
		// A null id with children present scrolls to the first item without changing any
		// highlight, yet scrollToItem still schedules a notification for that item's section.
		if (sectionID == null && count > 0)
		{
			TPPageNavigationItem child = (TPPageNavigationItem) getChildAt(0);
			scrollToItem(child);
		}
		else
		{
			for (int i = 0; i < count; i++)
			{
				TPPageNavigationItem child = (TPPageNavigationItem) getChildAt(i);
				TabletPlanetSection currSection = child.getSection();
				if (currSection.getId().equals(sectionID))
				{
					child.selectSection(true);
					scrollToItem(child);
				}
				else
				{
					child.selectSection(false);
				}
	
			}
		}
	}
	
	private void notifyChangeToWidget()
	{
		if (notifySectionID != null)
		{
			DataStore.shared().postNotification("RRWidgetGoToSection", notifySectionID);
			notifySectionID = null;
		}
	}
	
	private void scrollToItem(TPPageNavigationItem child)
	{
		ViewParent p = this.getParent();
		if (p instanceof HorizontalScrollView)
		{
			HorizontalScrollView hs = (HorizontalScrollView)p;
			CGSize itemSize = sizeForItem();
			int portWidth = hs.getWidth();
			// Centres the item using the computed width, e.g. a viewport of 1024 and the landscape
			// width of 198 give 413, so an item at x 1980 scrolls to 1567.
			int addOffset = (portWidth/2) - ((int)itemSize.width/2);
			hs.smoothScrollTo(child.getLeft() - addOffset,0);
			notifySectionID = child.getSection().getId();
			
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					notifyChangeToWidget();
				}
			}, 200);
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // Width comes from desiredWidth as fixed when setWidget ran, using the orientation at that
        // moment.
        setMeasuredDimension(getDesiredWidth(), h);

        int count = getChildCount();
        
        CGSize itemSize = sizeForItem();
        
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            child.measure( (int)itemSize.width, (int)itemSize.height );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        int count = getChildCount();
        
        int currentY = kTopMargin;
        int currentX = 0;
        
        CGSize coverSize = sizeForItem();

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE)
            {
               child.layout(currentX, currentY, currentX + (int)coverSize.width, currentY + (int)coverSize.height);
               currentX += (int)coverSize.width;
            }
        }
    }
	
	public void setWidget(TabletPlanetWidget value)
	{
		// Old items are dropped before rebuilding; a null widget leaves the row empty with a width
		// of 0.
		removeAllViews();

		boolean isLandscape = false;

		if (value == null)
		{
			desiredWidth = 0;
		}
		else
		{
			int sectionCount = value.sectionCount();
			
			{
				// Total row width, e.g. 10 sections in portrait give 1280.
				desiredWidth = ((int)sizeForItem().width)*sectionCount;
				
				isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	
				for (int i = 0; i < sectionCount; i++)
				{
					TabletPlanetSection section = value.sectionAtIndex(i);
					
					TPPageNavigationItem coverView = new TPPageNavigationItem(getContext()); 
					coverView.setSection(section);
					coverView.setLandscape(isLandscape);
					coverView.commit();
					addView(coverView);
				}				
			}
		}
	}
	
	/**
	 * Returns a new size on each call with height h - kTopMargin, so an h of 116 gives items 100
	 * tall.
	 */
	private CGSize sizeForItem()
	{
		CGSize result = null;
		
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			result = new CGSize(198,h-kTopMargin);  
		}
		else
		{
			result = new CGSize(128,h-kTopMargin);  
		}
		
		return result;

	}
	
	public int getDesiredWidth()
	{
		return desiredWidth;
	}

}

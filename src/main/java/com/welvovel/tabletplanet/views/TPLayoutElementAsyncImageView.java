/*
 * Shows an image for a layout element, loaded by a background task that starts when the view is
 * attached and reports back through setImageBitmap. The file is imagePath as given, or else the
 * element's "hi" value resolved against the element's folder. On retina screens, a "@2x" sibling
 * is used when it exists on disk. dispatchDraw stretches the bitmap over the whole view, and
 * detaching cancels the task and recycles the bitmap.
 */
package com.welvovel.tabletplanet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.welvovel.tabletplanet.asynctasks.TPAsyncImageLoader;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tpviewer.core.DataStore;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TPLayoutElementAsyncImageView extends
		TPLayoutElementView implements TPLayoutElementAsyncImageViewInterface
{

	private Bitmap bitmap = null;
	private TPAsyncImageLoader task = null;
	private RectF mRectF = new RectF();
	/**
	 * True runs loads on AsyncTask's shared thread pool; false uses execute, which goes through
	 * AsyncTask's default serial executor.
	 */
	private boolean async = false;
	private String imagePath = null;

	public TPLayoutElementAsyncImageView(Context context)
	{
		super(context);
		this.debug = false;
	}

	/**
	 * Keeps the bitmap only while the view has a parent and only if none is already shown.
	 */
	public void setImageBitmap(Bitmap pic)
	{

		this.task = null;

		if (this.getParent() != null)
		{
			if (this.bitmap == null)
			{
				this.bitmap = pic;
				this.invalidate();
			}
		}
	}
	
	public void setAsync(boolean value)
	{
		async = value;
	}

	public void setLayoutElement(TabletPlanetLayoutElement el)
	{
		super.setLayoutElement(el);
	}

	/**
	 * Returns the text after the last dot, e.g. "cover.png" gives "png"; a name without a dot
	 * gives null.
	 */
	private String getExtension(String path)
	{
		String extension = null;
		String[] fileNameArray = path.split("\\.");
		if (fileNameArray.length > 1)
		{
			extension = fileNameArray[fileNameArray.length - 1];
		}
		return extension;
	}

	public void cleanUp()
	{
		if (this.task != null)
		{
			this.task.cancel(true);
			this.task = null;
		}

		if (this.bitmap != null)
		{
			this.bitmap.recycle();
			this.bitmap = null;
		}

	}

	private void loadBackground()
	{
		// A non-null task means a load is already running, so a second attach starts none.
		if (this.task == null)
		{
			String fileName = null;

			if (this.imagePath != null)
			{
				fileName = this.imagePath;
			}
			else
			{
				fileName = this.element.getValueForKey("hi");
			}

			String extension = getExtension(fileName);

			// prefer the @2x variant on retina screens when it exists
			if (DataStore.shared().retina)
			{
				if (extension != null)
				{
					String test = fileName.replaceAll("\\." + Pattern.quote(extension) + "$",
							Matcher.quoteReplacement("@2x." + extension));
					// An element's file name is relative to the element's folder.
					File testFile = new File((this.imagePath != null) ? test
							: this.element.getAbsolutePath() + "/" + test);
					if (testFile.exists())
					{
						fileName = test;
					}

				}
			}
			
			this.task = new TPAsyncImageLoader(this);
			this.task.setDensityDpi(DataStore.shared().getDensityDpi());
			
			if (async)
			{
				this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { (this.imagePath != null) ? fileName
						: this.element.getAbsolutePath() + "/" + fileName });
			}
			else
			{
				this.task.execute(new String[] { (this.imagePath != null) ? fileName
						: this.element.getAbsolutePath() + "/" + fileName });
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		this.loadBackground();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		this.cleanUp();
		super.onDetachedFromWindow();
	}

	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		this.mRectF.set(0, 0, this.getWidth(), this.getHeight());

		if (this.bitmap != null)
		{
			canvas.drawBitmap(this.bitmap, null, this.mRectF, null);
		}

	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

}

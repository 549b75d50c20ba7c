/*
 * Draws a picture loaded in the background from the element's "normalImage" path on top of its
 * children, and on touch-up runs the element's list of actions. Each action string of the form
 * "action|parameter" becomes a DataStore notification or a navigation call on the hosting
 * activity. The image load starts on attach, and cleanUp cancels it and recycles the bitmap on
 * detach. When "autoplay" is "true", inScreen runs the actions once, and onUnCenter re-arms that.
 */
package com.welvovel.tabletplanet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.asynctasks.TPAsyncImageLoader;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.widgetviewer.TabletPlanetActivity;
import com.welvovel.tpviewer.core.DataStore;

public class TPLayoutElementButtonView extends TPLayoutElementView
		implements TPLayoutElementAsyncImageViewInterface {

	private boolean verbose = false;

	private Bitmap bitmap = null;
	private TPAsyncImageLoader task = null;
	/**
	 * Reused on every draw so that no rectangle is allocated per frame.
	 */
	private RectF mRectF = new RectF();

	private boolean async = false;
	/**
	 * Set once autoplay has run the actions; only onUnCenter clears it, so autoplay fires at most
	 * once per centering.
	 */
	private boolean fired = false;
	private boolean autoplay = false;

	public TPLayoutElementButtonView(Context context) {
		super(context);
		debug = false;
	}

	@Override
	protected void onAttachedToWindow() {
		// The task guard inside loadBackground keeps a pending load from being started twice.
		loadBackground();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// cleanUp nulls both task and bitmap, so a later re-attach starts a fresh load.
		cleanUp();
		super.onDetachedFromWindow();
	}


	@Override
	public void setLayoutElement(TabletPlanetLayoutElement element) {
		super.setLayoutElement(element);
		// The super call has already stored this.element; autoplay stays false unless the value is
		// exactly "true".
		String autoplayValue = this.element.getValueForKey("autoplay");
        if (autoplayValue != null) {
        	autoplay =  autoplayValue.equals("true");
		}
	}

	@Override
	public void setImageBitmap(Bitmap pic) {
		// This is the loader's callback, so task is cleared to allow a later load; the picture is
		// stored only while the view has a parent and holds no bitmap yet.
		task = null;
		if(getParent()!=null)
			if(bitmap == null){
				bitmap = pic;
				invalidate();
			}
	}

	@Override
	public void cleanUp() {
		if(task!=null){
			task.cancel(true);
			task=null;
		}
		if(bitmap!=null){
			// After recycle the pixels can no longer be drawn, so the field is nulled to make
			// dispatchDraw skip it.
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void loadBackground(){
		if(task==null){
			// Without a "normalImage" key no task is made and only the children are drawn; with
			// directory "dir" and value "b.png" the loader gets "dir/b.png".
			String normalImagePath = element.getValueForKey("normalImage");
			if(normalImagePath!=null){
				task = new TPAsyncImageLoader(this);
                task.setDensityDpi(DataStore.shared().getDensityDpi());
                // THREAD_POOL_EXECUTOR lets loads run in parallel, while plain execute queues them
                // on AsyncTask's serial executor.
                if(async)
                	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.getAbsolutePath()+"/"+normalImagePath);
                else
                	task.execute(element.getAbsolutePath() + "/" + normalImagePath);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The bitmap is drawn after the children, so it covers them; a null source rectangle
		// stretches the whole bitmap to the view's bounds.
		super.dispatchDraw(canvas);
		mRectF.set(0, 0, getWidth(), getHeight());
		if(bitmap!=null)
			canvas.drawBitmap(bitmap, null,mRectF,null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Masking strips the pointer-index bits before comparing; the event is reported as not
		// consumed.
		if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
			onClick();
		}
		return false;
	}

	public boolean onClick(){
		// Actions run in list order; true is returned even when there are none.
		int actionCount = getLayoutElement().countActions();
		if(actionCount>0){
			for (int i=0; i < actionCount; i++)
			{
				String actionName = getLayoutElement().getActionAtIndex(i);
				doAction(actionName);
			}
		}
		return true;
	}

	@Override
    public void inScreen() {
		if(!fired && autoplay){
			fired = true;
			onClick();
		}
    }

	@Override
	public void outScreen() {
	}

	@Override
    public void onCenter() {
	}

    @Override
    public void onUnCenter() {
    	fired = false;
    }

	private void doAction(String actionName) {
		if (actionName != null) {
			// The pipe is regex-escaped so it splits literally: "showLayer|L1" gives action
			// "showLayer" and parameter "L1", "a|b|c" is ignored, and "showLayer|" gives one part,
			// leaving parameter null.
			String[] actionComponents = actionName.split("\\|");
			String action = null;
			String parameter = null;
			if (actionComponents.length == 1) {
				action = actionComponents[0];
			} else if (actionComponents.length == 2) {
				action = actionComponents[0];
				parameter = actionComponents[1];
			} else {
				return;
			}

			if (action.equals("showLayer") && parameter != null) {
				DataStore.shared().postNotification("RRShowLayerWithKeyNotification", parameter);
			} else if (action.equals("hideLayer") && parameter != null) {
				DataStore.shared().postNotification("RRHideLayerWithKeyNotification", parameter);
			} else if (action.equals("showObjectByKey") && parameter != null) {
				// Keys are "@"-separated, so "k1@k2" posts two notifications, one per key.
				String[] components = parameter.split("@");
				for (int x = 0; x < components.length; x++) {
					DataStore.shared().postNotification("RRShowElementWithKeyNotification", components[x]);
					if (this.verbose)
						NSLog.log(this, "Show object by key:" + components[x]);
				}
			} else if (action.equals("postNotification") && parameter != null) {
				if (parameter != null) {
					// Here the parameter itself is the notification name, posted with no message.
					DataStore.shared().postNotification(parameter, null);
				}
			} else if (action.equals("hideObjectByKey") && parameter != null) {
				String[] components = parameter.split("@");
				for (int x = 0; x < components.length; x++) {
					DataStore.shared().postNotification("RRHideElementWithKeyNotification", components[x]);
					if (this.verbose)
						NSLog.log(this,"Hide object by key:" + components[x]);
				}
			} else if (action.equals("fastStepViewerAction") && parameter != null) {

			} else if (action.equals("navTo") && parameter != null) {
				String[] components = parameter.split("@");
				if (components != null && components.length > 0) {
					String actionType = components[0];
					if (actionType.equals("fullScreenVideoURLLocal")) {
						if (components.length < 2) {
							if (this.verbose)
								NSLog.log(this, "Unknow or wrong action for button: "+ action+ ", with param: "+ parameter);
							return;
						}
						parameter = actionType + "@"+ element.getAbsolutePath()+ "/"+ components[1];
					}
					Context context = getContext();
					if (context instanceof TabletPlanetActivity) {
						((TabletPlanetActivity) context).navTo(parameter);
					}
				}
			} else if (action.equals("displayMessage") && parameter != null) {

			}
		}
	}
}

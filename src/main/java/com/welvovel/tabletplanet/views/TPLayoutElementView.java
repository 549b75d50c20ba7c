package com.welvovel.tabletplanet.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tpviewer.core.DataStore;

// implemente la vue de base pour les views layouts elements
@SuppressLint("SetJavaScriptEnabled")
public class TPLayoutElementView extends ViewGroup implements TPLayoutElementViewInterface {

	// cette variable simple gere le style d'affichage des contours
	protected Paint debugPaint = null;
	// cette variable est l'element qui est passe a cette vue
	protected TabletPlanetLayoutElement element = null;
	// cette variable est utilise pour donner le nom de layer si il y en a un
	private String layerID = null;
	// permit de definir si oui ou non on veut voir certain affichage sur la console
     private boolean verbose = false;
	// variable permetant d'activer le dessin des contours de la vue
	protected boolean debug = false;
	// variable indiquant que la vue est en cours de retrait
	protected boolean removing = false;

	// constrution de l'objet
	public TPLayoutElementView(Context context) {
		// The debug paint is built once here so dispatchDraw allocates nothing per frame. It draws
		// a green outline with a 2 px stroke.
		super(context);
		debugPaint = new Paint();
		debugPaint.setStyle(android.graphics.Paint.Style.STROKE);
		debugPaint.setStrokeWidth(2);
		debugPaint.setColor(Color.GREEN);
	}

	// couleur de fond de la vue
	protected String viewBackground = null;
	// permet de parametrer si un element sera cacher au launch
	protected boolean visibleAtLaunch = true;
	
	// affiche ou cache l'element dont l'id correspond au message recu
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// One receiver handles both actions. A view reacts only when the "message" extra
        	// equals its element id, so an element with a null id never reacts. setLayoutElement
        	// must run before attachment, because element is read here without a null check.
        	String action = intent.getAction();
        	String message = intent.getStringExtra("message");
        	
        	if(action != null)
        	{
        		if (action.equals("RRShowElementWithKeyNotification")) {
        			if (element.getId() != null && element.getId().equals(message)) {
        				if (verbose) NSLog.log(this, "show object" + element.getId());
        				showObject();
        			}
        		}
        		else if (action.equals("RRHideElementWithKeyNotification")){
        			if (element.getId() != null && element.getId().equals(message)) {
        				if (verbose)
        					if (verbose) NSLog.log(this, "hide object" + element.getId());
        				hideObject();
        			}
        		}
        		else {
        			if (verbose)
    					if (verbose) NSLog.log(this, "unknow action");
        		}
        	}
        }
    };

    @Override
	protected void onAttachedToWindow ()
	{		
		// The same receiver is registered under two filters. The single unregister in
		// onDetachedFromWindow removes both.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("RRShowElementWithKeyNotification"));
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("RRHideElementWithKeyNotification"));
		super.onAttachedToWindow();
	}
	
    @Override
	protected void onDetachedFromWindow()
	{
		// cleanUp runs on every detach, so subclasses free their resources there.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
		cleanUp();
		super.onDetachedFromWindow();
	}
    
	// action lorsque la geometrie du widget change
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	// definir le layerID
	@Override
	public void setLayerID(String id) {
		layerID = id;
	}

	// retourner le layerID
	@Override
	public String getLayerID() {
		return layerID;
	}

	// set si nous sommes en mode debug
	@Override
	public void setDebug(boolean val) {
		debug = val;
	}

	// action de dessin lors que la vue devrais etre dessiner
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (element != null) {
			if (debug) {
				// The edges sit at offset 1 and size - 1 so the 2 px stroke stays inside the
				// bounds. On a 100x50 view the top and bottom lines are at y=1 and y=49. The two
				// diagonals draw an X across the view.
				canvas.drawLine(0, 1, getWidth(), 1, debugPaint);
				canvas.drawLine(0, getHeight() - 1, getWidth(),
						getHeight() - 1, debugPaint);
				canvas.drawLine(0, 0, getWidth(), getHeight(), debugPaint);
				canvas.drawLine(0, getHeight(), getWidth(), 0, debugPaint);
				canvas.drawLine(1, 0, 1, getHeight(), debugPaint);
				canvas.drawLine(getWidth() - 1, 0, getWidth() - 1,
						getHeight(), debugPaint);
			}
		}
	}
	
	// methode a surcharger apartenant a TPLayoutElementViewInterface
	@Override
	public void cleanUp() {
		// This is empty here. It is called on every detach, so subclasses override it to release
		// resources.
		;
	}

	// methode pas encore utiliser apartenant a TPLayoutElementViewInterface
	@Override
	public void onStop() {
		;
	}

	// methode pas encore utiliser apartenant a TPLayoutElementViewInterface
	@Override
	public void onResume() {
		;
	}

	// methode pas encore utiliser apartenant a TPLayoutElementViewInterface
	@Override
	public void onCenter() {
		;
	}

	@Override
	public void onUnCenter() {
	}

	// retourne l'object layoutelement
	@Override
	public TabletPlanetLayoutElement getLayoutElement() {
		return element;
	}

	@Override
	public void setLayoutElement(TabletPlanetLayoutElement layoutelement) {
		element = layoutelement;
	}

	// retourne la description du layout
	@Override
	public String getLayoutDescription() {
		// Returns "none" rather than null.
		return "none";
	}

	// permet de definir la couleur de fond
	@Override
	public void setViewBackground(String background) {
		viewBackground = background;
	}

	// permet de retourne la couleur de fond
	@Override
	public String getViewBackground() {
		return viewBackground;
	}

	@Override
	public void setVisibleAtLaunch(boolean val) {
		visibleAtLaunch = val;
	}

	@Override
	public void removing() {
		// This only sets the flag. Nothing in this class clears it.
		removing = true;
	}

	@Override
	public boolean getVisibleAtLaunch() {
		return visibleAtLaunch;
	}

	@Override
	public void outScreen() {
		;
	}

	@Override
	public void inScreen() {
		;
	}
	
   private void showObject()
   {
      // Alpha is restored first because hideObject leaves it at 0. Without that, the view would
      // become visible but stay transparent. The check makes repeated show broadcasts do nothing.
      if(getVisibility() != View.VISIBLE)
      {
    	  setAlpha(1.0f);
    	  setVisibility(View.VISIBLE);
      }
   }

   private void hideObject()
   { 	   
	   // GONE frees the view's layout space. Alpha 0 keeps a later visibility change alone from
	   // revealing it.
	   if(getVisibility() != View.GONE)
	   {
		   setVisibility(View.GONE);
		   setAlpha(0.0f);
	   }
   }
}

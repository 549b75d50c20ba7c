/*
 * A scaled kiosk tile that draws a publication's cover, title, subtitle and download state, with
 * child views for a loading spinner, a download button and an optional detail button. onMeasure
 * derives a scale from the measured width, and onDraw, onLayout and the hit tests all multiply
 * base-unit offsets by it. Cover loading starts from onLayout through AsyncCoverViewLoader and
 * ends in setImageBitmap. Download state comes from DataStore: setPublicationID and local
 * broadcasts refresh the button text, progress overlay and download spinner. In library mode, a
 * 500 ms press enters an edit mode that shakes the tile and shows a close icon.
 */
package com.welvovel.tpviewer.customUI;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.ios.CGRect;
import com.welvovel.tpviewer.activities.KioskActivity;
import com.welvovel.tpviewer.asyncTasks.AsyncCoverViewLoader;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.core.DataStore;

public class KioskCoverView extends FrameLayout implements View.OnClickListener{
	private Paint debugPaint = new Paint();
	private Paint coverBGPaint = new Paint();
	private Paint coverOverlayPaint = new Paint();
	private Paint shadowCoverBGPaint = new Paint();
	private Paint titlePaint = new Paint();
	private Paint subtitlePaint = new Paint();
    private Paint antialiasPaint = new Paint();
	
	private RectF debugRect = new RectF(0f,0f,0f,0f);
	private RectF coverRect = new RectF(0f,0f,0f,0f);
	private RectF shadowRect = new RectF(0f,0f,0f,0f);
	
	/**
	 * Ratio of measured width to baseWidth, set in onMeasure; every base-unit offset is multiplied
	 * by it before drawing or laying out.
	 */
	private float scale = 1.0f;
    private float baseWidth = 320.0f;
	/**
	 * Drawn unchecked in onDraw, so setTitle and setSubtitle are expected before the first draw.
	 */
	private String title = null;
	private String subtitle = null;
	private int publicationID = -1;
	private String coverURLRetina = null;
	private String coverURL = null;
	private Bitmap bitmap = null;
	private Bitmap close = null;
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private int densityDpi = 0;
	
	// Base UI Measurements
	int titleBlockOffsetX = 20;
	/**
	 * Base units at a width of 320; at scale 2.0 the title block starts 464 pixels down.
	 */
	int titleBlockOffsetY = 232;
	int coverBlockOffsetX = 20;
	int coverBlockOffsetY = 20;
	float titleFontSize = 16f;
	float subtitleFontSize = 12f;
	int progressTextOffsetX = 55;
	int progressTextOffsetY = 219;
	
	Typeface buttonTP = null;
	
	// Tags
	String kSpinnerTag = "kSpinnerTag";
	/**
	 * Children carry these tags, and onLayout and the lookups in this class find them by tag, so
	 * each tag must stay unique.
	 */
	String kSpinnerDownloadTag = "kSpinnerDownloadTag";
	String kButtonDownloadTag = "kButtonDownloadTag";
	String kButtonDetailTag = "kButtonDetailTag";
	
	// Base Progress Data
	private boolean shouldDrawProgress = false;
	private String progressText = null;
	private Paint progressTextPaint = new Paint();
	
    /**
     * Non-null while a cover load is pending; onLayout starts a load only when this and bitmap are
     * both null.
     */
    private AsyncCoverViewLoader task = null;

	/**
	 * Long press and the close icon work only when this is set; otherwise taps just open
	 * downloaded covers.
	 */
	private boolean libraryMode = false;
    private boolean editMode = false;
    
    /**
     * Picks a software or hardware layer in the constructor and decides whether text and bitmaps
     * get antialiased paints.
     */
    private boolean softwareLayer = true;
	    
	// Notification Receivers
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  // The message extra carries a publication ID as a decimal string; status changes for other
	  // publications are ignored.
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    // Get extra data included in the Intent
		String action = intent.getAction();
		String message = intent.getStringExtra("message");
		
		if (action.equals("kIssueDownloadingStatusChange")){
			if (message != null){
				int notifiedID = Integer.parseInt(message);
				if (notifiedID == getPublicationID()){
					updateDownloadButtonText();
					updateProgressForDownload(true);
				}
			}
		}else if (action.equals("kEditModeEnter")){
			// Every tile gets edit-mode broadcasts, and startWirling itself posts kEditModeEnter;
			// its guard on editMode keeps an already shaking tile from posting again.
			startWirling();
		}else if (action.equals("kEditModeExit")){
			stopWirling();
		}

	  }
	};
	
	/**
	 * Posted on ACTION_DOWN with a 500 ms delay and removed on UP or CANCEL, so it runs only if
	 * the finger stays down that long.
	 */
	Runnable mLongPressed = new Runnable() { 
        public void run() { 
        	startWirling();
        }   
	}; 

	
	private boolean coverTouched = false;

	private boolean debug = false;
	private int shadowXOffset = 2;
	private int shadowYOffset = 2;
	
	public KioskCoverView(Context context){
		super(context);
		// A ViewGroup skips onDraw unless told otherwise, and the cover is drawn there.
		setWillNotDraw(false);
		
        if (softwareLayer){
        	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }else{

        	this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        }

		
		// The download button gets this typeface in onLayout.
		buttonTP = Typeface.create("Roboto", Typeface.NORMAL);
		
		antialiasPaint.setFilterBitmap(true);
		antialiasPaint.setAntiAlias(true);
		
		debugPaint.setStyle(Paint.Style.STROKE);
		debugPaint.setStrokeWidth(1f);
		coverBGPaint.setStyle(Paint.Style.FILL);
		coverBGPaint.setColor(Color.BLACK);
		shadowCoverBGPaint.setStyle(Paint.Style.FILL);
		shadowCoverBGPaint.setColor(0x22000000);
		
		coverOverlayPaint.setStyle(Paint.Style.FILL);
		coverOverlayPaint.setColor(0xb4323232);
		
		Typeface tf = Typeface.create("Roboto", Typeface.BOLD);
		Typeface sf = Typeface.create("Roboto", Typeface.NORMAL);
			
		titlePaint.setColor(Color.WHITE);
		// These sizes hold only until onMeasure calls setScale, which resets title and subtitle
		// sizes from titleFontSize and subtitleFontSize.
		titlePaint.setTextSize(20f * scale);
		titlePaint.setTypeface(tf);
        if (softwareLayer){
            titlePaint.setAntiAlias(true);
        }
		
		subtitlePaint.setColor(0xFF888888);
		subtitlePaint.setTextSize(10f * scale);
		subtitlePaint.setTypeface(sf);
        if (softwareLayer){
            subtitlePaint.setAntiAlias(true);
        }
			
		progressTextPaint.setColor(Color.WHITE);
		progressTextPaint.setTextSize(17f * scale);
		progressTextPaint.setTypeface(sf);
        if (softwareLayer){
            progressTextPaint.setAntiAlias(true);
        }

		
		// The cover spinner is removed in setImageBitmap once a cover arrives.
		ProgressBar mSpinner = new ProgressBar(context,null,android.R.attr.progressBarStyleInverse);
		mSpinner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		mSpinner.setIndeterminate(true);
		mSpinner.setVisibility(View.VISIBLE);
		mSpinner.setTag(kSpinnerTag);
		
		// Add cover spinner
		this.addView(mSpinner);
		
		// Double check which button to add
		ProgressButton downloadButton = new ProgressButton(context);
		downloadButton.setTag(kButtonDownloadTag);
		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setOnClickListener(this);
		
		
		this.addView(downloadButton);
		
		// The detail button is added only when this resource string is exactly "true".
		String mystring = this.getResources().getString(RCustomGetter.getShowDetailButton());
		if (mystring != null && mystring.equals("true")){
			ImageButton detailButton = new ImageButton(context);
			Resources resources = context.getResources();
			detailButton.setTag(kButtonDetailTag);
			detailButton.setVisibility(View.VISIBLE);
			int resourceLupa = resources.getIdentifier("lupa", "drawable", context.getPackageName());
		    detailButton.setImageResource(resourceLupa);  
		    detailButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    // Half-transparent background, matching the alpha ProgressButton sets on its own
		    // background.
		    detailButton.getBackground().setAlpha(125);
			
			this.addView(detailButton);
		}
			
		loadBitmapClose();
	}

	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Add Receivers, while attached: onDetachedFromWindow removes them
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("kIssueDownloadingStatusChange"));
		// The same receiver is registered once per action; the single unregister in
		// onDetachedFromWindow removes all three registrations.
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("kEditModeEnter"));
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("kEditModeExit"));
	}
	
	/**
	 * Decodes the close icon unscaled at its native pixel size; onDraw stretches it into the
	 * scaled close rectangle.
	 */
	private void loadBitmapClose() {
		Resources resources = getContext().getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[32 * 1024];
		options.inDither = false;
		options.inScaled = false;
			int resourceClose = resources.getIdentifier("close", "drawable", getContext().getPackageName());
			close = BitmapFactory.decodeResource(resources, resourceClose, options);
		
	}

	protected void onDetachedFromWindow(){
		// Cancels a pending cover load so it cannot deliver a bitmap to a detached view.
		if (task != null){
			task.cancel(true);
			task = null;
		}
		LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);

		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		
		// Taps on the download button are ignored while the tile is in edit mode.
		if (v.getTag().equals(kButtonDownloadTag) && !editMode ){
			int result = DataStore.shared().downloadPublicationWithID(publicationID);
			// A result of -10 asks for confirmation before deletePublication cancels the download,
			// and 3 opens the cover; any other result does nothing here.
			if (result == -10){
				AlertDialog.Builder cancelDialog = new AlertDialog.Builder(getContext(),2);
				// Casting the context assumes the view was created with a KioskActivity.
				cancelDialog.setTitle(((KioskActivity)getContext()).getString(RCustomGetter.getTitleForWarningMessage()));
				cancelDialog.setMessage(((KioskActivity)getContext()).getString(RCustomGetter.getCancelDownloadMessage()));
				cancelDialog.setPositiveButton(((KioskActivity)getContext()).getString(RCustomGetter.getButtonOKTitle()), new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePublication();
					}
				});
				cancelDialog.setNegativeButton(((KioskActivity)getContext()).getString(RCustomGetter.getButtonCancelTitle()), null);
				cancelDialog.show();
			}else if (result == 3){
				doClickCover();
			}
		}
	}
	
	public void deletePublication(){
		DataStore.shared().cancelDownloadingForPublication(publicationID);
	}

	private void doClickCover() {
		TabletPlanetPublication publication = DataStore.shared().getPublication(publicationID);
		// Only a downloaded publication opens; other taps on the cover fall through.
		if (publication != null && publication.isDownloaded()){
			 KioskActivity kiosk = (KioskActivity)this.getContext();
			 kiosk.goToWidget(Integer.toString(publication.getId()));
		}
	}

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	boolean handled = true;
        int action = event.getAction();  

        switch(action & MotionEvent.ACTION_MASK) {  
        case MotionEvent.ACTION_DOWN:
        	
        	// Highlights the cover only when the press lands inside the cover area; onDraw then
        	// paints the overlay.
        	if (coverTouchHitTest(event.getX(),event.getY())){
        		coverTouched = true;
        		invalidate();
        	}
        	
			if (libraryMode){
                // In edit mode a press on the close icon deletes the tile and returns false; the
                // break leaves the switch so no long press is scheduled.
                if (editMode && closeTouchHitTest(event.getX(),event.getY())) {
            		deleteWidget();
            		handled = false;
            		break;
                }
                // Invoke a long press
	        	this.postDelayed(mLongPressed, 500); 
			}
        	
            break;  
			
        case MotionEvent.ACTION_CANCEL:
        	coverTouched = false;
        	invalidate();
        	
			if (libraryMode){
        		this.removeCallbacks(mLongPressed);     			
			}
        	
            break;
        case MotionEvent.ACTION_UP:
			if (libraryMode){
	    		this.removeCallbacks(mLongPressed);     			
			}
			
        	// A tap opens the cover only outside edit mode and only if the finger is lifted inside
        	// the cover area.
        	if (!editMode){       
        		if (coverTouchHitTest(event.getX(),event.getY())){
            		doClickCover();
            	}
        	}        	
        	coverTouched = false;
        	invalidate();  
        	
            break;  
        // Moves and other actions return false, so after ACTION_DOWN the view keeps the gesture
        // only through the cases handled above.
        default:
        	handled = false;
        	break;
        }  
        return handled;  
    }

	private boolean closeTouchHitTest(float x,float y) {
		// Hit area is twice the icon's size, scaled as onDraw scales the icon.
		CGRect hitTest = new CGRect(buttonXOffset * scale,buttonYOffset * scale,buttonWidth * 2 * scale,buttonHeight * 2 * scale);
		return hitTest.pointInsideRect(x,y);
	}
	
	private boolean coverTouchHitTest(float x,float y) {
		// Cover area is 300 by 210 base units from (20, 20); at scale 2.0 it spans 600 by 420
		// pixels from (40, 40).
		CGRect hitTest = new CGRect(coverBlockOffsetX * scale,coverBlockOffsetY * scale,300 * scale,210 * scale);
		return hitTest.pointInsideRect(x,y);
	}
	
	private void deleteWidget(){
        // Leaves edit mode first so the shake animation and kEditModeExit are done before the
        // tile's publication is cancelled.
        this.stopWirling();
		TabletPlanetPublication publication = DataStore.shared().getPublication(publicationID);
		if (publication != null){
			DataStore.shared().cancelDownloadingForPublication(publication);
		}

    	// Asks the library view to rebuild so the removed tile disappears.
    	DataStore.shared().postNotification("kUpdateLibraryView", null);
	}
	
    private void startWirling(){
    	// Sets editMode before posting kEditModeEnter, so when the broadcast comes back to this
    	// tile the guard stops a second start.
    	if (libraryMode && !editMode){
            editMode = true;
        	// Add animation thingy
            Animation shake = AnimationUtils.loadAnimation(getContext(), RCustomGetter.getAnimShake());
            this.startAnimation(shake);
            
        	DataStore.shared().postNotification("kEditModeEnter", Integer.toString(publicationID));	
        }
    }

	private void stopWirling(){
		if (libraryMode && editMode){
					editMode = false;
					// Redraws so onDraw no longer paints the close icon.
					this.invalidate();
					this.clearAnimation();
					
					DataStore.shared().postNotification("kEditModeExit", Integer.toString(publicationID));
		}
	}

	public void setImageBitmap(Bitmap pic) {
		// Marks the load finished. A second bitmap is ignored once one is set, so the first cover
		// stays.
		task = null;
		if (bitmap == null){
			bitmap = pic;
			// Remove spinner
			View view = this.findViewWithTag(kSpinnerTag);
			if (view != null){
				this.removeView(view);
			}
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Updated on every draw because width and height can change between layouts.
        debugRect.set(-5, -5, this.getWidth() +10,this.getHeight() +10);

        // coverRect is reused below for the overlay and the close icon, so it is reset here on
        // each draw.
        coverRect.set(coverBlockOffsetX * scale, coverBlockOffsetY * scale,300 * scale,(coverBlockOffsetY + 210) * scale);
        shadowRect.set((coverBlockOffsetX + shadowXOffset) * scale, (coverBlockOffsetY + shadowYOffset) * scale,(shadowXOffset +300) * scale,(coverBlockOffsetY + 210 + shadowYOffset) * scale);
			
		if (debug){
			canvas.drawRect(debugRect, debugPaint);
		}	
		
		// Draw order matters: shadow, black base, cover bitmap, text, overlay, then the close icon
		// on top.
		canvas.drawRect(shadowRect, shadowCoverBGPaint);
		
		canvas.drawRect(coverRect, coverBGPaint);
		
		if (bitmap != null){
			// With a null source rectangle the whole bitmap is stretched into coverRect.
			canvas.drawBitmap(bitmap, null, coverRect, softwareLayer?antialiasPaint:null);
		}

        // Baselines sit 21 and 34 base units below the title block; at scale 1 the title lands at
        // y = 253 and the subtitle at y = 266.
        canvas.drawText(title, titleBlockOffsetX * scale, (titleBlockOffsetY * scale) + (21*scale), titlePaint);
        canvas.drawText(subtitle, titleBlockOffsetX * scale, (titleBlockOffsetY * scale) + (34*scale), subtitlePaint);
		
		if (shouldDrawProgress && progressText != null){
			// The overlay rectangle is one base unit wider and taller than the cover rectangle.
			coverRect.set(coverBlockOffsetX * scale, coverBlockOffsetY * scale, 301 * scale,(coverBlockOffsetY + 211) * scale);
			canvas.drawRect(coverRect, coverOverlayPaint);
			canvas.drawText(progressText, progressTextOffsetX * scale, progressTextOffsetY * scale, progressTextPaint);
		}else if (coverTouched){
			coverRect.set(coverBlockOffsetX * scale, coverBlockOffsetY * scale, 301 * scale,(coverBlockOffsetY + 211) * scale);
			canvas.drawRect(coverRect, coverOverlayPaint);
		}
		
		if (editMode){
			coverRect.set(buttonXOffset * scale, buttonYOffset * scale, (buttonXOffset + buttonWidth) * scale,(buttonYOffset + buttonHeight) * scale);
			canvas.drawBitmap(close, null, coverRect,softwareLayer? antialiasPaint:null);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the measure specs as the size as given, and never measures the children.
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        float myWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a measured width of 640 gives scale 640 / 320 = 2.0.
        float myScale = myWidth/baseWidth;
        this.setScale(myScale);
    }

	private void setScale(float scale) {
		this.scale = scale;
		
		// Adjust Paints
		titlePaint.setTextSize(titleFontSize * scale);
		subtitlePaint.setTextSize(subtitleFontSize * scale);
		debugPaint.setStrokeWidth(2f * scale);
		
		// Passes the scale on so the button's progress bar insets scale with the tile.
		ProgressButton button = (ProgressButton) findViewWithTag(kButtonDownloadTag);
		if (button != null){
			button.setScale(scale);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverUrl(String url) {
		this.coverURL = url;
	}	
	
	public String getCoverURLRetina() {
		return coverURLRetina;
	}

	public void setCoverURLRetina(String url) {
		this.coverURLRetina = url;
	}	

	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}

	public int getPublicationID() {
		return publicationID;
	}

	public void setPublicationID(int publicationID) {
		this.publicationID = publicationID;
		// Redraws nothing here; the caller's next draw shows the refreshed progress and button
		// text.
		updateProgressForDownload(false);
		updateDownloadButtonText();
	}
	
	/**
	 * Close icon placement in base units; onDraw and closeTouchHitTest both derive their
	 * rectangles from these values.
	 */
	private int buttonXOffset = 10;
	private int buttonYOffset = 10;
	private int buttonWidth = 25;
	private int buttonHeight = 25;
	private int buttonYCorrection = 8;
	private int buttonXCorrection = 203;
	private int detailXCorrection = 173;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
			// Gone children keep their old bounds; visible ones are placed by tag, and a child
			// with an unknown tag is not laid out.
			if (child.getVisibility() == GONE){
				continue;
			}
			if (child.getTag().equals(kSpinnerTag)){
				// The cover spinner sits in a 35-unit square; at scale 2.0 that is 280..350 by
				// 220..290 pixels.
				child.layout((int)(140 * scale), (int)(110 * scale), (int)(175 * scale), (int)(145 * scale));
			}else if (child.getTag().equals(kSpinnerDownloadTag)){
				child.layout((int)(27 * scale), (int)(191 * scale), (int)(52 * scale),  (int)(236 * scale));
			}else if (child.getTag().equals(kButtonDownloadTag)){
				// Button text styling is reapplied on each layout so its pixel size follows the
				// current scale, e.g. 22 px at scale 2.0.
				child.setPadding((int)(0 * scale), (int)(7 * scale), (int)(0 * scale), (int)(0 * scale));
				
				((Button)child).setTypeface(buttonTP);
				((Button)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * scale);
				((Button)child).setTextColor(Color.WHITE);
				
				child.layout((int)(buttonXCorrection * scale), (int)((titleBlockOffsetY + buttonYCorrection) * scale), (int)((buttonXCorrection + 100) * scale),  (int)((titleBlockOffsetY + 30 + buttonYCorrection) * scale));
			}else if (child.getTag().equals(kButtonDetailTag)){
				child.setPadding((int)(7.5f * scale), (int)(7.5f * scale), (int)(7 * scale), (int)(8 * scale));
				child.layout((int)(detailXCorrection * scale), (int)((titleBlockOffsetY + buttonYCorrection) * scale), (int)((detailXCorrection + 30) * scale),  (int)((titleBlockOffsetY + 30 + buttonYCorrection) * scale));
			}
	    }
	    
	    // Starts at most one cover load at a time, always from the retina URL; setImageBitmap
	    // clears task when it completes.
	    if (bitmap == null & task == null){
	    	task = new AsyncCoverViewLoader(this);
	    	task.execute(new String[]{coverURLRetina});
	    }
	}
	
	public void updateDownloadButtonText(){
		ProgressButton button = (ProgressButton) findViewWithTag(kButtonDownloadTag);
		if (button != null){
			
			TabletPlanetPublication publication = DataStore.shared().getPublication(publicationID);
			
			// Four states in order: unknown publication, downloading (with live progress),
			// downloaded, or not yet downloaded; the last two empty the progress bar.
			if (publication == null){
				
				setButtonTextWithXMLResourceText("kOfflineButtonTitle","UNLINKED",button);
				
			}else if (publication.isDownloading()){
				
				setButtonTextWithXMLResourceText("kCancelDownloadButtonTitle","CANCEL",button);
				button.setProgress(publication.getProgress());
				
			}else if (publication.isDownloaded()){
				
				setButtonTextWithXMLResourceText("kDownloadedButtonTitle","DOWNLOADED",button);
				button.setProgress(0f);
				
			}else{
				
				setButtonTextWithXMLResourceText("kDownloadButtonTitle","DOWNLOAD",button);
				button.setProgress(0f);
				
			}
		}
	}
	
	public void updateProgressForDownload(boolean shouldInvalidate){
		TabletPlanetPublication publication = DataStore.shared().getPublication(publicationID);
		
		if (publication != null){
			// A paused download counts as not downloading here, so its overlay and spinner are
			// removed.
			if (publication.isDownloading() && !publication.isPaused()){
				shouldDrawProgress = true;
				// Example: 12.5 of 40 MB formats as "12.50 de 40.00 MB" (the decimal separator
				// follows the default locale).
				progressText = String.format("%.2f de %.2f MB", publication.getTotalDownloaded(),publication.getTotalDownloadSize());
				checkProgressSpinner(true);
			}else{
				shouldDrawProgress = false;
				progressText = null;
				checkProgressSpinner(false);
			}
			
			// If the publication is unknown nothing changes, not even the redraw.
			if (shouldInvalidate){
				invalidate();
			}
		}
	}

	private void checkProgressSpinner(boolean showing) {
		View view = (ProgressBar) findViewWithTag(kSpinnerDownloadTag);
		
		// Keeps at most one download spinner: it is added when needed and removed when not;
		// onLayout positions it by its tag.
		if (view == null){
			if (showing){
				ProgressBar mSpinner = new ProgressBar(this.getContext(),null,android.R.attr.progressBarStyleInverse);
				mSpinner.setIndeterminate(true);
				mSpinner.setVisibility(View.VISIBLE);
				mSpinner.setTag(kSpinnerDownloadTag);
				this.addView(mSpinner);
			}
		}else {
			if (!showing){
				this.removeView(view);
			}
		}
		
	}

	private void setButtonTextWithXMLResourceText(String resource,String backupText, ProgressButton button) {
		int messageID = DataStore.shared().getStringResource(resource);
		
		// A positive ID from the string lookup means a localized string exists; otherwise the
		// English fallback is shown.
		if (messageID > 0){
			button.setText(messageID);
		}else{
			button.setText(backupText);
		}
	}

	public boolean isLibraryMode() {
		return libraryMode;
	}

	public void setLibraryMode(boolean libraryMode) {
		this.libraryMode = libraryMode;
	}
}

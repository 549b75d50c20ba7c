/*
 * Shows and hides a group of child element views inside the parent section on request, with fade
 * animations and generated open and close buttons. Children are built from the element's
 * sub-elements the first time the layer opens. showLayer adds them to the parent TPSectionView and
 * hideLayer fades them out, and managedViewsOnView records whether they are currently placed.
 * Requests arrive as local broadcasts registered in onAttachedToWindow, and only messages naming
 * this element and its section act. setLayoutElement must run before the view is attached, because
 * attachment does nothing without an element, and the parent is cast to TPSectionView throughout.
 */
package com.welvovel.tabletplanet.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welvovel.ios.CGRect;
import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.widgetviewer.WidgetViewer;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;

public class TPLayoutElementFloatingView extends TPLayoutElementView {
    /**
     * When true, inScreen opens the layer by itself. When false, the layer starts closed behind
     * the open button. Set from the element's "autopopup" value, where only the exact string
     * "true" keeps it true.
     */
    private boolean autopopup                           = true;
    /**
     * True from the moment showLayer places the children until a fade-out completes or cleanUp
     * empties the list. It gates showLayer and hideLayer so that repeated calls do nothing.
     */
    private boolean managedViewsOnView                  = false;
    /**
     * Null until the first showLayer. Holds the child views, each tagged with this element's id as
     * its layer ID.
     */
    private ArrayList<TPLayoutElementViewInterface> managedViews = null;
    /**
     * Built in createButtons only when the element supplies a frame for it. Otherwise it stays
     * null and the add and remove helpers skip it.
     */
    private TPLayoutElementViewInterface openButton     = null;
    private TPLayoutElementViewInterface closeButton    = null;
    private boolean verbose                             = false;
    /**
     * In seconds: 0.8 gives an 800 ms fade-in and a fade-out of 0.25*0.8+0.4 = 0.6 s.
     */
    private float fadeTime                              = 0.8f;
    /**
     * Keeps inScreen from reopening the layer on every call. It is reset by outScreen and
     * onUnCenter.
     */
    private boolean autoshowed                          = false;

    /**
     * The message is split on "@". Two parts give layer and section, three also give the sending
     * layer, for example "L1@S2@L0", and any other count is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");

            if(action != null && message != null && element.getId() != null){
                String layerID = null;
                String senderLayerID = null;
                String sectionID = null;
                String[] components = message.split("@");
                if(components.length == 2){
                    layerID = components[0];
                    sectionID = components[1];
                }else if(components.length == 3){
                    layerID = components[0];
                    sectionID = components[1];
                    senderLayerID = components[2];
                }else{
                    return;
                }
                TPSectionView sectionView = (TPSectionView)getParent();
                if(sectionView != null && element.getId().equals(layerID) &&  sectionView.getSection().getId().equals(sectionID)){
                    // Showing also passes onCenter to the children, so that they start their own
                    // on-screen behaviour.
                    if(action.equals("RRShowLayerWithKeyNotification")){
                        if(verbose){ NSLog.log(this,"show layer:"+element.getId()); }
                        showLayer();
                        propagateOnCenter();
                    }else if(action.equals("RRHideLayerWithKeyNotification")){
                        if(verbose){ NSLog.log(this, "hide layer:"+element.getId()); }
                        hideLayer();
                    }else if(action.equals("RRReviseSublayersOpened")){
                        if(verbose){ NSLog.log(this,"hide layer:"+element.getId()); }
                        closeAllSublayers(senderLayerID);
                    }else{
                        if(verbose){ NSLog.log(this,"unknow action"); }
                    }
                }
            }
        }
    };

    public TPLayoutElementFloatingView(Context context) {
        super(context);
    }

    /**
     * Builds the children if needed. A nested layer then asks its parent layer, by broadcast, to
     * close its sibling sublayers, and a top-level layer, which has no layer ID, asks the section
     * to close its sublayers. Only after that are this layer's children added and the open button
     * swapped for the close button.
     */
    public void showLayer(){
        if(!managedViewsOnView) {
            if (verbose) {
                NSLog.log(this, "show layer primitive");
            }
            createLayoutElementViews();
            TPSectionView sectionView = (TPSectionView)getParent();
            if(getLayerID() != null) {
                DataStore.shared().postNotification("RRReviseSublayersOpened", getLayerID() + "@" + sectionView.getSection().getId() + "@" + element.getId());
            }else{
                sectionView.closeAllSublayers();
            }

            addManagedViewsToSuperView();
            addCloseButton();
        }
    }

    /**
     * Nested sublayers are closed first (a null sender means all of them), then the children fade
     * out and the close button is swapped back for the open button.
     */
    public void hideLayer(){
        if(managedViewsOnView) {
            if (verbose) {
                NSLog.log(this,"hide layer primitive");
            }
            
            closeAllSublayers(null);
            removeManagedViewsFromSuperview();
            addOpenButton();
        }
    }

    /**
     * Hides each managed child that is itself a floating layer, except the one whose element id
     * equals senderLayerID. Null hides them all.
     */
    private void closeAllSublayers(String senderLayerID) {
        if(managedViews != null){
            for(int i = 0 ; i < managedViews.size(); i++){
                TPLayoutElementViewInterface currView = managedViews.get(i);
                if(currView instanceof TPLayoutElementFloatingView){
                    TPLayoutElementFloatingView sublayer = (TPLayoutElementFloatingView)currView;
                    if(senderLayerID == null || !sublayer.getLayoutElement().getId().equals(senderLayerID)) {
                        sublayer.hideLayer();
                    }
                }
            }
        }
    }

    @Override
    public void setLayoutElement(TabletPlanetLayoutElement element) {
        if(this.element == null && element.getId() != null){
            this.element                = element;
            String autoPopupValue       = this.element.getValueForKey("autopopup");
            if(autoPopupValue != null){
                autopopup = autoPopupValue.equals("true");
            }
        }
    }


    /**
     * Needs the parent section for its id, so it runs from onAttachedToWindow. Each button is a
     * synthetic "button" element whose action string names this layer and section in the same
     * "id@section" form that the receiver parses.
     */
    private void createButtons() {
        TPSectionView sectionView = (TPSectionView)getParent();
        if(sectionView != null){
            String sectionID = sectionView.getSection().getId();
            String openButtonFrameValue                 = element.getValueForKey("openButtonFrame");
            if(openButtonFrameValue != null){
                CGRect openButtonFrame                  = new CGRect(openButtonFrameValue);
                // Button frames are offsets from the element's frame. An element at (100,50) with
                // an openButtonFrame at (10,20) puts the button at (110,70) in the section.
                openButtonFrame.x                       = element.getFrame().x + openButtonFrame.x;
                openButtonFrame.y                       = element.getFrame().y + openButtonFrame.y;
                TabletPlanetLayoutElement openButtonElement   = new TabletPlanetLayoutElement();
                openButtonElement.setAbsolutePath(element.getAbsolutePath());
                openButtonElement.setFrame(openButtonFrame);
                openButtonElement.setType("button");
                String openButtonImage = element.getValueForKey("openButton");
                if(openButtonImage != null){
                    openButtonElement.addValueForKey(openButtonImage,"normalImage");
                }
                openButtonElement.addValueForKey("showLayer|"+element.getId()+"@"+sectionID,"actionName");
                openButton = openButtonElement.getView(getContext());
            }
            
            
            String closeButtonFrameValue                = element.getValueForKey("closeButtonFrame");
            if(closeButtonFrameValue != null){
                CGRect closeButtonFrame                  = new CGRect(closeButtonFrameValue);
                closeButtonFrame.x                       = element.getFrame().x + closeButtonFrame.x;
                closeButtonFrame.y                       = element.getFrame().y + closeButtonFrame.y;
                TabletPlanetLayoutElement closeButtonElement   = new TabletPlanetLayoutElement();
                closeButtonElement.setAbsolutePath(element.getAbsolutePath());
                closeButtonElement.setFrame(closeButtonFrame);
                closeButtonElement.setType("button");
                String closeButtonImage = element.getValueForKey("closeButton");
                if(closeButtonImage != null){
                    closeButtonElement.addValueForKey(closeButtonImage,"normalImage");
                }
                closeButtonElement.addValueForKey("hideLayer|"+element.getId()+"@"+sectionID,"actionName");
                closeButton = closeButtonElement.getView(getContext());
            }
        }
    }

    /**
     * Children are created only while the list is empty. Once cleanUp has dropped all of them
     * after a full fade-out, the next show rebuilds them. Null sub-elements are skipped, and each
     * child gets onCenter right after it is created.
     */
    private void createLayoutElementViews() {
        if(managedViews == null){
            managedViews  = new ArrayList<TPLayoutElementViewInterface>();
        }
        if(managedViews.size() == 0){
            int currElementCount = element.countElements();
            for(int i = 0 ; i < currElementCount; i++){
                TabletPlanetLayoutElement currElem = element.getElementAtIndex(i);
                if(currElem != null){
                    TPLayoutElementViewInterface currView = currElem.getView(getContext());
                    currView.setLayerID(element.getId());
                    managedViews.add(currView);
                    currView.onCenter();
                }
            }
        }
        
    }

    @Override
    protected void onAttachedToWindow() {
        // The receiver is registered for three actions. A layer without autopopup shows only its
        // open button at this point.
        if(element != null){
            createButtons();
            LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("RRShowLayerWithKeyNotification"));
            LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("RRHideLayerWithKeyNotification"));
            LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter("RRReviseSublayersOpened"));
            if(!autopopup){ 
                addOpenButton();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public void inScreen() {
        if(autopopup && !autoshowed){
            autoshowed = true;
            showLayer();
        }
    }
    
    @Override
    public void outScreen() {
       autoshowed = false;
    }
    
    @Override
    public void onCenter(){
        // Acts only when the element is flagged to show on center.
        if(element.isShowOnCenter()) {
            inScreen();
        }
    }
    @Override
    public void onUnCenter(){
        // A layer without autopopup closes. An autopopup layer stays open and only passes
        // onUnCenter to its children.
        autoshowed = false;
        if(!autopopup){
            hideLayer();
        }else{
            if(managedViews != null){
                for(int i = 0 ; i < managedViews.size();i++){
                    TPLayoutElementViewInterface currView = managedViews.get(i);
                    currView.onUnCenter();
                }

            }
        }
    }

    @Override
    public void cleanUp() {
        if(managedViews != null){
            // Walks backward so that removing by index does not skip the next item.
            for(int i = managedViews.size() - 1 ; i >= 0; i--){
                TPLayoutElementViewInterface currView = managedViews.get(i);
                // Only views already detached are cleaned up and dropped here. Views still in the
                // section stay managed, so the layer can still be hidden once attached again.
                if(((View)currView).getParent() == null){
                    currView.cleanUp();
                    managedViews.remove(i);
                }
            }
            // With nothing left to manage, the flag is cleared so that showLayer can rebuild.
            if(managedViews.isEmpty()){
                managedViewsOnView = false;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver is unregistered before cleanup, so no broadcast reaches a view that is
        // being torn down.
        LocalBroadcastManager.getInstance(DataStore.shared().getAppContext()).unregisterReceiver(mMessageReceiver);
        cleanUp();
        super.onDetachedFromWindow();
    }


    private void addOpenButton() {
        // Removing the other button first leaves at most one of the two in the section. The parent
        // check avoids addView on a view that already has a parent, which Android rejects.
        removeCloseButton();
        TPSectionView sectionView = (TPSectionView)getParent();

        if(openButton != null){
            CGRect openButtonFrame = openButton.getLayoutElement().getFrame();            
            if(verbose){ NSLog.log(this, sectionView.getSection().getId()+"--> add Open button on:"+openButtonFrame.x+","+openButtonFrame.y+","+openButtonFrame.width+","+openButtonFrame.height); }
            if(((View)openButton).getParent() == null){
                sectionView.addView((View)openButton);
            }
        }
    }

    private void addCloseButton() {
        // Mirrors addOpenButton: the open button is taken out before the close button is added.
        removeOpenButton();
        TPSectionView sectionView = (TPSectionView)getParent();
        if(closeButton != null){
            CGRect closeButtonFrame = closeButton.getLayoutElement().getFrame();            
            if(verbose){ NSLog.log(this, sectionView.getSection().getId()+"--> add Open button on:"+closeButtonFrame.x+","+closeButtonFrame.y+","+closeButtonFrame.width+","+closeButtonFrame.height); }
            if(((View)closeButton).getParent() == null){
                sectionView.addView((View)closeButton);
            }
        }
    }
    
    private void removeOpenButton(){
        if (openButton != null) {
            ViewGroup parent = (ViewGroup) (((View) openButton).getParent());
            if (parent != null) {
                parent.removeView((View) openButton);
            }
        }
    }
    private void removeCloseButton(){
        if (closeButton != null) {
            ViewGroup parent = (ViewGroup) (((View) closeButton).getParent());
            if (parent != null) {
                parent.removeView((View) closeButton);
            }
        }
    }

    private void addManagedViewsToSuperView() {
        if(!managedViewsOnView) {
            // The flag is set before the animations start, so a second showLayer during the
            // fade-in does nothing.
            managedViewsOnView = true;
            TPSectionView sectionView = (TPSectionView) getParent();
            for (int i = 0; i < managedViews.size(); i++) {
                View currView = (View) managedViews.get(i);
                // Children that still have a parent are neither re-added nor re-animated. New ones
                // start transparent and fade to full opacity over fadeTime.
                if (currView.getParent() == null) {
                    currView.setAlpha(0f);
                    sectionView.addView(currView);
                    currView.animate().setDuration((long) (fadeTime * 1000)).alpha(1f)
                            .setListener(new customAnimationListener(currView) {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Each finished fade-in checks whether all the children are
                                    // fully opaque.
                                    reviseCompletedFadeIn();
                                    targetView = null;
                                }
                            });
                }
            }
            ViewParent parent = sectionView.getParent();
            if (parent != null) {
                // A WidgetViewer above the section is asked to refresh its drawing so that the new
                // children appear.
                if (parent instanceof WidgetViewer) {
                    WidgetViewer viewer = (WidgetViewer) parent;
                    viewer.refreshDraw();
                }
            }
        }
    }

    private void removeManagedViewsFromSuperview() {
        if(managedViewsOnView) {
            // Children are told they are being removed, and are uncentered, before their fade-out
            // starts.
            propagateOnUnCenter();
            for (int i = 0; i < managedViews.size(); i++) {
                final View currView = (View) managedViews.get(i);
                // With fadeTime 0.8 this gives 0.25*0.8+0.4 = 0.6 s, turned into 600 ms below.
                float closeFadeTime = ((float)0.25*fadeTime)+(float)0.4;
                currView.animate().setDuration((long) (closeFadeTime * 1000)).alpha(0f)
                        .setListener(new customAnimationListener(currView) {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Each view removes itself from whichever section holds it when
                                // its own fade ends.
                                TPSectionView sectionView = (TPSectionView) targetView.getParent();
                                if (sectionView != null) {
                                    sectionView.removeView(targetView);
                                }
                                reviseCompletedFadeOut();
                                targetView = null;
                            }
                        });
            }
        }
    }

    /**
     * Runs as each fade-out ends. Only once every child has alpha 0 does it clean up the
     * now-detached children and clear the flag, so until then showLayer stays blocked.
     */
    private void reviseCompletedFadeOut() {
        for(int i = 0 ; i < managedViews.size(); i++){
            View currView = (View) managedViews.get(i);
            if(currView.getAlpha() > 0f){
                return;
            }
        }
        cleanUp();
        managedViewsOnView = false;
    }
    
    /**
     * Any child below full opacity means a fade-in is still running.
     */
    private void reviseCompletedFadeIn() {
        for(int i = 0 ; i < managedViews.size(); i++){
            View currView = (View) managedViews.get(i);
            if(currView.getAlpha() < 1f){
                return;
            }
        }
        managedViewsOnView = true;
    }

    /**
     * Requires managedViews to be non-null, which showLayer ensures before the broadcast handler
     * calls this.
     */
    private void propagateOnCenter(){
        for(int i = 0; i < managedViews.size(); i++){
            TPLayoutElementViewInterface currView = managedViews.get(i);
            currView.onCenter();
        }
    }
    
    private void propagateOnUnCenter(){
        for(int i = 0; i < managedViews.size(); i++){
            TPLayoutElementViewInterface currView = managedViews.get(i);
            currView.removing();
            currView.onUnCenter();
        }
    }

    /**
     * Keeps the animated view so that onAnimationEnd can act on it. Setting targetView to null
     * afterwards drops the reference.
     */
    public class customAnimationListener extends AnimatorListenerAdapter {

        protected View targetView                   = null;


        public customAnimationListener(View view){
            targetView = view;
        }
    }
}

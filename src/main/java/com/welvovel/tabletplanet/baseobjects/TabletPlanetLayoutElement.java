package com.welvovel.tabletplanet.baseobjects;

import android.content.Context;
import android.view.View;

import com.welvovel.ios.CGRect;
import com.welvovel.ios.CGSize;
import com.welvovel.tabletplanet.views.TPLayoutElementAsyncImageView;
import com.welvovel.tabletplanet.views.TPLayoutElementAudio;
import com.welvovel.tabletplanet.views.TPLayoutElementButtonView;
import com.welvovel.tabletplanet.views.TPLayoutElementEmbeddedWeb;
import com.welvovel.tabletplanet.views.TPLayoutElementFloatingView;
import com.welvovel.tabletplanet.views.TPLayoutElementVectorImageView;
import com.welvovel.tabletplanet.views.TPLayoutElementView;
import com.welvovel.tabletplanet.views.TPLayoutElementViewInterface;
import com.welvovel.tabletplanet.views.TPLayoutElementYoutubeView;
import com.welvovel.tabletplanet.views.TPlayoutElementEmbeddedVideoView;
import com.welvovel.tabletplanet.widgetviewer.WidgetAdapter;
import com.welvovel.tabletplanet.widgetviewer.WidgetViewer;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe di tipo modello rappresenta un singolo elemento statico di un layout (sezione); le informazioni relativi all'elemento sono contenute nel file "layout_landscape.xml"
 * o in "layout_portrait.xml" e successivamente vengono analizzate dal parser SAX per essere memorizzate in questo tipo di oggetti. 
 * <br>E' stata creata una classe modello e non un DTO in quanto l'elemento non deve rimanere "passivo", ma come si vedrà è
 * in grado di "produrre" un oggetto di una particolare sottoclasse delle TPLayoutElementView, per occuparsi della visualizzazione dell'elemento a schermo
 * in base al tipo di elemento con cui si ha a che fare.
 */
public class TabletPlanetLayoutElement {

	private float offsetForScroll = 0.0f;
	private boolean showOnCenter = false;

	private String id = null;
	private String type = null;
	private CGRect frame = null;
	private Map<String, String> contents = null;
	private String absolutePath = null;

	private ArrayList<TabletPlanetLayoutElement> elements = null;
	private ArrayList<String> actions = null;

	public TabletPlanetLayoutElement () {
		this.contents = new HashMap<String, String>();
		this.elements = new ArrayList<TabletPlanetLayoutElement>();
	}

	/**
	 * Istanzia un oggetto della classe {@link TPLayoutElementView} responsabile della visualizzazione
	 * dell'elemento a schermo; per decidere quale particolare sottoclasse della suddetta devo istanziare
	 * si effettua un controllo leggendo il tipo di elemento.
	 * @param context il context presente in ora d'esecuzione
	 * @return oggetto in grado di visualizzare l'elemento; istanza di una particolare sottoclasse delle {@link TPLayoutElementView}
	 */

	public TPLayoutElementViewInterface getView (Context context) {
		TPLayoutElementViewInterface tplevi;

		// type must be set before getView is called, since equals is called on it directly. Any
		// type not listed below falls through to a plain TPLayoutElementView.
		if (this.type.equals("asyncLayoutImage")) {
			TPLayoutElementAsyncImageView view = new TPLayoutElementAsyncImageView(context);
			tplevi = view;
			view.setLayoutElement(this);	
			if (this.getVisibleAtLaunch())
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		} else if (this.type.equals("embeddedPDF")) {
			TPLayoutElementVectorImageView view = new TPLayoutElementVectorImageView(context);
			tplevi = view;
			view.setLayoutElement(this);	
			if (this.getVisibleAtLaunch())
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);			
		} else if (this.type.equals("embeddedFastVideo") || this.type.equals("embeddedVideo")) {
			TPlayoutElementEmbeddedVideoView view = new TPlayoutElementEmbeddedVideoView(context);
			tplevi = view;
			view.setLayoutElement(this);	
			if (this.getVisibleAtLaunch())
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		} else if (this.type.equals("audio")) {
			TPLayoutElementAudio audio = new TPLayoutElementAudio(context);
			tplevi = audio;
			audio.setLayoutElement(this);
			if (this.getVisibleAtLaunch())
				audio.setVisibility(View.VISIBLE);
			else
				audio.setVisibility(View.GONE);
		} else if (this.type.equals("button")) {
			TPLayoutElementButtonView view = new TPLayoutElementButtonView(context);
			tplevi = view;
			view.setLayoutElement(this);	
			if (this.getVisibleAtLaunch())
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);			
		}else if (this.type.equals("embeddedWeb")) { 
			// An embeddedWeb element with a youtubeID value gets the YouTube view, otherwise the
			// generic web view. Both are cast to View below, so both must be View subclasses.
			if (this.getValueForKey("youtubeID") != null) {
				tplevi = new TPLayoutElementYoutubeView(context);
			} else {
				tplevi = new TPLayoutElementEmbeddedWeb(context);
			}
			tplevi.setLayoutElement(this);
			if (this.getVisibleAtLaunch())
				((View)tplevi).setVisibility(View.VISIBLE);
			else
				((View)tplevi).setVisibility(View.GONE);			
		} else  if (this.type.equals("floatingView")) {
			// floatingView is the only branch that does not apply visibleAtLaunch, so its
			// visibility stays at the view's default.
			TPLayoutElementFloatingView view = new TPLayoutElementFloatingView(context);
			tplevi = view;
			view.setLayoutElement(this);		
		} else if (this.type.equals("scrollView")) {
						
			CGSize scrollOffset = new CGSize(this.getValueForKey("scrollOffset"));
			CGSize scrollSize = new CGSize(this.getValueForKey("scrollSize"));
			
			TabletPlanetSectionForScroll section = new TabletPlanetSectionForScroll();
			// A scrollView needs at least one child. The first child is the scrolled content: it
			// is renamed to this id plus "_contentView" and shown centred.
			TabletPlanetLayoutElement elementChild = this.getElementAtIndex(0);
			elementChild.setId(this.getId() + "_contentView");
			elementChild.setShowOnCenter(true);
			section.setId(this.getId() + "_sectionView");	
			// The vertical offset handed to the content is frame y, plus this element's own
			// offsetForScroll, plus scrollOffset.height. For example, 100 + 50 + 20 gives 170.
			section.setLayoutElement(elementChild, this.getFrame().y + this.getOffsetForScroll() + scrollOffset.height);
						
			String widgetDir = DataStore.shared().getDirForPublicationWithID(14);
			// The wrapping widget holds only this one section, whose layout is built in memory
			// rather than read from XML.
			TabletPlanetWidget widget = new TabletPlanetWidget();
			widget.setBaseDir(widgetDir);
			widget.addSection(section);
			WidgetAdapter adapter = new WidgetAdapter(context, widget);
			WidgetViewer mDocView = new WidgetViewer(context);
			// Scrolling is turned off on an axis when the content is not larger than the frame on
			// that axis. For example, a scrollSize width of 800 in a 1024-wide frame gives no
			// horizontal scroll.
			if (scrollSize.width <= this.frame.width) {
				mDocView.scrollHorizontal = false;
			}
			
			if (scrollSize.height <= this.frame.height) {
				mDocView.scrollVertical = false;
			}
			
			// Minimum and maximum height are both pinned to the frame height, so the viewer keeps
			// exactly the element's height.
			mDocView.maxHeight = (int) this.getFrame().height;
			mDocView.minHeight = (int) this.getFrame().height;
			
			mDocView.setLayoutElement(this);
			mDocView.setAdapter(adapter);
			mDocView.setInitialOffset(scrollOffset);
			
			tplevi = mDocView;	
		} else {
			TPLayoutElementView view =  new TPLayoutElementView(context);
			tplevi = view;
			view.setLayoutElement(this);
			if (this.getVisibleAtLaunch())
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		}
		return tplevi;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * The path is pushed down recursively, so the whole subtree shares one path. Children added
	 * later do not receive it.
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
		Iterator<TabletPlanetLayoutElement> iter = elements.iterator();
		while (iter.hasNext()) {
			TabletPlanetLayoutElement currElem = iter.next();
			currElem.setAbsolutePath(absolutePath);
		}
	}

	/**
	 * Only direct children of type embeddedPDF or scrollView receive the amount, and it replaces
	 * their previous offset rather than adding to it. floatingView children pass it on to their
	 * own children, and other types are left alone. Every child must have a non-null type.
	 */
	public void addOffsetForScrollItems(float amount) {
		Iterator<TabletPlanetLayoutElement> iter = elements.iterator();
		while (iter.hasNext()) {
			TabletPlanetLayoutElement currElem = iter.next();
			if (currElem.getType().equals("embeddedPDF")) {
				currElem.setOffsetForScroll(amount);
			} else if (currElem.getType().equals("scrollView")) {
				currElem.setOffsetForScroll(amount);
			} else if (currElem.getType().equals("floatingView")) {
				currElem.addOffsetForScrollItems(amount);
			} 
		}		
	}	

	public float getOffsetForScroll() {
		return offsetForScroll;
	}

	public void setOffsetForScroll(float offsetForScroll) {
		this.offsetForScroll = offsetForScroll;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public CGRect getFrame() {
		return frame;
	}
	public void setFrame(CGRect frame) {
		this.frame = frame;
	}
	public void setFrame(String string) {
		this.frame = new CGRect(string);
	}

	/**
	 * Returns null when no action was ever added or when index is past the end.
	 */
	public String getActionAtIndex (int index) {
		String action = null;
		// Veriifico che non sto cercando di prendere azioni inesistenti
		if (actions != null && index < actions.size()) 
			action = actions.get(index);

		return action;
	} 

	/**
	* Conta il numero di azioni presenti per il layoutelement
	* @return numero di azioni presenti
	*/
	public int countActions () {
		return actions == null ? 0 : actions.size();
	}

	/**
	 * In base alla chiave specificata, memorizza il valore 
	 * @param value il valore da inserire
	 * @param key la chiave
	 */
	public void addValueForKey (String value, String key) {				
		// "actionName" values are appended in order to actions, duplicates and nulls included,
		// instead of going into contents. key must not be null, because equals is called on it
		// first. For other keys, a repeated key overwrites the earlier value and a null value is
		// dropped.
		if (key.equals("actionName"))  {
			if (actions == null) 
				actions = new ArrayList<String>();
			actions.add(value);
		} else {
			if (value != null && key != null) 
				contents.put(key, value);		
		}
	}

	/**
	 * Metodo in grado di fornire, a partire dalla chiave, il giusto valore da memorizzare
	 * @param key la chiave corrispondente al valore che voglio
	 * @return il valore contenuto oppure "null" se non esiste nessun valore associato
	 */
	public String getValueForKey (String key) {
		return this.contents.get(key);
	}

	/**
	 * A missing key means visible. Any value other than exactly "true" (case-sensitive) means
	 * hidden.
	 */
	public boolean getVisibleAtLaunch() {		
		String value = this.getValueForKey("visibleAtLaunch");
		if (value != null)
			return value.equals("true");		
		else
			return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * In grado di aggiungere un tipo particolare <i>TabletPlanetLayoutElement</i> ad un altro  <i>TabletPlanetLayoutElement</i> (come elementi interni a quello "padre")
	 * @param element l'elemento da aggiungere
	 */
	public void addElement(TabletPlanetLayoutElement element) {
		if (element != null)
			this.elements.add(element);
	}

	/**
	 * Restituisce l'elemento all'indice specificato
	 * @param index indice
	 * @return elemento trovato
	 */
	public TabletPlanetLayoutElement getElementAtIndex (int index) {
		// An index at or beyond the size returns null, while a negative index still throws from
		// ArrayList.
		if (index >= this.elements.size())
			return null;
		return this.elements.get(index);
	}

	/**
	 * Conta il numero di elementi contenuti 
	 * @return numero di elementi
	 */
	public int countElements () {
		return elements == null ? 0 : this.elements.size();
	}

	public boolean isShowOnCenter() {
		return showOnCenter;
	}

	public void setShowOnCenter(boolean showOnCenter) {
		this.showOnCenter = showOnCenter;
	}

}

package com.welvovel.tabletplanet.baseobjects;

import com.welvovel.tabletplanet.xml.TPWidgetParser;
import com.welvovel.tpviewer.core.DataStore;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Classe di tipo modello che rappresenta un <b>widget TabletPlanet</b>; le informazioni relative al widget sono contenute nel file <b>main.xml</b>
 * (oppure <b>publication.xml</b>, a seconda del tipo di navigazione),
 * il quale viene successivamente analizzato dal parser SAX per venir memorizzate in questo tipo di oggetto.
 * <br> Le stringhe <i>xmlFormatVersion</i>, <i>id</i>, <i>title</i>, <i>description</i>, <i>allowedOrientation</i> e <i>baseDir</i> rappresentano le informazioni relative
 * al widget in generale; <b>baseDir</b> in particlare indica la cartella di destinazione del widget all'interno del filesystem.
 * <br>Le variabili <b>showToolBar</b> e <b>statusBarVisible</b> indicano al device se bisogna visualizzare la statusbar e la toolbar.
 */

public class TabletPlanetWidget  {

	// Informazioni relative al widget
	private String xmlFormatVersion = null;
	private String id = null;
	private String title = null;
	private String description = null;
	private String allowedOrientation = null;
	private String baseDir = null;
	/**
	 * The toolbar and the status bar are both hidden unless the parsed XML turns them on.
	 */
	private boolean toolbar = false;
	private boolean statusbar = false;

	// Lista di sezioni presenti all'interno del widget (indice del widget).
	private ArrayList<TabletPlanetSection> sections = null ;


	public static TabletPlanetWidget createFromDir (String dir) {
		TabletPlanetWidget widget = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			TPWidgetParser parser = new TPWidgetParser();
			DataStore ds = DataStore.shared();
	
			String xmlPath = ds.getNavigationType() == DataStore.Navigation.EXPLORER ? "file://" + dir + "/main.xml" : "file://" + dir + "/publication.xml";
			sp.parse(xmlPath, parser);
						
			widget = parser.getWidget();			
			// Sections build their own directory from this value in
			// TabletPlanetSection.getAbsoluteDir, where every "/sections/" segment is collapsed.
			// baseDir must therefore be set before loadLayouts.
			widget.setBaseDir(dir + "/sections");
			widget.loadLayouts();						
		}  catch (Exception e) {
			widget = null;
		} 
		
		return widget;
	}

	public TabletPlanetWidget() {
		// The list is created here and never set to null, so sectionCount starts at 0.
		this.sections = new ArrayList<TabletPlanetSection>();
	}
	
	public void loadLayouts() {
		Iterator<TabletPlanetSection> iter = this.sections.iterator();
		while (iter.hasNext()) {
			TabletPlanetSection currSec = iter.next();
			// The back-reference must be set before loadLayouts, since a section finds its
			// directory only through its widget.
			currSec.setWidget(this);
			currSec.loadLayouts();
		}
	}

	/**
	 * Aggiunge la sezione specificata in input alla lista di sezioni del widget
	 * @param section sezione da aggiungere alla lista
	 */
	public void addSection(TabletPlanetSection section) {
		// Null sections are ignored. Duplicates are kept.
		if (section != null)
			this.sections.add(section);
	}

	/**
	 * Conta il numero di sezioni presenti all'interno del widget
	 * @return il numero di sezioni
	 */
	public int sectionCount() {
		return this.sections.size();
	}
	
	/**
	 * Permette di ottenere l'intera lista di sezioni a parte da chiamate di sectionAtIndex
	 * @return l'intera lista di ccezioni
	 */
	public ArrayList<TabletPlanetSection> getSections() {
		// This returns the widget's own list, not a copy, so changes made to it change the
		// widget's sections.
		return this.sections;
	}

	/**
	 * Permette, conoscendo l'indice, di prelevare un sezione particolare dall'indice
	 * @return l'instanza della sezione oppure null se l'indice specificato è fuori dal range
	 */
	public TabletPlanetSection sectionAtIndex(int index) {
		// Returns null for an index at or beyond sectionCount. A negative index still throws from
		// ArrayList.
		return index < sectionCount() ? this.sections.get(index) : null;
	}

	/**
	 * Permette di reperire l'indice di una particolare sezione
	 * @param searchID idenitificativo della sezione
	 * @return l'indice della sezione trovata oppure -1 se non viene trovata nessuna sezione
	 */
	public int indexOfSectionWithID(String searchID) {
		// This is a linear scan, and when IDs repeat the first match wins. Sections without an id
		// are skipped, and a null searchID never matches, so it returns -1.
		int index = -1; 
		int size = this.sectionCount();
		for (int i = 0; i < size; i++) {
			TabletPlanetSection currSection = sections.get(i);
			String idSection = currSection.getId();
			if (idSection != null && idSection.equals(searchID)) {
				index = i;
				break;
			}
		}
		return index;	
	}

	/**
	 * Restituisce il numero di versione del formato xml con cui è stato realizzato il widget
	 * @return versione formato xml
	 */
	public String getXmlFormatVersion() {
		return xmlFormatVersion;
	}
	
	/**
	 * Modifica il numero di versione del formato xml con cui è stato realizzato il widget
	 * @param xmlFormatVersion nuova versione del formato xml
	 */
	public void setXmlFormatVersion(String xmlFormatVersion) {
		this.xmlFormatVersion = xmlFormatVersion;
	}

	/**
	 * Restituisce l'identificativo univoco del widget
	 * @return identificativo univoco del widget
	 */
	public String getWidgetID() {
		return id;
	}

	/**
	 * Modifica l'id univoco del widget
	 * @param widgetID nuovo id del widget
	 */
	public void setWidgetID(String widgetID) {
		this.id = widgetID;
	}

	/**
	 * Restituisce il titolo del widget
	 * @return il titolo del widget
	 */
	public String getWidgetTitle() {
		return title;
	}

	/**
	 * Modifica il titolo del widget
	 * @param widgetTitle il nuovo titolo del widget
	 */
	public void setWidgetTitle(String widgetTitle) {
		this.title = widgetTitle;
	}

	/**
	 * Restituisce la descrizione del widget
	 * @return la descrizione del widget
	 */
	public String getWidgetDescription() {
		return description;
	}

	/**
	 * Modifica la descrizione del widget
	 * @param widgetDescription la nuova descrizione del widget
	 */
	public void setWidgetDescription(String widgetDescription) {
		this.description = widgetDescription;
	}

	/**
	 * Restituisce l'orientamento in cui è possibile visualizzare il widget (landscape, portrait o entrambi)
	 * @return controllo a stringa per l'orientamento in cui è possibile visualizzare il widget
	 */
	public String getAllowedOrientation() {
		return this.allowedOrientation;
	}

	/**
	 * Modifica l'orientamento in cui è possibile visualizzare il widget 
	 * @param allowedOrientation orientamento in cui è possibile visualizzare il widget
	 */
	public void setAllowedOrientation(String allowedOrientation) {
		this.allowedOrientation = allowedOrientation;
	}

	/**
	 * restituisce il percorso, all'interno del file system, a partire da cui è possibile accedere al widget
	 * @return il percorso del widget all'interno del file system
	 */
	public String getBaseDir() {
		return baseDir;
	}

	/**
	 * Modifica il percorso all'interno del file system a partire da cui è possibile accedere al widget
	 * @param baseDir il percorso del file system
	 */
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * Indica se è necessario visualizzare la toolbar
	 * @return <b>true</b> se la toolbar deve essere visualizzata, <b>false</b> altrimenti.
	 */
	public boolean isShowToolBar() {
		return toolbar;
	}

	/**
	 * Modifica il valore <i>ShowToolBar</i> che indica la necessità di visualizzare la toolbar.
	 * @param showToolBar il nuovo valore da attribuire al showToolBar
	 */
	public void setShowToolBar(boolean showToolBar) {
		this.toolbar = showToolBar;
	}

	/**
	 * Resituisce il valore "statusBarVisible" che indica la necessità di visualizzare la statusbar.
	 * @return <b>true</b> se la statusbar deve essere visualizzata, <b>false</b> altrimenti.
	 */
	public boolean isStatusBarVisible() {
		return statusbar;
	}

	/**
	 * Modifica il valore "statusBarVisible" che indica la necessità di visualizzare la statusbar.
	 * @param statusBarVisible il nuovo valore da attribuire al statusBarIsVisible.
	 */
	public void setStatusBarVisible(boolean statusBarVisible) {
		this.statusbar = statusBarVisible;
	}
	
}

/*
 * Builds a TabletPlanetWidget from widget XML as a SAX handler. currentTag holds the innermost
 * recognized container, and characters() gathers the text of the open tag. endElement applies that
 * text through setters chosen by container and tag name, then steps back to the parent container.
 * Each "section" creates a TabletPlanetSection that is filled from its "sectionData" and appended
 * to the widget when the section closes. Read getWidget() after parsing and call resetTempData()
 * before reusing the handler.
 */
package com.welvovel.tabletplanet.xml;

import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TPWidgetParser extends DefaultHandler {

	private static final String WIDGET_TAG = "widget";

	private static final String WIDGET_DATA_TAG = "widgetData";

	private static final String SECTIONS_TAG = "sections";
	
	private static final String SECTION_TAG = "section";

	private static final String SECTION_DATA_TAG = "sectionData";

	private boolean insideElement = false;

	private String currentValue = null;

	/**
	 * Innermost recognized container; leaf tags such as "id" leave it unchanged, so their end tags
	 * are handled by their container's branch.
	 */
	private String currentTag = null;

	private TabletPlanetWidget widget = null;
	
	/**
	 * Section being filled between its start and end tags; null outside a section.
	 */
	private TabletPlanetSection currentSection = null;

	public TabletPlanetWidget getWidget() {
		return widget;
	}

	public void resetTempData() {

		widget = null;
		currentTag = null;
		currentValue = null;

		currentSection = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		insideElement = true;
		// Cleared so each tag's text starts empty.
		currentValue = null;

		if (localName.equals(WIDGET_TAG)) {

			currentTag = WIDGET_TAG;

			// A second "widget" start tag would replace the widget built so far.
			widget = new TabletPlanetWidget();

		} else if (localName.equals(WIDGET_DATA_TAG)) {

			currentTag = WIDGET_DATA_TAG;

		} else if (localName.equals(SECTIONS_TAG)) {

			currentTag = SECTIONS_TAG;

		} else if (localName.equals(SECTION_TAG)) {

			currentTag = SECTION_TAG;

			currentSection = new TabletPlanetSection();

		} else if (localName.equals(SECTION_DATA_TAG)) {

			currentTag = SECTION_DATA_TAG;

		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// End tags seen before the "widget" start tag are ignored.
		if (widget == null)
			return;

		insideElement = false;

		// Direct children of "widget": only "id" and "typeVersion" are read; other leaves are
		// ignored.
		if (currentTag.equals(WIDGET_TAG)) {
			if (localName.equals(WIDGET_TAG)) {
				currentTag = null;
				currentValue = null;
				return;
			} else if (localName.equals("id")) {
				widget.setWidgetID(currentValue);
			} else if (localName.equals("typeVersion")) {
				widget.setXmlFormatVersion(currentValue);
			}
		} else if (currentTag.equals(WIDGET_DATA_TAG)) {

			if (localName.equals(WIDGET_DATA_TAG)) {
				// Back to WIDGET_TAG so that "sections" or the widget's own leaves can follow.
				currentTag = WIDGET_TAG;
				currentValue = null;
				return;
			} else if (localName.equals("navigation")) {
				// The text is passed on unparsed.
				widget.setAllowedOrientation(currentValue);
			} else if (localName.equals("toolBar")) {
				// Only the exact, case-sensitive text "true" turns this on; any other text, even
				// with surrounding whitespace, or none gives false.
				widget.setShowToolBar("true".equals(currentValue));
			} else if (localName.equals("issueTitle")) {
				widget.setWidgetTitle(currentValue);
			} else if (localName.equals("statusBar")) {
				// The same exact "true" test as toolBar applies.
				widget.setStatusBarVisible("true".equals(currentValue));
			} else if (localName.equals("description")) {
				widget.setWidgetDescription(currentValue);
			}

		} else if (currentTag.equals(SECTIONS_TAG)) {
			if (localName.equals(SECTIONS_TAG)) {
				// Closing "sections" returns to the widget level.
				currentTag = WIDGET_TAG;
				currentValue = null;
				return;
			}
		} else if (currentTag.equals(SECTION_TAG)) {
			if (localName.equals(SECTION_TAG)){
				currentTag = SECTIONS_TAG;
				// A section is added only when its closing tag arrives, so sections keep document
				// order; a section that had no "sectionData" is still added, with its fields
				// unset.
				widget.addSection(currentSection);
				currentSection = null;
				currentValue = null;
				return;
			}
		} else if (currentTag.equals(SECTION_DATA_TAG)) {
			
			if (localName.equals(SECTION_DATA_TAG)) {
				// Back to SECTION_TAG so that the section's closing tag appends it.
				currentTag = SECTION_TAG;
				currentValue = null;
				return;
			} else if (localName.equals("id")) {

				if (currentSection != null)
					currentSection.setId(currentValue);

			} else if (localName.equals("title")) {

				if (currentSection != null)
					currentSection.setTitle(currentValue);

			} else if (localName.equals("baseDir")) {

				if (currentSection != null)
					currentSection.setBaseDir(currentValue);

			} else if (localName.equals("description")) {

				if (currentSection != null)
					currentSection.setDescription(currentValue);

			} else if (localName.equals("category")) {

				if (currentSection != null)
					currentSection.setCategory(currentValue);
			} else if (localName.equals("pageScroll")) {

				// Only the exact text "true" enables page scrolling.
				if (currentSection != null)
					currentSection.setPageScroll("true".equals(currentValue));
			}
		}
		// Cleared so this leaf's text does not carry over to the next end tag.
		currentValue = null;

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (insideElement) {
			// SAX may split one text node across calls, so the pieces are concatenated.
			if (currentValue == null) {
				currentValue = new String(ch, start, length);
			} else {
				currentValue = currentValue + new String(ch, start, length);
			}
		}
	}

}

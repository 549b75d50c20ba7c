/*
 * Builds a TabletPlanetLayout from layout XML as a SAX handler. startElement records the innermost
 * recognized container tag in currentTag and creates the layout or element objects. characters()
 * gathers the open tag's text, and endElement passes that text to setters chosen by container and
 * tag name, then steps currentTag back to the parent container. Nested "elements" layers are
 * tracked with a stack of owner elements. Set the absolute path before parsing, read getLayout()
 * afterwards, and call resetTempData() before reusing the handler.
 */
package com.welvovel.tabletplanet.xml;

import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayout;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TPLayoutParser extends DefaultHandler {

	private static final String LAYOUT_TAG = "layout";

	private static final String LAYOUT_DATA_TAG = "layoutData";

	private static final String LAYER_ELEMENTS_TAG = "elements";

	private static final String ELEMENT_TAG = "element";

	private static final String ELEMENT_DATA_TAG = "elementData";

	private static final String ELEMENT_CONTENTS_TAG = "contents";

	private static final String ELEMENT_IMAGE = "image";

	/**
	 * True from a start tag until the next end tag; characters() collects text only while it is
	 * set, so whitespace between a closing tag and the next opening tag is dropped.
	 */
	private boolean insideElement = false;

	/**
	 * Text gathered for the innermost open tag; it stays null when the tag had no text, and
	 * setters then receive null.
	 */
	private String currentValue = null;

	/**
	 * Innermost recognized container, one of the tag constants. Leaf tags such as "type" or "id"
	 * leave it unchanged, so their end tags are dispatched by the container they sit in. It is
	 * null before the layout starts and after it ends.
	 */
	private String currentTag = null;

	private TabletPlanetLayout layout = null;

	/**
	 * Element being filled; null right after a layer opens, until the layer's first child element
	 * starts.
	 */
	private TabletPlanetLayoutElement currentElement = null;

	/**
	 * Owners of the layers currently open, with the innermost on top; it is created on first push
	 * and stays null when the document has no layers.
	 */
	private Stack<TabletPlanetLayoutElement> layerElementStack = null;

	/**
	 * Copied into the layout when the "layout" start tag is seen, so it must be set before
	 * parsing.
	 */
	private String absoutePath = null;

	public TabletPlanetLayout getLayout() {
		return layout;
	}

	/**
	 * Clears the parse state between documents, layers left open included; the absolute path is
	 * kept.
	 */
	public void resetTempData() {

		layout = null;
		currentTag = null;
		currentValue = null;

		currentElement = null;
		layerElementStack = null;
	}

	public String getAbsoutePath() {
		return absoutePath;
	}

	public void setAbsoutePath(String absoutePath) {
		this.absoutePath = absoutePath;
	}

	/**
	 * Gets the current Element we're currently editing, if any
	 * 
	 * @return TabletPlanetLayoutElement
	 */
	private TabletPlanetLayoutElement getCurrentElement() {
		// When no element is being filled, falls back to the owner of the innermost open layer,
		// and returns null when neither exists.
		return currentElement == null ? (emptyLayerStack() ? null : getCurrentLayerElement()) : currentElement;
	}

	private boolean emptyLayerStack() {

		// A stack that was never created counts as empty.
		return layerElementStack == null ? true : layerElementStack.isEmpty();
	}

	private Stack<TabletPlanetLayoutElement> getLayerStack() {
		if (layerElementStack == null)
			layerElementStack = new Stack<TabletPlanetLayoutElement>();

		return layerElementStack;
	}

	/**
	 * Gets the current Layer TabletPlanetLayoutElement
	 */
	private TabletPlanetLayoutElement getCurrentLayerElement() {

		// Both callers check emptyLayerStack() first, so the stack exists here.
		return layerElementStack.isEmpty() ? null : layerElementStack.peek();

	}

	/**
	 * Pops out current layer element
	 */
	private TabletPlanetLayoutElement popCurrentLayerElement() {

		return layerElementStack.isEmpty() ? null : layerElementStack.pop();

	}

	/**
	 * Adds a TabletPlanetLayoutElement to a stack for later append (possibly a
	 * layer)
	 * 
	 * @param element
	 */
	private void addLayoutElementToStack(TabletPlanetLayoutElement element) {

		// getLayerStack() creates the stack on the first push.
		getLayerStack().push(element);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		insideElement = true;
		// Cleared so each tag's text starts fresh, which also discards text a parent collected
		// before this child.
		currentValue = null;

		if (localName.equals(LAYOUT_TAG)) {

			currentTag = LAYOUT_TAG;

			layout = new TabletPlanetLayout();
			layout.setAbsolutePath(absoutePath);

		} else if (localName.equals(LAYOUT_DATA_TAG)) {

			currentTag = LAYOUT_DATA_TAG;

		} else if (localName.equals(LAYER_ELEMENTS_TAG)) {

			currentTag = LAYER_ELEMENTS_TAG;

			// Beginning of a layer!

			// check if we're in another layer
			if (currentElement != null) {
				// The enclosing element becomes the owner of this layer; each child is attached to
				// it when that child closes.
				addLayoutElementToStack(currentElement);
			}

			// Cleared so the owner is not overwritten in place; the next "element" start creates
			// the first child.
			currentElement = null;

		} else if (localName.equals(ELEMENT_TAG)) {

			currentTag = ELEMENT_TAG;

			// Any element still held here is replaced; an owner survives only because it was
			// pushed when its layer started.
			currentElement = new TabletPlanetLayoutElement();
		} else if (localName.equals(ELEMENT_DATA_TAG)) {

			currentTag = ELEMENT_DATA_TAG;

		} else if (localName.equals(ELEMENT_CONTENTS_TAG)) {

			currentTag = ELEMENT_CONTENTS_TAG;

		} else if (localName.equals(ELEMENT_IMAGE)) {

			currentTag = ELEMENT_IMAGE;

		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// End tags seen before any "layout" start tag, or after its end tag, are ignored.
		if (layout == null || currentTag == null)
			return;

		insideElement = false;

		// Dispatch is on the container first, then on the closing tag's name.
		if (currentTag.equals(LAYOUT_TAG)) {

			if (localName.equals(LAYOUT_TAG)) {
				currentTag = null;
				currentValue = null;
				return;
			}

		} else if (currentTag.equals(LAYER_ELEMENTS_TAG)) {

			// Closing a layer pops its owner. The owner becomes currentElement again so its own
			// "element" end tag adds it to the layout, or to its parent layer when there is one.
			if (localName.equals(LAYER_ELEMENTS_TAG)) {

				// End of a layer!

				// pop layer element
				TabletPlanetLayoutElement childElement = popCurrentLayerElement();

				currentElement = childElement;

				// The layer sat inside its owner's "contents", so parsing resumes in that
				// container, and the next "contents" end tag steps back to ELEMENT_TAG.
				currentTag = ELEMENT_CONTENTS_TAG;
				currentValue = null;

			}

			// Any other end tag in this state is ignored and does not clear currentValue; the next
			// start tag clears it.
			return;

		} else if (currentTag.equals(LAYOUT_DATA_TAG)) {

			if (localName.equals(LAYOUT_DATA_TAG)) {
				currentTag = LAYOUT_TAG;
				currentValue = null;
				return;
			} else if (localName.equals("type")) {
				// Layout fields are stored as the raw, untrimmed text.
				layout.setType(currentValue);
			} else if (localName.equals("visibleArea")) {
				layout.setVisibleArea(currentValue);
			} else if (localName.equals("size")) {
				layout.setSize(currentValue);
			} else if (localName.equals("pageThumb")) {
				layout.setPageThumb(currentValue);
			} else if (localName.equals("background")) {
				layout.setBackgroundColor(currentValue);
			}

		} else if (currentTag.equals(ELEMENT_TAG)) {

			if (localName.equals(ELEMENT_TAG)) {

				currentTag = LAYOUT_TAG;

				// Trace for element A whose "contents" hold a layer with element B: opening
				// "elements" pushes A; B closes with A on top, so A.addElement(B) runs and the
				// state returns to LAYER_ELEMENTS_TAG; closing "elements" pops A back into
				// currentElement; closing A's "element" finds the stack empty and adds A to the
				// layout.
				if(emptyLayerStack()) {
					layout.addLayoutElement(currentElement);
				} else {
					getCurrentLayerElement().addElement(currentElement);
					// Replaces the LAYOUT_TAG set above so that further siblings and the layer's
					// closing tag are handled in the layer state.
					currentTag = LAYER_ELEMENTS_TAG;
				}

				currentElement = null;
				currentValue = null;

				return;
			}

		} else if (currentTag.equals(ELEMENT_DATA_TAG)) {

			if (localName.equals(ELEMENT_DATA_TAG)) {
				// Back to ELEMENT_TAG so that "contents" or the element's closing tag can follow.
				currentTag = ELEMENT_TAG;
				currentValue = null;
				return;
			} else if (localName.equals("id")) {

				// When no element is open, for example "elementData" placed directly inside a
				// layer, getCurrentElement() sends the value to the layer's owner.
				if (getCurrentElement() != null)
					getCurrentElement().setId(currentValue);

			} else if (localName.equals("type")) {

				if (getCurrentElement() != null)
					getCurrentElement().setType(currentValue);

			} else if (localName.equals("frame")) {

				if (getCurrentElement() != null)
					getCurrentElement().setFrame(currentValue);
			}

		} else if (currentTag.equals(ELEMENT_CONTENTS_TAG)) {
			if (localName.equals(ELEMENT_CONTENTS_TAG)) {
				currentTag = ELEMENT_TAG;
				currentValue = null;
				return;
			} else {

				// Every other child of "contents" is stored with its tag name as the key, value
				// first: <text>Hi</text> calls addValueForKey("Hi", "text").
				if (getCurrentElement() != null)
					getCurrentElement().addValueForKey(currentValue, localName);

			}
		} else if (currentTag.equals(ELEMENT_IMAGE)) {
			if (localName.equals(ELEMENT_IMAGE)) {
				currentTag = ELEMENT_CONTENTS_TAG;
				currentValue = null;
				return;
			} else {

				// Only "hi" and "lo" children are kept, each under its own tag name; other
				// children of "image" are dropped.
				if (localName.equals("hi")) {

					if (currentElement != null)
						currentElement.addValueForKey(currentValue, localName);

				} else if (localName.equals("lo")) {

					if (currentElement != null)
						currentElement.addValueForKey(currentValue, localName);
				}
			}
		}
		// Cleared so this leaf's text cannot be picked up by the next end tag.
		currentValue = null;

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// SAX may deliver one text node in several calls, so the pieces are appended: "Hel" then
		// "lo" give "Hello".
		if (insideElement) {
			if (currentValue == null) {
				currentValue = new String(ch, start, length);
			} else {
				currentValue = currentValue + new String(ch, start, length);
			}
		}
	}

}

package com.welvovel.tpviewer.xml;

import static org.junit.Assert.*;

import com.welvovel.ios.CGRect;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayout;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetSection;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetWidget;
import com.welvovel.tabletplanet.xml.TPLayoutParser;
import com.welvovel.tabletplanet.xml.TPWidgetParser;
import com.welvovel.tpviewer.baseObjects.TabletPlanetApp;
import com.welvovel.tpviewer.baseObjects.TabletPlanetDownload;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.store.BackendStoreItemsParser;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	private static final String APP = "<app><id>1</id><idBundle>7</idBundle><platform>2</platform><domain>evoque</domain>"
		+ "<publications><publication><id>101</id><idBundle>7</idBundle><title>Spring</title><subtitle>March</subtitle>"
		+ "<price>0</price><baseUrl>http://h/issues/101</baseUrl><publicationDate>2026-03-01</publicationDate>"
		+ "<resources><resource><id>5</id><idPublication>101</idPublication><key>cover.portrait</key>"
		+ "<url>http://h/issues/101/cover.png</url><type>png</type><retina>true</retina></resource></resources>"
		+ "</publication><publication><id>102</id><title>Summer</title></publication></publications></app>";

	@Test
	public void theKioskResponseGivesTheAppItsIssuesAndTheirCovers() throws Exception {
		TabletPlanetApp app = parse(new KioskServerResponse(), APP).getApp();
		assertEquals("evoque", app.getDomain());
		assertEquals(2, app.getPublications().length);
		TabletPlanetPublication spring = app.getPublicationWithID(101);
		assertEquals("Spring", spring.getTitle());
		assertEquals("http://h/issues/101", spring.getBaseUrl());
		Calendar date = Calendar.getInstance();
		date.setTime(spring.getPublicationDate());
		assertEquals(2026, date.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
		assertEquals("http://h/issues/101/cover.png", spring.getCoverURL(false));
		assertEquals("http://h/issues/101/cover@2x.png", spring.getRetinaCoverURL(false));
		assertNull(spring.getCoverURL(true));
	}

	@Test(expected = NumberFormatException.class)
	public void aMalformedNumberStopsTheParse() throws Exception {
		parse(new KioskServerResponse(), APP.replace("<id>102</id>", "<id>1o2</id>"));
	}

	@Test
	public void theGroupsResponseGivesTheMagazines() throws Exception {
		TabletPlanetApp app = parse(new GroupsServerResponse(), "<groups><id>1</id><domain>evoque</domain>"
			+ "<group><id>1</id><idBundle>7</idBundle><name>Monthly</name><description>d</description><active>true</active>"
			+ "<anonymous>false</anonymous><downloads>3</downloads></group>"
			+ "<group><id>2</id><name>Specials</name><active>TRUE</active></group></groups>").getApp();
		JSONObject magazines = app.getMagazinesAsJSON();
		assertEquals(2, magazines.getJSONArray("magazines").length());
		JSONObject monthly = magazines.getJSONArray("magazines").getJSONObject(0);
		assertEquals("Monthly", monthly.getString("name"));
		assertTrue(monthly.getBoolean("active"));
		assertFalse(monthly.getBoolean("anonymous"));
		assertEquals(3, monthly.getInt("downloads"));
		assertFalse(magazines.getJSONArray("magazines").getJSONObject(1).getBoolean("active"));
	}

	@Test
	public void theStoreItemsAreTheBackendsResources() throws Exception {
		BackendStoreItemsParser parser = parse(new BackendStoreItemsParser(), "<resources><resource><id>1</id><url>evoque.monthly</url>"
			+ "<name>One month for %@</name><type>subs</type></resource><resource><id>2</id><url>evoque.yearly</url></resource></resources>");
		assertEquals(2, parser.getStoreItems().size());
		assertEquals("evoque.monthly", parser.getStoreItems().get(0).getUrl());
		assertEquals("One month for %@", parser.getStoreItems().get(0).getName());
		assertEquals("subs", parser.getStoreItems().get(0).getType());
	}

	private static final String WIDGET = "<widget><id>101</id><typeVersion>1</typeVersion><widgetData><navigation>both</navigation>"
		+ "<toolBar>true</toolBar><issueTitle>Spring</issueTitle><statusBar>false</statusBar><description>d</description></widgetData>"
		+ "<sections><section><sectionData><id>s1</id><title>Cover</title><baseDir>sections/s1</baseDir><category>Opening</category>"
		+ "<pageScroll>true</pageScroll><contentLength>3072</contentLength></sectionData></section>"
		+ "<section><sectionData><id>s2</id><title>Inside</title><baseDir>sections/s2</baseDir><pageScroll>false</pageScroll>"
		+ "<contentLength>1024</contentLength></sectionData></section></sections></widget>";

	@Test
	public void theIssueXMLGivesTheSectionsToDownloadAndTheirSizes() throws Exception {
		ArrayList<TabletPlanetDownload> downloads = parse(new PublicationDownloadsFileParser("http://h/issues/101"), WIDGET).getDownloads();
		assertEquals(2, downloads.size());
		assertEquals("s1", downloads.get(0).getId());
		assertEquals(3072, downloads.get(0).getSize());
		assertEquals("http://h/issues/101/s1.tar", downloads.get(0).getDownloadURL());

		TabletPlanetPublication issue = new TabletPlanetPublication();
		issue.setId(101);
		issue.setDownloads(downloads);
		issue.setAmountDownloaded(1024);
		assertEquals(0.25f, issue.getProgress(), 0f);
		assertEquals(4096 / 1024f / 1024f, issue.getTotalDownloadSize(), 0f);
		JSONObject json = issue.toJSON();
		assertEquals(4096, json.getInt("jsbTotalSize"));
		assertEquals("0", json.getString("jsbDownloaded"));
		assertEquals(2, json.getJSONArray("downloads").length());
		downloads.get(0).setDownloaded(true);
		downloads.get(1).setDownloaded(true);
		assertEquals("1", issue.toJSON().getString("jsbDownloaded"));
	}

	@Test
	public void theWidgetParserReadsTheIssueAndItsSections() throws Exception {
		TabletPlanetWidget widget = parse(new TPWidgetParser(), WIDGET).getWidget();
		assertEquals("101", widget.getWidgetID());
		assertEquals("Spring", widget.getWidgetTitle());
		assertTrue(widget.isShowToolBar());
		assertFalse(widget.isStatusBarVisible());
		assertEquals(2, widget.sectionCount());
		assertEquals(1, widget.indexOfSectionWithID("s2"));
		assertEquals("Opening", widget.sectionAtIndex(0).getCategory());
		assertTrue(widget.sectionAtIndex(0).isPageScroll());
		assertFalse(widget.sectionAtIndex(1).isPageScroll());
	}

	@Test
	public void aWidgetsSectionCanBeSerialized() throws Exception {
		TabletPlanetWidget widget = parse(new TPWidgetParser(), WIDGET).getWidget();
		TabletPlanetSection section = widget.sectionAtIndex(0);
		section.setWidget(widget);
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(section);
	}

	@Test
	public void aLayerInsideALayerAndALayoutInsideAnotherElementAreRead() throws Exception {
		TPLayoutParser parser = new TPLayoutParser();
		TabletPlanetLayout layout = parse(parser, "<document><layout><elements>"
			+ "<element><elementData><id>outer</id><type>floatingView</type></elementData><contents><elements>"
			+ "<element><elementData><id>inner</id><type>floatingView</type></elementData><contents><elements>"
			+ "<element><elementData><id>deep</id><type>button</type></elementData></element>"
			+ "</elements></contents></element>"
			+ "</elements></contents></element></elements></layout></document>").getLayout();
		assertEquals(1, layout.getLayoutElements().size());
		TabletPlanetLayoutElement outer = layout.getLayoutElements().get(0);
		assertEquals(1, outer.countElements());
		TabletPlanetLayoutElement inner = outer.getElementAtIndex(0);
		assertEquals("inner", inner.getId());
		assertEquals("deep", inner.getElementAtIndex(0).getId());
	}

	@Test
	public void theLayoutParserNestsLayersAndReadsFrames() throws Exception {
		TPLayoutParser parser = new TPLayoutParser();
		parser.setAbsoutePath("/issue/s1");
		TabletPlanetLayout layout = parse(parser, "<layout><layoutData><type>page</type><size>{768, 1024}</size>"
			+ "<background>#FFFFFF</background></layoutData><elements>"
			+ "<element><elementData><id>page</id><type>asyncLayoutImage</type><frame>{{0, 0}, {768, 1024}}</frame></elementData>"
			+ "<contents><image><hi>page.png</hi></image></contents></element>"
			+ "<element><elementData><id>layer</id><type>floatingView</type><frame>{{10.5, 20}, {300, 200}}</frame></elementData>"
			+ "<contents><visibleAtLaunch>false</visibleAtLaunch><elements>"
			+ "<element><elementData><id>inner</id><type>button</type><frame>{{1, 2}, {3, 4}}</frame></elementData>"
			+ "<contents><actionName>hideLayer|layer</actionName></contents></element>"
			+ "</elements></contents></element></elements></layout>").getLayout();
		assertEquals(768f, layout.getSize().width, 0f);
		assertEquals("#FFFFFF", layout.getBackgroundColor());
		assertEquals(2, layout.getLayoutElements().size());
		assertEquals("page.png", layout.getLayoutElements().get(0).getValueForKey("hi"));

		TabletPlanetLayoutElement layer = layout.getLayoutElements().get(1);
		CGRect frame = layer.getFrame();
		assertTrue(frame.rectEquals(new CGRect(10.5f, 20f, 300f, 200f)));
		assertFalse(layer.getVisibleAtLaunch());
		TabletPlanetLayoutElement inner = layer.getElementAtIndex(0);
		assertEquals("inner", inner.getId());
		assertEquals("hideLayer|layer", inner.getActionAtIndex(0));
		assertEquals("/issue/s1", inner.getAbsolutePath());
	}
}

package com.belrobex.simplistic_rss;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads an RSS 2.0 feed and reads its items in feed order. Elements outside an item (the
 * channel's own title, link, description) are ignored.
 */
public class RssReader extends DefaultHandler {

	private String feedUrl;
	private List<RssItem> items;
	private RssItem item;
	private StringBuilder text = new StringBuilder();

	public RssReader(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	// Throws when the feed can't be downloaded or parsed; an HTTP error status throws too.
	public List<RssItem> getItems() throws Exception {
		items = new ArrayList<RssItem>();
		InputStream in = new URL(feedUrl).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		} finally {
			in.close();
		}
		return items;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals("item"))
			item = new RssItem();
		// The item's image URL: an enclosure of an image type.
		else if (item != null && qName.equals("enclosure") && attributes.getValue("type") != null
				&& attributes.getValue("type").startsWith("image"))
			item.setImageUrl(attributes.getValue("url"));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (item == null)
			return;
		String value = text.toString().trim();
		if (qName.equals("item")) {
			items.add(item);
			item = null;
		} else if (qName.equals("title"))
			item.setTitle(value);
		else if (qName.equals("link"))
			item.setLink(value);
		else if (qName.equals("description"))
			item.setDescription(value);
		else if (qName.equals("content:encoded"))
			item.setContent(value);
		else if (qName.equals("pubDate"))
			item.setPubDate(value);
		else if (qName.equals("author"))
			item.setAuthor(value);
	}
}

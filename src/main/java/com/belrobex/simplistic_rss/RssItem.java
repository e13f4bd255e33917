/*
 * Holds one feed entry's text fields and finds a thumbnail for it, showing it in an ImageView
 * through an ImageLoader. setImageInView tries sources in turn: a stored image URL, the first
 * image in the description HTML, then the content HTML, and finally images in the linked web page.
 * The page is downloaded by a background task that calls back into setImage on the UI thread. When
 * every source comes up empty, checkedImageBefore is set so later calls stop searching.
 */
package com.belrobex.simplistic_rss;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;

import com.ImageLoader.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RssItem {
	String title;
	String link;
	String description;
	String content;
	String pubDate;
	String author;
	String imageUrl;
	/**
	 * Becomes true once every image source failed, so setImageInView won't parse the HTML or
	 * download the page again; only a stored imageUrl bypasses it.
	 */
	boolean checkedImageBefore = false;
	/**
	 * Set once getTitle has decoded the title's HTML, so the decoding runs only once per title.
	 */
	boolean checkedTitleHTMLBefore = false;

	public RssItem() {
		super();
	}

	public String getDescription()
	{
		return description;
	}

	public String getContent()
	{
		return content;
	}

	/**
	 * The view's tag must be non-null, because it is compared with this item's title before any
	 * image is displayed.
	 */
	public void setImageInView(ImageLoader imageLoader, ImageView imageView, String startString, String endString)
	{
		if(this.imageUrl != null && !this.imageUrl.isEmpty()) {
			// Compares against the raw title field, which holds the decoded text only after
			// getTitle has run once.
			if(imageView.getTag().toString().equals(this.title))
				imageLoader.DisplayImage(imageUrl, imageView);
		}
		else {
			// When no URL is stored yet, this starts the search through description, content and
			// page HTML.
			if(!checkedImageBefore)
				setImageInViewFromDescriptionHTML(imageLoader, imageView, startString, endString);
		}
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Lazily turns HTML in the title into plain text, for example "Tom &amp; Jerry" becomes "Tom &
	 * Jerry", and keeps the result in place.
	 */
	public String getTitle() {
		if(!checkedTitleHTMLBefore) {
			if(this.title != null && !this.title.isEmpty())
				this.title = Html.fromHtml(this.title).toString();
			checkedTitleHTMLBefore = true;
		}
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getPubDate() {
		return pubDate;
	}

	/**
	 * Parses pubDate with the legacy java.util.Date(String) constructor.
	 */
	public Date getPublishDate() {
		return new Date(pubDate);
	}

	public String getAuthor() {
		return author;
	}


	public void setLink(String link) {
		this.link = link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		// Clears the flag so the new title is decoded on the next getTitle call.
		this.checkedTitleHTMLBefore = false;
		this.title = title;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Content is consulted only when the description is non-empty but has no image; with an empty
	 * description this returns null even if content has an image.
	 */
	private String getImageUrlFromDescriptionHTML() {
		String imageUrlFromDescription = null;
		if(description != null && !description.isEmpty()) {
			Spanned htmlSpan = Html.fromHtml(description);
			ImageSpan[] images = htmlSpan.getSpans(0, htmlSpan.length(), ImageSpan.class);
			if(images.length < 1) {
				if(content != null) {
					htmlSpan = Html.fromHtml(content);
					images = htmlSpan.getSpans(0, htmlSpan.length(), ImageSpan.class);
					if(images.length >= 1)
						imageUrlFromDescription = images[0].getSource();
				}

			}
			else
				imageUrlFromDescription = images[0].getSource();
		}
		return imageUrlFromDescription;
	}

	private void setImageInViewFromDescriptionHTML(ImageLoader imageLoader, ImageView imageView, String startString, String endString) {
		// With no description, the search goes straight to the linked web page and skips content.
		if(description == null || description.isEmpty()) {
			setImageInViewFromWebPageHTML(imageLoader, imageView, startString, endString);
			return;
		}

		Spanned htmlSpan = Html.fromHtml(description);
		ImageSpan[] images = htmlSpan.getSpans(0, htmlSpan.length(), ImageSpan.class);

		if(images.length < 1) {
			if(content != null && !content.isEmpty()) {
				htmlSpan = Html.fromHtml(content);
				images = htmlSpan.getSpans(0, htmlSpan.length(), ImageSpan.class);
				setImage(images, imageLoader, imageView, true, startString, endString);
			}
			else
				setImageInViewFromWebPageHTML(imageLoader, imageView, startString, endString);
		}
		else
			setImage(images, imageLoader, imageView, true, startString, endString);
	}

	/**
	 * Takes the first image with a non-empty source; with none, it either falls back to
	 * downloading the page or marks the search finished, depending on the flag.
	 */
	private void setImage(ImageSpan[] images, ImageLoader imageLoader , ImageView imageView, boolean callSetImageInViewFromWebPageHTML, String startString, String endString) {
		for (ImageSpan img : images){
			if(img.getSource() != null && !img.getSource().isEmpty()){
				this.imageUrl = img.getSource();
				break;
			}
		}
		// A URL found here stays stored, so later setImageInView calls display it directly.
		if(imageUrl != null && !imageUrl.isEmpty()) {
			if(imageView.getTag().toString().equals(this.title))
				imageLoader.DisplayImage(this.imageUrl, imageView);
		}
		else if(callSetImageInViewFromWebPageHTML)
			setImageInViewFromWebPageHTML(imageLoader, imageView, startString, endString);
		else
			checkedImageBefore = true;
	}

	private String getImageUrlFromWebPageHTML() {
		return null;
	}

	/**
	 * Downloads the item's link in the background, then looks for an image in the part of the page
	 * between startString and endString.
	 */
	private class DownloadWebPage extends AsyncTask<Void, Void, Void> {

		ImageLoader imageLoader;
		ImageView imageView;
		int error = 1;
		String errorMessage = "";
		String responseText;
		String startString = "";
		String endString = "";
		String htmlPage = "";

		public DownloadWebPage(ImageLoader imageLoader, ImageView imageView, String startString, String endString)
		{
			this.imageLoader = imageLoader;
			this.imageView = imageView;
			this.startString = startString;
			this.endString = endString;
		}

		@Override
		protected void onPreExecute()
		{

		}

		// downloads the linked web page
		protected Void doInBackground(Void... arg)
		{
			// Reads the outer item's link field when the task runs, not when it was created.
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(link);

			try {
				HttpResponse response = client.execute(request);
				InputStream in = response.getEntity().getContent(); //Get the data stream
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				// Lines are joined with no separator, so markup split across lines is glued
				// together.
				while((line = reader.readLine()) != null)
					str.append(line);
				in.close();
				htmlPage = str.toString();
			} catch (IOException e) {
				// On failure htmlPage stays empty, which onPostExecute treats as no image.
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread, so it may touch the ImageView and the outer item's state.
			if(htmlPage == null || htmlPage.isEmpty())
				checkedImageBefore = true;
			else {
				Spanned htmlSpan = Html.fromHtml(extractPageContentFromHtml(htmlPage, startString, endString));
				ImageSpan[] images = htmlSpan.getSpans(0, htmlSpan.length(), ImageSpan.class);
				// Passing false stops setImage from starting another download when the page has no
				// image.
				setImage(images, imageLoader, imageView, false, startString, endString);
			}
			super.onPostExecute(result);
		}
	}

	private void setImageInViewFromWebPageHTML(ImageLoader imageLoader, ImageView imageView, String startString, String endString) {
		if(link == null || link.isEmpty())
			checkedImageBefore = true;
		else {
			DownloadWebPage task = new DownloadWebPage(imageLoader, imageView, startString, endString);
			task.execute();
		}

	}

	// returns the part between startString and endString, or the whole page if startString is not found
	private String extractPageContentFromHtml(String htmlPage, String startString, String endString) {
		String[] extractedHtml = null;
		// split treats startString and endString as regular expressions. For "a<b>X</b>c" with
		// "<b>" and "</b>", the first split gives "a" and "X</b>c", and the second gives "X". If
		// endString is absent, everything after startString is returned.
		extractedHtml = htmlPage.split(startString, 2);
		if(extractedHtml.length < 2)
			return extractedHtml[0];
		extractedHtml = extractedHtml[1].split(endString);
		return extractedHtml[0];
	}
}

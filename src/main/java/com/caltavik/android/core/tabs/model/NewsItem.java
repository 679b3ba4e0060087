/*
 * Holds one news entry as plain strings (title, description, summary, link, image URL and
 * publication date), and toString yields only the title.
 */
package com.caltavik.android.core.tabs.model;

//class that holds the News Item...
public class NewsItem {

	private String title;
	private String description;
	private String summary;
	private String linkURL;
	private String imageUrl;
	private String pubDate;

	
	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		// Every setter but setLinkURL trims surrounding whitespace, so it needs a non-null
		// argument; trim on null throws NullPointerException.
		this.pubDate = pubDate.trim();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl.trim();
	}

	@Override
	public String toString() {
		return this.title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title.trim();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description.trim();
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary.trim();
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String url) {
		// The link is stored exactly as given, with no trimming.
		this.linkURL = url;
	}
}

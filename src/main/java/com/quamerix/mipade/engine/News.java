package com.quamerix.mipade.engine;

/**
 * A wall news item, read by ActWall.loadNews.
 */
public class News {
	private int id;
	private String name;
	private String description;
	private String imageUrl;
	private String date;
	private String link;
	private String action;
	private String category;

	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	/** yyyy-MM-dd */
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }

	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }

	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }

	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
}

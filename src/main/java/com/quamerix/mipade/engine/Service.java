package com.quamerix.mipade.engine;

/**
 * A wall service button, read by ActWall.loadServices.
 */
public class Service {
	private int id;
	private String name;
	private String imageUrl;
	private String link;
	private String action;
	private String kiosk;
	private String mag;
	private String page;

	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }

	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }

	public String getKiosk() { return kiosk; }
	public void setKiosk(String kiosk) { this.kiosk = kiosk; }

	public String getMag() { return mag; }
	public void setMag(String mag) { this.mag = mag; }

	public String getPage() { return page; }
	public void setPage(String page) { this.page = page; }
}

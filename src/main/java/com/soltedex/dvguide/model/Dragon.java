/*
 * Plain record of a dragon as DatabaseManager builds it: id, name, elements and incubation time in
 * seconds, compared by id alone.
 */
package com.soltedex.dvguide.model;

import java.util.List;

public class Dragon {
	private int id, incubationTime;
	private boolean featured, limited, expired;
	private String featuredDate, name, iconUrl, eggUrl;
	/**
	 * Holds the very list passed to setElements, not a copy, and is null until that setter is
	 * called.
	 */
	private List<Element> elements;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public void setFeatured(boolean featured) { this.featured = featured; }
	public void setFeaturedDate(String featuredDate) { this.featuredDate = featuredDate; }
	public void setLimited(boolean limited) { this.limited = limited; }
	public void setExpired(boolean expired) { this.expired = expired; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public void setEggUrl(String eggUrl) { this.eggUrl = eggUrl; }
	public int getIncubationTime() { return incubationTime; }
	public void setIncubationTime(int incubationTime) { this.incubationTime = incubationTime; }
	public List<Element> getElements() { return elements; }
	public void setElements(List<Element> elements) { this.elements = elements; }

	/** Two dragons with the same id are the same dragon: the spinners find a preset parent by it. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Dragon && ((Dragon) o).id == id;
	}

	/**
	 * Returns the id, so dragons that equals treats as the same also hash alike.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/** The spinners' rows show the name. */
	@Override
	public String toString() {
		// Null when no name was set.
		return name;
	}
}

/*
 * Read-only advertisement record: identity, text, image and link, click and exposure counters,
 * creation time as preformatted text, and status as both an AdStatus and a display label.
 */
package com.telnevex.iorder.model;

public class ADItem {
	private Integer id;
	private String name;
	private String description;
	private String image;
	private String url;
	private Long clickQuantity;
	private Long exposureQuantity;
	private String creationTimeString;
	private String statusLabel;
	private AdStatus status;
	private Boolean enable;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public Long getClickQuantity() {
		return clickQuantity;
	}

	public Long getExposureQuantity() {
		return exposureQuantity;
	}

	public String getCreationTimeString() {
		return creationTimeString;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public AdStatus getStatus() {
		return status;
	}

	/**
	 * Returns the wrapper Boolean, which stays null when unset. Unboxing it in a condition then
	 * throws NullPointerException.
	 */
	public Boolean isEnable() {
		return enable;
	}
}

package com.talmelia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the pay server describes it: {"sku":…, "title":…, "price":…}.
 */
public class SkuDetails {
	private final String json;
	private final String sku;
	private final String title;
	private final String price;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		json = jsonSkuDetails;
		sku = o.getString("sku");
		title = o.getString("title");
		price = o.getString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getOriginJsonData() {
		return json;
	}
}

/*
 * Holds one table row's data, filled either by Gson from its @Expose fields or through setters. It
 * also offers ordering, image lookup and access to the row's actions. Image lookups go to the
 * ImageSet when one is present and fall back to the thumbnail URL otherwise. Rows can be ordered
 * two ways: compareTo orders by numeric position, highest first, and TIMESTAMP_ORDER orders by
 * date. createGsonBuilder makes Gson fill this existing instance instead of creating a new one.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import adapters.ExtraTypeAdapter;

/**
 * Stores information for a table row.
 */
public class TableRow implements Comparable<TableRow>
{

	private static final int HASH_CODE_EMPTY = 0;

	/**
	 * Orders rows by date, oldest first; a row without a date counts as time zero.
	 */
	static final Comparator<TableRow> TIMESTAMP_ORDER = new Comparator<TableRow>() {
		public int compareTimestamps(TableRow row1, TableRow row2) {

			if(row1 == null || row2 == null)
				Log.e("TableRow", "Timestamp Comparator found null TableRow");        	

			// A missing date becomes 0, so undated rows sort before any row dated after the epoch.
			long rowStamp1 = (row1.getDate() == null) ? 0 : row1.getDate().getTime();
			long rowStamp2 = (row2.getDate() == null) ? 0 : row2.getDate().getTime();

			if(rowStamp1 < rowStamp2) 
				return -1;
			else if(rowStamp1 == rowStamp2)
				return 0;
			else 
				return 1;
		}

		@Override
		public int compare(TableRow object1, TableRow object2) {
			return compareTimestamps(object1, object2);
		}
	};

	@Expose private Date date;
	@Expose private String timeZone;
	@Expose private boolean allDay = false;
	/**
	 * This field is read from and written to JSON under the key "title"; alternative and sapId
	 * below are renamed the same way.
	 */
	@Expose() @SerializedName("title") private String name = null;
	@Expose() @SerializedName("subtitle") private String alternative;
	@Expose @SerializedName("sapid") public String sapId;
	@Expose public List<ActionHandler> actions;
	@Expose private String position = null;
	private URL thumbnailUrl;
	@Expose private ImageSet images;

	private int hashCode = HASH_CODE_EMPTY;

	/**
	 * The new row gets the fields listed here. The actions list is shared by reference, so changes
	 * to its contents show in both rows.
	 */
	public TableRow copy(){
		TableRow newRow = new TableRow();
		newRow.name = name;
		newRow.alternative = alternative;
		newRow.actions = actions;
		newRow.position = position;
		newRow.date = date;
		newRow.allDay = allDay;
		newRow.timeZone = timeZone;
		newRow.thumbnailUrl = thumbnailUrl;
		return newRow;
	}

	public GsonBuilder createBaseGsonBuilder() {
		// Only fields marked @Expose take part in Gson conversion, so thumbnailUrl and hashCode
		// are never read from or written to JSON.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ExtraTypeAdapter.FACTORY);
	}

	public GsonBuilder createGsonBuilder() {
		// Deserializes into this instance instead of creating a new row
		return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<TableRow>() {

			@Override
			public TableRow createInstance(Type type) {
				// Gson calls this whenever it needs a TableRow, so fromJson with this builder
				// fills this row's fields rather than a fresh object.
				return TableRow.this;
			}

		});
	}

	public List<ActionHandler> getActions() {
		return actions;
	}

	public String getAlternative() {
		return alternative;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Returns the first action handler.
	 */
	public ActionHandler getHandler()
	{
		// Returns null when the list is missing or empty.
		if(actions != null && actions.size() > 0){
			return actions.get(0);
		}

		return null;
	}

	public String getName() {
		return name;
	}

	public ImageSet.ImageSpec getOptimalImageSpec(int device, int layout, String density) {
		// Without an ImageSet, this returns a fresh spec that carries only the thumbnail URL,
		// which may itself be null.
		if (images != null) {
			return images.getOptimalImageSpec(device, layout, density);
		}
		ImageSet.ImageSpec spec = new ImageSet.ImageSpec();
		spec.url = thumbnailUrl;
		return spec;
	}

	public String getOptimalKey(int device, int layout, String density) {
		return images != null ? images.getOptimalKey(device, layout, density) : null;
	}

	public URL getOptimalUrl(int device, int layout, String density) {
		// This uses the same fallback as getOptimalImageSpec: the ImageSet's best URL when
		// present, otherwise thumbnailUrl.
		return images != null ? images.getOptimalUrl(device, layout, density) : thumbnailUrl;
	}

	public String getPosition() {
		return position;
	}

	public SharingData getSharingData(){

		List<ActionHandler> actions = getActions();
		if(actions != null && actions.size() > 0){
			// The first ShareHandler in list order wins; a row without one returns null.
			for(ActionHandler action : actions){
				if(action instanceof ShareHandler){
					SharingData data = new SharingData();
					data.setFromShareHandler((ShareHandler) action);
					return data;
				}
			}
		}

		return null;
	}

	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public int intPosition()
	{
		// Position is stored as a string and converted on every call; compareTo depends on this
		// value.
		return TextUtil.parseIntOrZero(position);
	}

	public boolean isAllDay() {
		return allDay;
	}

	/**
	 * Clears the fields so this object can be reused. Position becomes an empty string, not null,
	 * and images and sapId keep their values.
	 */
	public void reuse(){
		name = null;
		alternative = null;
		actions = null;
		position = "";
		date = null;
		timeZone = null;
		allDay = false;
		thumbnailUrl = null;
	}

	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}

	public void setAssetKey(String assetKey) {

		// Null or empty keys return here, before any ImageSet is created.
		if(!StringUtils.isNotEmpty(assetKey)){
			return;
		}
		if(images == null){
			images = new ImageSet();
		}
		// An existing image spec is left as it is
		Iterator<ImageSet.ImageSpec> iterator = images.iterator();
		if (iterator.hasNext()) {
			assetKey.equals(iterator.next().imageCacheKey);
		} else{
			// A new spec holding the key as its image cache key is added only when the ImageSet
			// has no spec yet.
			ImageSet.ImageSpec spec = new ImageSet.ImageSpec();
			spec.imageCacheKey = assetKey;
			images.add(spec);
		}
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Sets the first action handler.
	 */
	public void setHandler(ActionHandler handler)
	{
		// If the list has elements, element 0 is replaced; otherwise the handler is inserted. For
		// example, [A, B] becomes [H, B], and a null list becomes [H].
		if(actions == null){
			actions = new ArrayList<ActionHandler>();
		}
		else if(actions.size() > 0){
			actions.remove(0);
		}

		actions.add(0, handler);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setThumbnailUrl(URL thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public String toString() {
		// This may return null, since name starts as null.
		return name;
	}

	@Override
	public int compareTo(TableRow another)
	{
		// A null other row, or a zero position on either side as intPosition reports it, returns
		// 1.
		if(another == null || intPosition() == 0 || another.intPosition() == 0){
			return 1;
		}

		// Higher positions sort first: for positions 3 and 1 this returns -1, so the row at 3
		// comes before the row at 1.
		if(intPosition() > another.intPosition()){
			return -1;
		}
		else if(intPosition() == another.intPosition()){
			return 0;
		}

		return 1;
	}

}

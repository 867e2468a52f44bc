/*
 * Keeps the state of a multi-tile photo project. It holds an ordered list of PTItem tiles, each
 * bound to a CartItem or shown as an add placeholder, on a grid whose size, slot points and growth
 * rules come lazily from a LayoutTemplate looked up by templateId. Adding, replacing, swapping and
 * removing photos edit both this tile list and the Cart singleton; most of these paths then call
 * rebuildPreviewList and saveToStorage, which writes the full JSON to an internal file named from
 * the tile uuid. In singlerow preview mode a second list of copies lays the tiles out in one row,
 * each copy remembering its real grid point as its offset, and point lookups translate through it.
 * Counts left at zero are filled from the template on first read, so a new template takes effect
 * by zeroing them.
 */
package com.alnoro.jallator.project.tile;

import android.content.Intent;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.BaseProject;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// PT Project for multi tile
public class PTProject extends BaseProject implements Parcelable {
	/**
	 * Tag used for the ScreenLog.debug output in mapItemsToEmptySlots.
	 */
	private static final String logTag = "PTProject";

	/**
	 * Rebuilds a project through the protected Parcel constructor; copy() passes this CREATOR to
	 * DeviceUtils.copy.
	 */
	public static final Creator<PTProject> CREATOR = new Creator<PTProject>() {
		@Override
		public PTProject createFromParcel(Parcel in) {
			return new PTProject(in);
		}

		@Override
		public PTProject[] newArray(int size) {
			return new PTProject[size];
		}
	};

	/**
	 * Preview layout: normal shows the tile grid as it is, while singlerow shows filled tiles and
	 * then placeholders in one row, built by rebuildPreviewList.
	 */
	public enum EPreivewMode implements Parcelable {
		normal,
		singlerow;

		public static final Creator<EPreivewMode> CREATOR = new Creator<EPreivewMode>() {
			@Override
			public EPreivewMode createFromParcel(Parcel in) {
				// Parcels carry the ordinal, so reordering or inserting constants changes what
				// existing parcels decode to, and an ordinal out of range throws
				// ArrayIndexOutOfBoundsException.
				return EPreivewMode.values()[in.readInt()];
			}

			@Override
			public EPreivewMode[] newArray(int size) {
				return new EPreivewMode[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	}

	/**
	 * Grid tiles in list order, each with a position and either a cart item or the add-placeholder
	 * flag; insertPhoto also uses this list as its lock object.
	 */
	private ArrayList<PTItem> items = new ArrayList<>();
	/**
	 * Tiles taken off a standard layout by removeItem; their position is set to UNSET_POINT before
	 * they are moved here.
	 */
	private ArrayList<PTItem> hiddenItems = new ArrayList<>();
	/**
	 * Names the storage file through getProjectFileName; reset sets it to null.
	 */
	private String tileUuid;
	private String tileVersion = "1.0";
	private String templateId;
	/**
	 * These five counts use 0 to mean not yet known, and their getters then fill them from the
	 * template.
	 */
	private int maxTilesCount;
	private int rowCountOriginal;
	private int colCountOriginal;
	/**
	 * Live grid size, grown by insertPhoto, swapItems, expandGrid and computeNextPoint as tiles
	 * are added beyond the template's original counts.
	 */
	private int rowCount;
	private int colCount;
	/**
	 * Copied lazily from the template while false, so a stored false is checked against the
	 * template again on every read.
	 */
	private boolean isStandard = false;
	private boolean showAddPlaceholder = false;
	/**
	 * Growth directions such as "right" and "down", read by computeNextPoint and
	 * computeRightPoint.
	 */
	private ArrayList<String> addTileRules = new ArrayList<>();
	/**
	 * Ordered slot points of the template; mapItemsToPoints gives them to tiles by list index.
	 */
	private ArrayList<Point> tilePoints = new ArrayList<>();
	private boolean showPureAddFourTiles = false;
	private PTProject.EPreivewMode previewMode = PTProject.EPreivewMode.normal;
	/**
	 * Copies of tiles for singlerow mode; rebuildPreviewList clears and recopies them from items,
	 * so changes made only to a copy are lost on the next rebuild.
	 */
	private ArrayList<PTItem> previewItems = new ArrayList<>();
	private boolean basedOnRecord = false;

	/**
	 * Each new project gets a random uuid and so writes to its own storage file.
	 */
	public PTProject() {
		tileUuid = UUID.randomUUID().toString();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a change to one side must
	 * be mirrored on the other, or every later field is read from the wrong bytes.
	 */
	protected PTProject(Parcel in) {
		items = new ArrayList<>();
		in.readTypedList(items, PTItem.CREATOR);
		hiddenItems = new ArrayList<>();
		in.readTypedList(hiddenItems, PTItem.CREATOR);
		tileUuid = in.readString();
		tileVersion = in.readString();
		templateId = in.readString();
		maxTilesCount = in.readInt();
		rowCountOriginal = in.readInt();
		colCountOriginal = in.readInt();
		rowCount = in.readInt();
		colCount = in.readInt();
		isStandard = in.readByte() != 0;
		showAddPlaceholder = in.readByte() != 0;
		addTileRules = new ArrayList<>();
		in.readStringList(addTileRules);
		tilePoints = new ArrayList<>();
		in.readTypedList(tilePoints, Point.CREATOR);
		showPureAddFourTiles = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
		dest.writeTypedList(hiddenItems);
		dest.writeString(tileUuid);
		dest.writeString(tileVersion);
		dest.writeString(templateId);
		dest.writeInt(maxTilesCount);
		dest.writeInt(rowCountOriginal);
		dest.writeInt(colCountOriginal);
		dest.writeInt(rowCount);
		dest.writeInt(colCount);
		dest.writeByte((byte) (isStandard ? 1 : 0));
		dest.writeByte((byte) (showAddPlaceholder ? 1 : 0));
		dest.writeStringList(addTileRules);
		dest.writeTypedList(tilePoints);
		dest.writeByte((byte) (showPureAddFourTiles ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public PTProject copy() {
		return DeviceUtils.copy(this, PTProject.CREATOR);
	}

	/**
	 * Returns null when no file can be read for this uuid, e.g. for a project never saved;
	 * otherwise loadFromJson replaces the constructor's random uuid with the stored one.
	 */
	public static PTProject loadWithUUID(String uuid) {
		String fileName = getProjectFileName(uuid);

		JSONObject obj = JsonFiles.getJSONFormInternalStorage(PurpleRainApp.getLastInstance(),fileName);
		if (obj != null) {
			PTProject project = new PTProject();
			project.loadFromJson(obj, false);
			return project;
		}

		return null;
	}

	/**
	 * Missing keys give optString's empty string, optInt's 0 and optBoolean's false, and zero
	 * counts are then fetched from the template on first read. Each list is cleared before
	 * filling, so loading replaces rather than merges; the preview mode field keeps its current
	 * value.
	 */
	private void loadFromJson(JSONObject obj, boolean bCopyPlaceholder) {

		tileUuid = obj.optString("tile_uuid");
		tileVersion = obj.optString("tile_version");
		templateId = obj.optString("template_id");

		JSONArray arr = obj.optJSONArray("items");
		items.clear();
		for (int idx = 0; arr != null && idx < arr.length(); ++idx) {
			PTItem item = new PTItem(arr.optJSONObject(idx));
			items.add(item);
		}

		maxTilesCount = obj.optInt("max_tiles_count");
		rowCountOriginal = obj.optInt("row_count_original");
		colCountOriginal = obj.optInt("col_count_original");
		rowCount = obj.optInt("row_count");
		colCount = obj.optInt("col_count");

		showAddPlaceholder = obj.optBoolean("show_add_placeholder");
		isStandard = obj.optBoolean("is_standard");

		arr = obj.optJSONArray("add_tile_rules");
		addTileRules.clear();
		for (int idx = 0; arr != null && idx < arr.length(); ++idx) {
			String rule = arr.optString(idx);
			addTileRules.add(rule);
		}

		arr = obj.optJSONArray("tiles_list");
		tilePoints.clear();
		// Entries that are not JSON objects are skipped, and a missing x or y becomes 0.
		for (int idx = 0; arr != null && idx < arr.length(); ++idx) {
			JSONObject pt = arr.optJSONObject(idx);
			if (pt != null) {
				Point p = new Point();
				p.x = pt.optInt("x");
				p.y = pt.optInt("y");
				tilePoints.add(p);
			}
		}
		showPureAddFourTiles = obj.optBoolean("show_pure_add_4tiles");
	}

	/// JSON form of the project without the tile uuid.
	public JSONObject toJsonCompact() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("tile_version",tileVersion);
		obj.put("template_id",templateId);


		JSONArray arr_item = new JSONArray();
		for(PTItem item : items) {
			JSONObject obj_item = item.toJson();
			arr_item.put(obj_item);
		}
		obj.put("items",arr_item);
		obj.put("max_tiles_count",getMaxTilesCount());
		// Here row_count and col_count carry the original template counts; the live counts that
		// toJson stores separately are left out.
		obj.put("row_count",getRowCountOriginal());
		obj.put("col_count",getColCountOriginal());

		obj.put("show_add_placeholder",isShowAddPlaceholder());
		obj.put("is_standard",isStandard());

		JSONArray arr_rules = new JSONArray(getAddTileRules());
		obj.put("add_tile_rules",arr_rules);

		JSONArray array = new JSONArray();
		for(Point pt : getTilePoints()) {
			JSONObject jsonpt = new JSONObject();
			jsonpt.put("x",pt.x);
			jsonpt.put("y",pt.y);
			array.put(jsonpt);
		}
		obj.put("tiles_list",array);
		obj.put("show_pure_add_4tiles",isPureAddFourTiles());
		// The preview mode is stored by enum name.
		obj.put("preview_mode",getPreviewMode().name());
		return obj;
	}

	/// Full JSON form of the project, as saved to internal storage.
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// Storing the uuid lets loadWithUUID restore it, so the next save writes to the same file
		// name.
		obj.put("tile_uuid",getTileUuid());
		obj.put("tile_version",tileVersion);
		obj.put("template_id",templateId);

		JSONArray arr_item = new JSONArray();
		for(PTItem item : items) {
			JSONObject obj_item = item.toJson();
			arr_item.put(obj_item);
		}
		obj.put("items",arr_item);
		// Using the getters instead of the fields makes zero counts and empty lists be fetched
		// from the template before they are written.
		obj.put("max_tiles_count",getMaxTilesCount());
		obj.put("row_count_original",getRowCountOriginal());
		obj.put("col_count_original",getColCountOriginal());
		obj.put("row_count",getRowCount());
		obj.put("col_count",getColCount());

		obj.put("show_add_placeholder",isShowAddPlaceholder());
		obj.put("is_standard",isStandard());

		JSONArray arr_rules = new JSONArray(getAddTileRules());
		obj.put("add_tile_rules",arr_rules);

		JSONArray array = new JSONArray();
		for(Point pt : getTilePoints()) {
			JSONObject jsonpt = new JSONObject();
			jsonpt.put("x",pt.x);
			jsonpt.put("y",pt.y);
			array.put(jsonpt);
		}
		obj.put("tiles_list",array);
		obj.put("show_pure_add_4tiles",isPureAddFourTiles());
		obj.put("preview_mode",getPreviewMode().name());
		return obj;
	}

	/**
	 * Failures show up only as a tracker event, when the file write reports false, or a printed
	 * stack trace, when building the JSON throws; callers get no result to check.
	 */
	public void saveToStorage() {
		try {
			JSONObject object = toJson();
			// After reset() the uuid is null, and String.format then gives the name
			// tile_project_null.json.
			String fileName = PTProject.getProjectFileName(tileUuid);
			boolean bResult = JsonFiles.saveJSONToInternalStorage(PurpleRainApp.getLastInstance(),fileName,object);
			if (!bResult) {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Exception", "PTProject", "Save failed", 1L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getTileUuid() {
		return tileUuid;
	}

	public void setTileUuid(String uuid) {
		this.tileUuid = uuid;
	}

	public String getTemplateId() {
		return templateId;
	}

	/**
	 * Besides storing the id, pushes it to the Cart singleton and, in the multi-tile workflow,
	 * adds one unit of the current tile type to the first tile's cart item. reset and resetLayout
	 * call this with null.
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
		Cart.getInstance().setTemplateId(this.templateId);
		if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
			if (items!= null && items.size() > 0) {
				PTItem ptItem = getItem(0);
				ptItem.getCartItem().addSize(Price.getInstance().getCurrentTileType(),1,false);
			}
		}
	}

	/**
	 * In singlerow this counts the strip copies, otherwise the grid list; both counts include
	 * placeholders.
	 */
	public int getItemCount() {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			return getPreviewSize();
		}
		return getItemsSize();
	}

	public ArrayList<PTItem> getItems() {
		return items;
	}

	/**
	 * Returns a new raw list of the tiles that are not placeholders, in list order.
	 */
	public ArrayList getFilledItems() {
		ArrayList filledItems = new ArrayList();
		for (PTItem item : items) {
			if (!item.isShowAddPlaceholder())
				filledItems.add(item);
		}
		return filledItems;
	}

	public int getFilledCount() {
		int filledCnt = 0;
		for (PTItem item : items) {
			if (!item.isShowAddPlaceholder())
				++filledCnt;
		}
		return filledCnt;
	}

	public int getEmptyCount() {
		int emptyCnt = 0;
		for (PTItem item : items) {
			if (item.isShowAddPlaceholder())
				++emptyCnt;
		}
		return emptyCnt;

	}

	/**
	 * removeProject runs before the uuid is cleared, because the manager is addressed by that
	 * uuid. Unlike resetLayout, every tile is dropped, and two stored preference entries are
	 * removed as well.
	 */
	public void reset() {
		if (items != null)
			items.clear();
		if (hiddenItems != null)
			hiddenItems.clear();

		setTemplateId(null);
		TileProjectManager.getInstance().removeProject(tileUuid);
		setTileUuid(null);
		maxTilesCount = 0;
		rowCountOriginal = 0;
		colCountOriginal = 0;
		rowCount = 0;
		colCount = 0;
		isStandard = false;
		showAddPlaceholder = false;
		if (addTileRules != null)
			addTileRules.clear();

		if (tilePoints != null)
			tilePoints.clear();
		showPureAddFourTiles = false;
		previewMode = EPreivewMode.normal;

		AppPreferences.instance().remove("itemCountWithoutFace");
		AppPreferences.instance().remove("itemWithoutFace");
	}

	private void resetLayout() {
		// Reset layout will remove slots but keep photos.
		if (!isStandard() || isStandardFull()) {
			ArrayList arr = new ArrayList();
			for (PTItem item : items) {
				if (!item.isShowAddPlaceholder()) {
					arr.add(item);
				}
			}
			items = new ArrayList(arr);
		}

		setTemplateId(null);

		// Zeroed counts and cleared lists make the getters fetch fresh values from whatever
		// template is set next.
		maxTilesCount = 0;
		rowCountOriginal = 0;
		colCountOriginal = 0;
		colCount = 0;
		rowCount = 0;
		colCount = 0;
		isStandard = false;
		showAddPlaceholder = false;
		if (addTileRules != null)
			addTileRules.clear();

		if (tilePoints != null)
			tilePoints.clear();
		showPureAddFourTiles = false;
		previewMode = EPreivewMode.normal;
	}

	/**
	 * Only the upper bound is checked, so a negative index reaches items.get and throws
	 * IndexOutOfBoundsException.
	 */
	public PTItem getItem(int idx) {
		if (idx >= items.size()) {
			return null;
		}
		return items.get(idx);
	}

	/**
	 * In singlerow, at is a strip point. The copy there leads to the real tile by its cart item
	 * id; a copy without one leads there by its offset, falling back to at as a grid point. In
	 * normal mode, or when no copy lies at at, at is looked up directly on the grid.
	 */
	public PTItem getItemAt(Point at) {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			PTItem item = findPreviewItem(at);
			if (item != null) {
				if (item.getCartItem() == null || TextUtils.isEmpty(item.getCartItem().getItemId()))
					if (findItemAtPoint(item.getOffset()) != null)
						return findItemAtPoint(item.getOffset());
					else
						return findItemAtPoint(at);
				return findItemByCartItemId(item.getCartItem().getItemId());
			}
		}

		return findItemAtPoint(at);
	}

	/**
	 * Linear search by the cart item's uri that skips tiles without a cart item or uri; the first
	 * match in list order wins.
	 */
	public PTItem findItemByUri(String uri) {
		if (uri == null) {
			return null;
		}

		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = null;
			try {
				item = items.get(idx);
			} catch (Exception e) {
			}
			CartItem titem = item.getCartItem();
			if (titem == null || titem.uri == null)
				continue;
			if (titem.uri.equals(uri)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Same search as findItemByUri, but it matches the cart item's photoId.
	 */
	public PTItem findItemByKey(String key) {
		if (key == null) {
			return null;
		}

		for (int i = 0; i < items.size(); ++i) {
			PTItem item = null;
			try {
				item = items.get(i);
			} catch (Exception e) {
			}
			CartItem titem = item.getCartItem();
			if (titem == null || titem.photoId == null)
				continue;
			if (titem.photoId.equals(key)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Both paths end in findItemByCartItemId on the grid list, so the result is always a real
	 * tile; in singlerow the preview lookup may rebuild the strip first.
	 */
	public PTItem findItemByPreviewId(String id) {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			PTItem previewItem = findPreviewItemByCartId(id);
			if (previewItem != null && previewItem.getCartItem() != null) {
				return findItemByCartItemId(id);
			}
		}

		return findItemByCartItemId(id);
	}

	/**
	 * Every public add entry point ends in insertPhoto with idx -1, which appends, and with
	 * automatic positioning on.
	 */
	public PTItem addPhoto(String id, String sizeType, String sizeName, Photo photo, boolean useFace) {
		return addPhotoAt(id, sizeType, sizeName, photo,null,useFace);
	}

	public PTItem addPhotoAt(String id, String sizeType, String sizeName, Photo photo, Point at,boolean useFace) {
		return addPhotoAtIndex(id, sizeType, sizeName, photo,at,useFace,-1);
	}

	private PTItem addPhotoAtIndex(String id, String sizeType, String sizeName, Photo photo, Point at,boolean useFace,int idx) {
		return insertPhoto(id, sizeType, sizeName, photo,at,useFace,idx,true,null);
	}

	public PTItem addPhotoInSlot(String id, String sizeType, String sizeName, Photo photo, boolean useFace) {
		return addPhotoAtSlot(id, sizeType, sizeName, photo,null,useFace);
	}

	public PTItem addPhotoAtSlot(String id, String sizeType, String sizeName, Photo photo, Point at,boolean useFace) {
		return addPhotoAtIndex(id, sizeType, sizeName, photo,at,useFace,-1);
	}

	/**
	 * Adds the photo to the cart and places it in a tile. idx inserts a newly created tile at that
	 * list index, with -1 appending, and does not apply when an existing placeholder is reused.
	 * bCheckAutoPosition and isNewFaceDetect are passed on to the cart.
	 */
	private PTItem insertPhoto(String id, String sizeType, String sizeName, Photo photo, Point at,boolean useFace,int idx,boolean bCheckAutoPosition,Boolean isNewFaceDetect) {
		// In the multi-tile workflow the first tile is dropped before adding. A tile with a cart
		// item goes only if its item id is non-empty, and its cart entry and pending upload go
		// with it; a tile without a cart item goes directly.
		if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
			if (items!= null && !items.isEmpty()) {
				PTItem firstitem = getItem(0);
				CartItem cart_item = firstitem.getCartItem();
				if (cart_item != null) {
					String itemId = cart_item.itemId;
					if (!TextUtils.isEmpty(itemId)) {
						Cart.getInstance().removeItemById(itemId);
						UploadManager.sharedController().removeUpload(itemId);
						items.remove(0);
					}
				} else {
					items.remove(0);
				}
			}
		}

		findItemByUri(id);
		CartItem cartItem = null;

		// JallaTor-sourced photos use a separate cart method. When the cart returns null, no
		// placeholder is filled and a tile without a cart item is created.
		if (photo.from == Source.JallaTor) {
			cartItem = Cart.getInstance().addJallaTorPhotoItem(id, sizeType, sizeName, photo, useFace, bCheckAutoPosition);
		} else {
			cartItem = Cart.getInstance().addPhotoItem(id, sizeType, sizeName, photo, useFace, bCheckAutoPosition,isNewFaceDetect);
		}

		if (cartItem != null) {
			cartItem.setPhotoId(photo.id,true);
		}

		// In singlerow the target is the first placeholder in the strip, translated through its
		// offset to a grid point; if that point equals the fake placeholder point, the growth-rule
		// point from getFakePlaceholderPointAlt is used instead. In normal mode the caller's at,
		// possibly null, is used.
		Point position;
		if (previewMode == EPreivewMode.singlerow) {
			position = findPreviewEmptyPoint();
			if (position != null && !position.equals(PTItem.UNSET_POINT)) {
				Point realPos = getPreviewPoint(position);
				if (realPos != null && !realPos.equals(PTItem.UNSET_POINT)) {
					position = realPos;
				}
				if (position != null && !position.equals(PTItem.UNSET_POINT)) {
					Point fake = getFakePlaceholderPoint();
					if (fake != null && fake.equals(position)) {
						position = getFakePlaceholderPointAlt();
					}
				}
			}
		} else {
			position = at;
		}

		// 1. position has item and its empty placeholder
		if (position != null) {
			// Reusing a placeholder keeps its list slot, so idx has no effect in this case.
			PTItem match = findItemAtPoint(position);
			if (match != null && match.isShowAddPlaceholder() && cartItem != null) {
				match.setCartItem(cartItem);
				match.setPosition(position);
				match.setShowAddPlaceholder(false);
				rebuildPreviewList();
				return match;
			}

			// Grow the grid when adding at the auto placeholder point.
			Point autoPoint = getNextPoint();
			// Example: on a 1x1 grid with the next point at (1,0), adding there sets colCount to 2
			// while rowCount stays 1.
			if (autoPoint != null && autoPoint.equals(position)) {
				if (autoPoint.x + 1 > getColCount())
					colCount = autoPoint.x + 1;

				if (autoPoint.y + 1 > getRowCount())
					rowCount = autoPoint.y + 1;
			}

		} else {
			if (cartItem != null) {
				// 2 Find empty placeholder for standard & non-standard
				if (isStandardFull()) {
					PTItem unfilled = findEmptyItemStandard();
					if (unfilled != null) {
						unfilled.setCartItem(cartItem);
						unfilled.setPosition(position);
						unfilled.setShowAddPlaceholder(false);
						rebuildPreviewList();
						return unfilled;
					}
				} else if (!isStandard()) {
					PTItem unfilled = findEmptyItemNonStandard();
					if (unfilled != null) {
						unfilled.setCartItem(cartItem);
						unfilled.setPosition(position);
						unfilled.setShowAddPlaceholder(false);
						rebuildPreviewList();
						return unfilled;
					}
				}
			}
		}

		PTItem item = new PTItem();

		item.setCartItem(cartItem);
		item.setPosition(position);
		// The insert, the strip rebuild and the save all run while holding the list's monitor;
		// only projects without a template are saved at this point.
		synchronized (items) {
			if (idx >= 0)
				items.add(idx,item);
			else
				items.add(item);
			rebuildPreviewList();
			if (TextUtils.isEmpty(getTemplateId()))
				saveToStorage();
			return item;
		}
	}

	/**
	 * Returns true even when no tile has that photo id, because removeItem does nothing for a null
	 * tile.
	 */
	public boolean removePhotoByKey(String key) {
		PTItem removeItem = findItemByKey(key);
		removeItem(removeItem,true);
		return true;
	}

	public boolean removePhotoById(String id) {
		PTItem removeItem = findItemByPreviewId(id);
		removeItem(removeItem, true);
		return true;
	}

	/**
	 * Turns the tile holding oldItemId into a placeholder and queues its cart item for removal. It
	 * then inserts the new photo with automatic positioning off, reusing that tile's list index
	 * when a new tile is created. Returns null when no tile holds oldItemId or the insert yields
	 * nothing.
	 */
	public PTItem replacePhoto(String oldItemId,Boolean isNewFaceDetect, String newPhotoId, String sizeType, String sizeName, Photo newPhoto,boolean useFace,Point at,WDFaceResult result) {
		PTItem tile = findItemByCartItemId(oldItemId);
		if (tile == null) {
			return null;
		}
		// The index is captured before the tile changes, so a newly created tile lands in the same
		// list slot.
		int idx = items.indexOf(tile);
		CartItem oldItem = tile.getCartItem();
		if (tile != null) {
			if (previewMode.equals(EPreivewMode.singlerow) && oldItem != null) {
				tile = findItemByCartItemId(oldItem.itemId);
			}
			tile.setShowAddPlaceholder(true);
			tile.setCartItem(null);
			saveToStorage();
			rebuildPreviewList();
		}

		if (oldItem != null) {
			Cart.getInstance().addPendingRemove(oldItem);
		}

		PTItem newTile = insertPhoto(newPhotoId, sizeType, sizeName,newPhoto,at,useFace,idx,false,isNewFaceDetect);
		if (newTile != null) {
			CartItem addItem = newTile.getCartItem();
			if (addItem != null)
				Cart.getInstance().addPendingAdd(addItem);

			// Reload face detection result.
			if (addItem != null) {
				// A given face result is stored, and the edit info is rebuilt from the image size
				// for the current tile type; without a result, the edit info is rebuilt only for
				// items the cart reports as duplicated.
				if (result != null) {
					addItem.setFaceResult(result);
					PhotoEditHelper.ImageSize originalImageSize = new PhotoEditHelper.ImageSize(addItem.getImageWidth(), addItem.getImageHeight());
					String tileType = Price.getInstance().getCurrentTileType();
					addItem.initEditInfo(tileType, originalImageSize,false);
				} else {
					if (Cart.isDuplicatedItem(addItem.itemId)) {
						PhotoEditHelper.ImageSize originalImageSize = new PhotoEditHelper.ImageSize(addItem.getImageWidth(), addItem.getImageHeight());
						String tileType = Price.getInstance().getCurrentTileType();
						addItem.initEditInfo(tileType, originalImageSize,false);
					}
				}
			}

			// The order is refreshItems (rebuild from the cart and reposition) and then the strip
			// rebuild, so the strip copies see the final grid positions.
			refreshItems();

			rebuildPreviewList();

			// previewItems is non-empty only in singlerow mode, since rebuildPreviewList clears it
			// in normal mode.
			if (!previewItems.isEmpty()) {
				Point pt = previewMode.equals(EPreivewMode.singlerow) ? at : getPreviewPoint(at);
				PTItem previewItem = findPreviewItem(pt);
				if (previewItem != null) {
					previewItem.setShowAddPlaceholder(false);
					previewItem.setCartItem(addItem);
				}
			}
			return newTile;
		}
		return null;
	}

	/**
	 * Example: uuid "abc" gives the file name tile_project_abc.json.
	 */
	public static String getProjectFileName(String uuid) {
		return String.format("tile_project_%s.json", uuid);
	}

	/**
	 * Swaps the tiles at two grid points; in singlerow these are strip points that are first
	 * translated to real positions. Both points must hold a tile after the placeholder step below,
	 * because indexOf gives -1 for a missing tile and getItem(-1) throws.
	 */
	public void swapItems(Point from, Point to) {
		if (items.isEmpty()) {
			return;
		}

		// init preview point
		if (previewMode.equals(EPreivewMode.singlerow)) {
			if (previewItems.isEmpty()) {
				rebuildPreviewList();
			}
			from = getPreviewPointForItem(from);
			to = getPreviewPointForItem(to);
		}

		// check auto add placeholder
		Point autoPoint = getNextPoint();
		if (autoPoint != null) {
			boolean addPlaceholder = false;
			Point addHere = null;
			if (autoPoint.equals(from)) {
				addPlaceholder = true;
				addHere = from;
			} else if (autoPoint.equals(to)) {
				addPlaceholder = true;
				addHere = to;
			}
			// add auto placeholder
			if (addPlaceholder) {
				Point atPlaceholer = addHere == null ? autoPoint : addHere;
				PTItem autoItem = new PTItem();
				autoItem.setPosition(atPlaceholer);
				autoItem.setShowAddPlaceholder(true);
				items.add(autoItem);
				if (autoPoint.x + 1 > getColCount())
					colCount = autoPoint.x + 1;

				if (autoPoint.y + 1 > getRowCount())
					rowCount = autoPoint.y + 1;
			}
		}

		int fromIdx = items.indexOf(findItemAtPoint(from));
		int toIdx = items.indexOf(findItemAtPoint(to));
		PTItem fromItem = getItem(fromIdx);
		PTItem toItem = getItem(toIdx);
		// Positions and list order are both swapped, so list order keeps matching slot order,
		// which mapItemsToPoints relies on when it assigns slots by index.
		fromItem.setPosition(to);
		toItem.setPosition(from);

		Collections.swap(items, fromIdx, toIdx);

		saveToStorage();

		rebuildPreviewList();
	}

	/**
	 * In singlerow, at is a strip point, and a copy that is missing or has no cart item means
	 * nothing is removed.
	 */
	public void removeItemAt(Point at,boolean deleteFromCart) {
		PTItem item = null;
		if (previewMode.equals(EPreivewMode.singlerow)) {
			if (previewItems.isEmpty())
				rebuildPreviewList();
			PTItem previewItem = findPreviewItem(at);
			if (previewItem == null)
				return;
			if (previewItem.getCartItem() == null)
				return;
			item = findItemByPreviewId(previewItem.getCartItem().itemId);
		} else {
			item = findItemAtPoint(at);
		}

		removeItem(item,deleteFromCart);
	}

	/**
	 * The cart entry is removed first when deleteFromCart is true. In a standard layout with more
	 * filled tiles than getMaxTilesCount, the tile is then hidden: it is unpositioned, moved to
	 * hiddenItems, and the remaining tiles are laid out again. Otherwise it stays in place as a
	 * placeholder with its captions cleared.
	 */
	private void removeItem(PTItem item,boolean deleteFromCart) {
		if (item != null) {
			// Update cart
			if (deleteFromCart) {
				CartItem cartItem = item.getCartItem();
				if (cartItem != null) {
					Cart.getInstance().removeItemById(cartItem.itemId);
				}
			}
			// In singlerow the tile is looked up again by cart item id, so the real tile is
			// changed and not a strip copy; if none is found, the method returns after the cart
			// removal without touching the tiles or the strip.
			if (previewMode.equals(EPreivewMode.singlerow)) {
				CartItem cartItem = item.getCartItem();
				if (cartItem != null) {
					item = findItemByCartItemId(cartItem.itemId);
					if (item == null)
						return;
				}
			}
			// Modify tiles
			if (isStandard() && ((!isStandardFull()) || (getItemCount() <= 4 && getFilledCount() > getMaxTilesCount() && getEmptyCount() <= 0))) {
				item.setPosition(PTItem.UNSET_POINT);
				hiddenItems.add(item);
				items.remove(item);
				// Clearing every filled position before remapping lets mapItemsToEmptySlots give
				// those tiles fresh points in list order.
				unsetFilledItemPositions();
				mapItemsToEmptySlots();
			} else {
				item.setShowAddPlaceholder(true);
				item.setCartItem(null);
				if (item.getCaptions() != null) {
					item.getCaptions().clear();
				}
				saveToStorage();
			}

			// Update preview
			rebuildPreviewList();
		}
	}


	/**
	 * Unlike removeItem, this leaves the tile as a placeholder in every layout and does not
	 * rebuild the strip; a cart item whose id has no tile changes nothing.
	 */
	public void removeCartItem(CartItem cartItem) {
		if (cartItem == null)
			return;
		PTItem item = findItemByPreviewId(cartItem.itemId);
		if (item != null) {
			Cart.getInstance().removeItemById(cartItem.itemId);
			item.setShowAddPlaceholder(true);
			item.setCartItem(null);
			saveToStorage();
		}
	}

	/**
	 * Returns the first tile's type, or null when there are no tiles.
	 */
	public String getFirstItemType() {
		if (items != null) {
			for (PTItem item : items) {
				return item.getType();
			}
		}

		return null;
	}

	/**
	 * Sets the type on the grid, strip and hidden tiles so all three lists agree, then saves.
	 */
	public void setItemsGroup(String itemGroup) {
		if (items != null) {
			for (PTItem item : items) {
				item.setType(itemGroup);
			}
		}
		if (previewItems != null) {
			for (PTItem item : previewItems) {
				item.setType(itemGroup);
			}
		}
		if (hiddenItems != null) {
			for (PTItem item : hiddenItems) {
				item.setType(itemGroup);
			}
		}
		saveToStorage();
	}

	/**
	 * Runs only when the shown tile count is below the cart's count. All tiles, hidden ones
	 * included, are then replaced by one unpositioned tile per cart item, skipping ids already
	 * added in this pass, and refreshItems positions them afterwards.
	 */
	private void rebuildItems() {
		if (getItemCount() < Cart.getInstance().getItemCount()) {
			if (items != null)
				items.clear();
			if (hiddenItems != null)
				hiddenItems.clear();
			for (CartItem cartItem : Cart.getInstance().getItems()) {
				PTItem exist = findItemByPreviewId(cartItem.itemId);
				if (exist == null) {
					PTItem item = new PTItem();
					item.setCartItem(cartItem);
					items.add(item);
				}
			}
		}
	}

	/**
	 * The order matters: tiles are rebuilt from the cart, then positioned, and only then is the
	 * grid grown to cover every position. Standard layouts above their max are positioned by the
	 * growth rules; all others are positioned by template slot order.
	 */
	public void refreshItems() {
		rebuildItems();

		// Sync with points.
		if (isStandard() && !isStandardFull()) {
			mapItemsToEmptySlots();
		} else {
			mapItemsToPoints();
		}

		// Update width/height
		expandGrid();
	}

	/**
	 * Gives each unpositioned tile, first to last, the point from computeNextPoint, and stops
	 * early if there is none. That point depends on how many tiles are already positioned, so each
	 * assignment moves the next one on. With right then down rules and one tile placed, the next
	 * tiles go to (1,0), (0,1) and (1,1).
	 */
	private void mapItemsToEmptySlots() {
		int emptyCount = countEmptySlots();
		while (emptyCount > 0) {
			Point pt = computeNextPoint(false);
			if (pt == null)
				break;
			ScreenLog.debug(logTag,"mapItems--->[" + pt.x + ", " + pt.y + "]");
			PTItem firstEmpty = findFirstEmptyItem();
			if (firstEmpty != null) {
				firstEmpty.setPosition(pt);
			}
			--emptyCount;
		}

		saveToStorage();
	}

	/**
	 * Gives the i-th tile the i-th template slot and appends a placeholder for each slot beyond
	 * the tile count; tiles beyond the slot count keep their positions. The getter fills an empty
	 * slot list from the template first.
	 */
	private void mapItemsToPoints() {
		tilePoints = getTilePoints();
		for (int idx = 0; idx < tilePoints.size(); ++idx) {
			try {
				Point pt = tilePoints.get(idx);
				if (idx < items.size()) {
					PTItem item = items.get(idx);
					item.setPosition(pt);
				} else {
					PTItem item = new PTItem();
					item.setPosition(pt);
					item.setShowAddPlaceholder(true);
					items.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		saveToStorage();
	}

	/**
	 * Grows rowCount and colCount to cover every positioned tile, and saves only when something
	 * changed. Example: a 2x2 grid with a tile at (3,1) becomes 2 rows by 4 columns.
	 */
	private void expandGrid() {
		if (items == null) {
			return;
		}

		boolean isModified = false;
		int curRow = getRowCountValue();
		int curCol = getColCountValue();
		for (PTItem item : items) {
			Point pt = item.getPosition();
			if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
				continue;
			}
			int nextCol = pt.x + 1;
			if (nextCol > curCol) {
				colCount = curCol = pt.x + 1;
				isModified = true;
			}
			int nextRow = pt.y + 1;
			if (nextRow > curRow) {
				rowCount = curRow = pt.y + 1;
				isModified = true;
			}
		}
		if (isModified) {
			saveToStorage();
		}
	}

	/**
	 * Zero means unknown, so the template's slot count is fetched and cached; with no template the
	 * value stays 0 and is looked up again on the next call.
	 */
	public int getMaxTilesCount() {
		if (maxTilesCount == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				maxTilesCount = template.getTilePoints().size();
			}
		}
		return maxTilesCount;
	}

	public int getRowCountOriginal() {
		if (rowCountOriginal == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				rowCountOriginal = template.getRowCount();
			}
		}

		return rowCountOriginal;
	}

	public int getColCountOriginal() {
		if (colCountOriginal == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				colCountOriginal = template.getColCount();
			}
		}

		return colCountOriginal;
	}

	/**
	 * In singlerow the strip has one row; otherwise this is the live row count, fetched from the
	 * template while it is zero.
	 */
	public int getRowCount() {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			return getPreviewRowCount();
		}
		return getRowCountValue();
	}

	/**
	 * In singlerow the column count equals the number of filled tiles, with placeholders excluded.
	 */
	private int getColCount() {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			return getPreviewColCount();
		}
		return getColCountValue();
	}

	/**
	 * A grid whose row count is zero or less is shown with 3 rows. The auto add point can add a
	 * row: 2 rows with the next point at (0,2) give 3.
	 */
	public int getDisplayRowCount() {

		if (previewMode.equals(EPreivewMode.singlerow))
			return 1;

		Point emptyPoint = getNextPoint();

		if (emptyPoint != null && !emptyPoint.equals(PTItem.UNSET_POINT) && emptyPoint.y + 1 > getRowCount()) {
			int rc = emptyPoint.y + 1;
			return rc <= 0 ? 3 : rc;
		}

		int rc = getRowCount();

		return rc <= 0 ? 3 : rc;
	}

	/**
	 * Widens the grid to include the auto add point; in singlerow with no add point, the strip
	 * length including placeholders is used.
	 */
	public int getDisplayColCount() {

		Point emptyPoint = getNextPoint();

		if (emptyPoint != null && !emptyPoint.equals(PTItem.UNSET_POINT)) {
			if (emptyPoint.x + 1 > getColCount()) {
				return emptyPoint.x + 1;
			}
		}
		else if (previewMode.equals(EPreivewMode.singlerow)) {
			return getItemCount();
		}

		return getColCount();
	}

	/**
	 * A null or empty rule list is fetched again from the template on every call.
	 */
	private ArrayList<String> getAddTileRules() {
		if (addTileRules == null || addTileRules.isEmpty()) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				addTileRules = template.getAddTileRules();
			}
		}
		return addTileRules;
	}

	private ArrayList<Point> getTilePoints() {
		if (tilePoints == null || tilePoints.isEmpty()) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				tilePoints = template.getTilePoints();
			}
		}

		return tilePoints;
	}

	public boolean isStandard() {
		if (!isStandard) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				isStandard = template.isStandard();
			}
		}
		return isStandard;
	}

	/**
	 * True for a standard layout whose filled count does not exceed getMaxTilesCount: 3 filled of
	 * a max of 4 gives true, 5 of 4 gives false.
	 */
	public boolean isStandardFull() {
		return isStandard() && (getFilledCount() <= getMaxTilesCount()) ? true : false;
	}

	public boolean isShowAddPlaceholder() {
		if (!showAddPlaceholder) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				showAddPlaceholder = template.isShowAddPlaceholder();
			}
		}
		return showAddPlaceholder;
	}

	/**
	 * The auto add point is a strip point after the last tile in singlerow and a growth-rule grid
	 * point otherwise; it is null when no add slot applies.
	 */
	public Point getNextPoint() {
		if (previewMode == EPreivewMode.singlerow) {
			return getFakePlaceholderPoint();
		}

		return getFakePlaceholderPointAlt();

	}

	/**
	 * Works out the grid point for the next tile, from the add rules for a standard layout or as
	 * the next template slot for a non-standard one. usedSlots becomes the 1-based number of the
	 * new tile. With bCountOnly false, the live row or column count grows to fit the result;
	 * points are (x, y), with x the column.
	 */
	private Point computeNextPoint(boolean bCountOnly) {
		Point nextPoint = null;
		int usedSlots = countFilledSlots();
		if (!isStandard()) {
			if (usedSlots < tilePoints.size()) {
				nextPoint = tilePoints.get(usedSlots);
			}
		} else {
			// The first tile goes to (0,0), and the live grid becomes 1x1 unless only counting.
			if (usedSlots == 0) {
				if (!bCountOnly) {
					rowCount = 1;
					colCount = 1;
				}
				return new Point(0, 0);
			}

			usedSlots += 1;

			ArrayList<String> rules = getAddTileRules();
			if (rules.size() == 1) {
				if (rules.get(0).equalsIgnoreCase("right")) {
					return computeRightPoint("right", usedSlots, bCountOnly);
				}
				// A single down rule gives null, because nextPoint is still unset at this point.
				if (rules.get(0).equalsIgnoreCase("down")) {
					return nextPoint;
				}
			} else if (rules.size() == 2) {
				if (rules.get(0).equalsIgnoreCase("right") && rules.get(1).equalsIgnoreCase("down")) {
					//Right and then down
					if (usedSlots > 25) {// >5x5 add right
						return computeRightPoint("right", usedSlots, bCountOnly);
					}
					// Right then down fills a growing square. Tile 2 (sqrt 1.41) gives (1,0) and
					// widens the grid to 2 columns. Tile 3 (sqrt 1.73) takes the else branch,
					// gives (0,1) and makes 2 rows. Tile 4 (sqrt exactly 2) has remainder 0, and
					// the row decrement gives (1,1).
					float max_rows_colums = (float) Math.sqrt(usedSlots);
					int floor = (int)max_rows_colums;
					// Compares sqrt(usedSlots) with floor + 0.5 to choose between the two
					// placements; when the root is a whole number, the decrement pulls the point
					// back to close the square.
					if (Float.compare(max_rows_colums + 0.5f,floor + 1) < 0) {
						int remainder = usedSlots % floor;
						int row = -1;
						int col = -1;
						if (remainder > 0) {
							row = floor;
							col = remainder - 1;
						} else if (remainder == 0) {
							col = floor - 1;
							row = floor;
						}
						if (Float.compare(max_rows_colums, floor) == 0) {
							row--;
						}

						if (!bCountOnly) {
							colCount = colCount < row + 1 ? row + 1 : colCount;
						}
						return new Point(row, col);
					} else {
						int row = -1;
						int col = usedSlots % (floor + 1);
						if (col > 0) {
							row = floor;
							col = col - 1;
						} else if (col == 0) {
							row = floor;
							col = floor;
						}

						if (!bCountOnly) {
							rowCount = rowCount < row + 1 ? row + 1 : rowCount;
						}
						return new Point(col, row);
					}
				} else if (rules.get(0).equalsIgnoreCase("down") && rules.get(1).equalsIgnoreCase("right")) {
					// Down and then right
					if (usedSlots > 25) {// >5x5 add right
						return computeRightPoint("right", usedSlots, bCountOnly);
					}

					// Down then right fills the square in the other order: tile 2 goes to (0,1)
					// and makes 2 rows, tile 3 goes to (1,0) and makes 2 columns, and tile 4 goes
					// to (1,1).
					float max_rows_colums = (float)Math.sqrt(usedSlots);
					int floor = (int)max_rows_colums;
					if (Float.compare(max_rows_colums + 0.5f, floor + 1) < 0) {
						int remainder = usedSlots % floor;
						int row = -1;
						int col = -1;
						if (remainder > 0) {
							col = remainder - 1;
							row = floor;
						} else if (remainder == 0) {
							col = floor - 1;
							row = floor;
						}
						if (Float.compare(max_rows_colums, floor) == 0) {
							row--;
						}
						if (!bCountOnly) {
							rowCount = rowCount < row + 1 ? row + 1 : rowCount;
						}
						return new Point(col, row);
					} else {
						int col = -1;
						int row = usedSlots % (floor + 1);
						if (row > 0) {
							col = floor;
							row = row - 1;
						} else if (row == 0) {
							col = floor;
							row = floor;
						}

						if (!bCountOnly) {
							colCount = colCount < col + 1 ? col + 1 : colCount;
						}
						return new Point(col, row);
					}
				}
			}

		}
		return nextPoint;
	}

	private PTItem findFirstEmptyItem() {
		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = items.get(idx);
			Point pt = item.getPosition();
			if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
				return items.get(idx);
			}
		}
		return null;
	}

	private int countFilledSlots() {
		if (getItemCount() == 0)
			return 0;
		int cnt = 0;
		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = items.get(idx);
			Point pt = item.getPosition();
			if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
				continue;
			}
			++cnt;
		}
		return cnt;
	}

	private int countEmptySlots() {
		if (getItemCount() == 0)
			return 0;
		int cnt = 0;
		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = items.get(idx);
			Point pt = item.getPosition();
			if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
				++cnt;
			}
		}
		return cnt;
	}

	/**
	 * Fills columns of rowMax tiles from left to right; rowMax is the live row count, or the
	 * template's original count when "right" is the only rule. With rowMax 2, tile 4 gives (1,1)
	 * and tile 5 gives (2,0), growing colCount to 3. A zero rowMax makes the modulo throw
	 * ArithmeticException.
	 */
	private Point computeRightPoint(String direction, int usedSlots, boolean bCountOnly) {
		int row = -1;
		int col = -1;
		if (direction.equalsIgnoreCase("right")) {
			ArrayList<String> rules = getAddTileRules();

			int rowMax = rowCount;
			if (rules.size() == 1)
				rowMax = getRowCountOriginal();

			col = usedSlots % rowMax;
			row = usedSlots / rowMax;

			if (col > 0) {
				col = col - 1;
			} else if (col == 0) {
				row = row - 1;
				col = rowMax - 1;
			}

			if (!bCountOnly) {
				colCount = colCount < row + 1 ? row + 1 : colCount;
				if (rules.size() == 1) {
					rowCount = rowCount < col + 1 ? col + 1 : rowCount;
				}
			}
		}

		return new Point(row, col);
	}

	/**
	 * Both finders return the first placeholder in template slot order, each only for its own kind
	 * of layout: standard within the max, or non-standard.
	 */
	private PTItem findEmptyItemStandard() {
		if (!isStandardFull())
			return null;
		if (tilePoints == null || tilePoints.isEmpty()) {
			tilePoints = getTilePoints();
		}
		for (Point pt : tilePoints) {
			PTItem item = findItemAtPoint(pt);
			if (item != null && item.isShowAddPlaceholder()) {
				return item;
			}
		}
		return null;
	}

	private PTItem findEmptyItemNonStandard() {
		if (isStandard())
			return null;
		if (tilePoints == null || tilePoints.isEmpty()) {
			tilePoints = getTilePoints();
		}
		for (Point pt : tilePoints) {
			PTItem item = findItemAtPoint(pt);
			if (item != null && item.isShowAddPlaceholder()) {
				return item;
			}
		}
		return null;
	}


	/**
	 * Unsets the position of every filled item and leaves placeholders as
	 * they are. mapItemsToEmptySlots can then lay the filled items out again.
	 */
	public void unsetFilledItemPositions() {
		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = items.get(idx);
			if (!item.isShowAddPlaceholder()) {
				item.setPosition(PTItem.UNSET_POINT);
			}
		}
	}

	public void resetWithTemplate(String newTemplateId) {
		// Remove placeholder items; filled items lose their positions.
		resetLayout();

		unsetFilledItemPositions();

		// Set new template
		setTemplateId(newTemplateId);

		// The new template's counts, rules and slots are fetched lazily on the next getter call,
		// because resetLayout zeroed them.
		saveToStorage();
	}

	public boolean hasAddTileRules() {
		if (getAddTileRules().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the slot where the next photo would land: the first placeholder in slot order for
	 * non-standard and in-max standard layouts, otherwise the last tile's position, and
	 * UNSET_POINT when there is none.
	 */
	public Point getLastPoint() {
		if (isStandardFull()) {
			PTItem lastEmpty = findEmptyItemStandard();
			if (lastEmpty != null) {
				return lastEmpty.getPosition();
			}
		} else if (!isStandard()) {
			PTItem lastEmpty = findEmptyItemNonStandard();
			if (lastEmpty != null) {
				return lastEmpty.getPosition();
			}
		} else {
			if (items != null && items.size() > 0) {
				return items.get(items.size() - 1).getPosition();
			}
		}
		return PTItem.UNSET_POINT;
	}

	/**
	 * Valid means the template gives between one and four slots, inclusive.
	 */
	public boolean hasValidTilePoints() {
		ArrayList<Point> list = getTilePoints();
		if (list == null || list.size() < 1 || list.size() > 4) {
			return false;
		}
		return true;

	}

	public boolean isPureAddFourTiles() {
		return showPureAddFourTiles;
	}

	public void setPureAddFourTiles(boolean ptAdd) {
		showPureAddFourTiles = ptAdd;
	}

	public PTProject.EPreivewMode getPreviewMode() {
		return previewMode;
	}

	/**
	 * Switching to singlerow builds the strip at once; switching to normal leaves previewItems as
	 * they are until the next rebuild empties them.
	 */
	public void setPreviewMode(PTProject.EPreivewMode mode) {
		if (previewMode.equals(mode)) {
			return;
		}
		previewMode = mode;
		switch (mode) {
			case singlerow:
				rebuildPreviewList();
				break;
		}
	}

	/**
	 * Returns a strip point, not a grid point; insertPhoto translates it through getPreviewPoint.
	 */
	private Point findPreviewEmptyPoint() {
		for (PTItem item : previewItems) {
			if (item != null && item.isShowAddPlaceholder()) {
				return item.getPosition();
			}
		}

		return null;
	}

	/**
	 * Copies the tiles rather than sharing them, so strip positions do not overwrite grid
	 * positions. Filled tiles come first at (0,0), (1,0) and onward, then placeholders, with each
	 * copy's offset keeping its real point and its cart item fetched again from the cart by id.
	 * For example, A at (0,0), a placeholder at (1,0) and B at (0,1) give A(0,0), B(1,0) and the
	 * placeholder at (2,0).
	 */
	private void rebuildPreviewList() {
		if (items.isEmpty() || previewMode.equals(EPreivewMode.normal)) {
			previewItems.clear();
			return;
		}

		previewItems.clear();

		int idx = 0;
		ArrayList<PTItem> filledItems = new ArrayList<PTItem>(items);
		for (PTItem item : filledItems) {
			PTItem copyItem = item.duplicate();
			if (!copyItem.isShowAddPlaceholder()) {
				Point pt = new Point(idx++, 0);
				copyItem.setPosition(pt);
				copyItem.setOffset(item.getPosition());
				if (copyItem.getCartItem() != null)
					copyItem.setCartItem(Cart.getInstance().getItemById(copyItem.getCartItem().itemId));
				previewItems.add(copyItem);
			}
		}

		for (PTItem item : filledItems) {
			PTItem copyItem = item.duplicate();
			if (copyItem.isShowAddPlaceholder()) {
				Point pt = new Point(idx++, 0);
				copyItem.setPosition(pt);
				copyItem.setOffset(item.getPosition());
				previewItems.add(copyItem);
			}
		}
	}

	private int getPreviewRowCount() {
		if (previewMode.equals(EPreivewMode.singlerow))
			return 1;

		if (rowCount == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				rowCount = template.getRowCount();
			}
		}

		return rowCount;
	}

	private int getRowCountValue() {
		if (rowCount == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				rowCount = template.getRowCount();
			}
		}

		return rowCount;
	}

	private int getPreviewColCount() {
		if (previewMode.equals(EPreivewMode.singlerow)) {
			return getFilledCount();
		}

		if (colCount == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				colCount = template.getColCount();
			}
		}

		return colCount;
	}

	private int getColCountValue() {
		if (colCount == 0) {
			LayoutTemplate template = LayoutManager.getInstance().getTemplate(templateId);
			if (template != null) {
				colCount = template.getColCount();
			}
		}

		return colCount;
	}

	private int getPreviewSize() {
		if (previewItems != null)
			return previewItems.size();
		return 0;
	}

	private int getItemsSize() {
		if (items != null)
			return items.size();
		return 0;
	}

	/**
	 * Returns null in normal mode and builds the strip first when it is empty.
	 */
	private PTItem findPreviewItem(Point at) {
		if (previewMode.equals(EPreivewMode.normal))
			return null;

		if (previewItems.isEmpty()) {
			rebuildPreviewList();
		}

		for (PTItem item : previewItems) {
			if (item.getPosition().equals(at))
				return item;
		}

		return null;
	}

	/**
	 * Compares with Point.equals, so a null at matches no tile; the first tile at that point in
	 * list order wins.
	 */
	private PTItem findItemAtPoint(Point at) {
		for (PTItem item : items) {
			if (item.getPosition().equals(at))
				return item;
		}

		return null;
	}

	public PTItem findItemByCartItemId(String itemId) {
		if (itemId == null) {
			return null;
		}

		for (int idx = 0; idx < items.size(); ++idx) {
			PTItem item = null;
			try {
				item = items.get(idx);
			} catch (Exception e) {
			}
			CartItem titem = item.getCartItem();
			if (titem == null || titem.itemId == null)
				continue;

			if (titem.itemId.equals(itemId)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Searches only the strip copies and returns null in normal mode.
	 */
	public PTItem findPreviewItemByCartId(String itemId) {
		if (previewMode.equals(EPreivewMode.normal))
			return null;

		if (itemId == null) {
			return null;
		}

		if (previewItems.isEmpty()) {
			rebuildPreviewList();
		}

		for (int idx = 0; idx < previewItems.size(); ++idx) {
			PTItem item = null;
			try {
				item = previewItems.get(idx);
			} catch (Exception e) {
			}
			CartItem titem = item.getCartItem();
			if (titem != null && titem.itemId != null) {
				if (titem.itemId.equals(itemId)) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when the "show_fake_placeholder" A/B test exists with a non-baseline variation,
	 * and also for non-standard layouts, above three tiles, with any placeholder, outside
	 * singlerow, or when the stored counts are not 1x1, 1x2, 1x3 or 2x2. Otherwise, if the growth
	 * rules give a point, it returns the strip point after the last tile, e.g. (3,0) with three
	 * tiles.
	 */
	private Point getFakePlaceholderPoint() {
		if (FPABTest.getABTestModel("show_fake_placeholder") != null && !FPABTest.isVariationBaseline("show_fake_placeholder")) {
			return null;
		}

		int curTileCount = getItemCount();

		if (isStandard()) {
			if (curTileCount > 3) {
				return null;
			}

			if (getEmptyCount() != 0 || previewMode != EPreivewMode.singlerow) {
				return null;
			}

			if ((rowCount == 1 && colCount == 1) ||
					(rowCount == 1 && colCount == 2) ||
					(rowCount == 1 && colCount == 3) ||
					(rowCount == 2 && colCount == 2)) {
				Point pt = computeNextPoint(true);
				if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
					return pt;
				}
				return new Point(getItemCount(), 0);

			}
		}

		return null;
	}

	/**
	 * Makes the same checks except the singlerow one, but returns the growth-rule point itself,
	 * computed without changing the grid counts.
	 */
	private Point getFakePlaceholderPointAlt() {
		if (FPABTest.getABTestModel("show_fake_placeholder") != null && !FPABTest.isVariationBaseline("show_fake_placeholder")) {
			return null;
		}

		int curTileCount = getItemCount();

		if (isStandard()) {
			if (curTileCount > 3) {
				return null;
			}

			if (getEmptyCount() != 0) {
				return null;
			}

			if ((rowCount == 1 && colCount == 1) ||
					(rowCount == 1 && colCount == 2) ||
					(rowCount == 1 && colCount == 3) ||
					(rowCount == 2 && colCount == 2)) {
				Point pt = computeNextPoint(true);
				if (pt == null || pt.equals(PTItem.UNSET_POINT)) {
					return pt;
				}
				return pt;

			}
		}

		return null;
	}

	/**
	 * Translates a strip point to a grid point, through the cart item id when the copy has one and
	 * through its offset otherwise; in normal mode the point passes through unchanged, and an
	 * unmatched point gives UNSET_POINT.
	 */
	private Point getPreviewPointForItem(Point pos) {
		if (previewMode.equals(EPreivewMode.normal)) {
			return pos;
		}

		if (pos != null) {
			PTItem previewItem = findPreviewItem(pos);
			if (previewItem != null) {
				if (previewItem.getCartItem() == null)
					return previewItem.getOffset();
				PTItem realItem = findItemByPreviewId(previewItem.getCartItem().itemId);
				return realItem.getPosition();
			}
		}

		return PTItem.UNSET_POINT;
	}

	/**
	 * Translates through the copy's offset only and gives UNSET_POINT when no copy lies at pos.
	 */
	private Point getPreviewPoint(Point pos) {
		if (pos != null) {
			PTItem item = findPreviewItem(pos);
			if (item != null) {
				return item.getOffset();
			}
		}

		return PTItem.UNSET_POINT;
	}

	/**
	 * Makes the tiles and the cart agree: tiles without a cart item become placeholders, matched
	 * tiles take the cart's current object, and cart items that have no tile are removed from the
	 * cart. The ids are collected first and removed only after the loop over the cart's items.
	 */
	public void syncWithCart() {
		if (Cart.getInstance().getItems() == null) {
			return;
		}

		// 1. Find items whose cartItem is null from tile project list and mark it as placeholder.
		for (PTItem item : items) {
			if (!item.isShowAddPlaceholder() && item.getCartItem() == null) {
				item.setShowAddPlaceholder(true);
			}
		}

		// 2. Check cart item whether it also exist in tile project list.
		ArrayList<String> nonexist = new ArrayList<>();
		for (CartItem citem : Cart.getInstance().getItems()) {
			PTItem found = findItemByCartItemId(citem.itemId);
			if (found == null) {
				nonexist.add(citem.itemId);
			} else {
				found.setCartItem(citem);
			}
			rebuildPreviewList();
		}

		saveToStorage();

		// 3. Remove cart item if not exist in tile project list.
		if (!nonexist.isEmpty()) {
			for (String itemId : nonexist) {
				Cart.getInstance().removeItemById(itemId);
			}
		}
	}

	// Layout (template) of the project; a new layout resets the tile slots.
	public String getLayoutId() {
		return templateId;
	}

	public void setLayoutId(String layoutId) {
		// TextUtils.equals treats two nulls as equal, so setting the same id, or null on a project
		// that has none, keeps the tiles.
		if (!TextUtils.equals(layoutId, templateId)) {
			resetWithTemplate(layoutId);
		}
	}

	public boolean hasSelectedLayout() {
		return !TextUtils.isEmpty(templateId);
	}

	// Applies the layout confirmed on the select layout screen.
	public void applySelectedLayout() {
		// With no stored choice the current id is the default, so nothing is reset.
		setLayoutId(AppPreferences.instance().getString("last_selected_layout", templateId));
	}

	public void arrangePages() {
		refreshItems();
	}

	public void prepareForPreview() {
		refreshItems();
	}

	public void finishPhotoSelection() {
		saveToStorage();
	}

	public void save() {
		saveToStorage();
	}

	public void onPhotoUploaded() {
		saveToStorage();
	}

	// Rebuilds the single-row preview and saves, after tiles were moved between slots.
	public void normalize() {
		rebuildPreviewList();
		saveToStorage();
	}

	// A restored copy adopts the cart's items again and returns to the strip's single-row preview.
	public void restoreState() {
		// The sync runs first so the strip reflects the cart; if the mode is already singlerow,
		// setPreviewMode returns without rebuilding.
		syncWithCart();
		setPreviewMode(EPreivewMode.singlerow);
	}

	public void resetEdits() {
		syncWithCart();
	}

	/**
	 * Saves before the local "tiles_changed" broadcast, so the file already holds the new state
	 * when the broadcast goes out.
	 */
	public void notifyChanged() {
		saveToStorage();
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("tiles_changed"));
	}

	/**
	 * Clears all three tile lists but keeps the template, counts and uuid, then saves the emptied
	 * project.
	 */
	public void clearItems() {
		items.clear();
		hiddenItems.clear();
		previewItems.clear();
		saveToStorage();
	}

	public void setBasedOnRecord(boolean basedOnRecord) {
		this.basedOnRecord = basedOnRecord;
	}

	/**
	 * These four counts all equal getFilledCount, so placeholders are excluded.
	 */
	public int getTileCount() {
		return getFilledCount();
	}

	public int getPhotoCount() {
		return getFilledCount();
	}

	public int getSelectedPhotoCount() {
		return getFilledCount();
	}

	public boolean hasSelectedPhotos() {
		return getFilledCount() > 0;
	}

	/**
	 * The page count includes placeholders and follows the preview mode, while the slot count is
	 * always the size of the grid list.
	 */
	public int getPageCount() {
		return getItemCount();
	}

	public int getSlotCount() {
		return getItemsSize();
	}

	public int getEmptyTileCount() {
		return getEmptyCount();
	}

	public ArrayList getPhotoItems() {
		return getFilledItems();
	}

	public int getMaxTileCount() {
		return getMaxTilesCount();
	}

	public int getMaxPhotoCount() {
		return getMaxTilesCount();
	}

	public int getLayoutTilesCount() {
		return getMaxTilesCount();
	}

	// Standard layouts grow by their add-tile rules; the others hold a fixed number of tiles.
	public boolean hasUnlimitedPhotos() {
		return isStandard();
	}

	public boolean isUnlimited() {
		return isStandard();
	}

	public boolean isOpenLayout() {
		return isStandard();
	}

	public boolean isPlaceholderAllowed() {
		return isShowAddPlaceholder();
	}

	// The number of photos picked decides which four-tile placeholder layout is offered (LayoutManager).
	public int getAddTileResponseType() {
		return getFilledCount();
	}

	public int getColumnCount() {
		return getColCount();
	}

	public Point getAddTilePosition() {
		return getNextPoint();
	}

	public Point getLastEmptyPosition() {
		return getLastPoint();
	}

	public PTItem getItemByIndex(int idx) {
		return getItem(idx);
	}

	public PTItem getItemById(String itemId) {
		return findItemByCartItemId(itemId);
	}

	public PTItem findItemById(String itemId) {
		return findItemByCartItemId(itemId);
	}

	public void removeTileAt(Point at, boolean deleteFromCart) {
		removeItemAt(at, deleteFromCart);
	}

	public PTItem addJallaTorPhoto(String id, String sizeType, String sizeName, Photo photo, boolean useFace) {
		return addPhoto(id, sizeType, sizeName, photo, useFace);
	}

	public boolean removePhoto(String photoId) {
		return removePhotoByKey(photoId);
	}

	// The print type (tile style: Cart.CartTier name) is kept as the type of the project's items.
	public String getPrintType() {
		return getFirstItemType();
	}

	public void setPrintType(String printType) {
		setItemsGroup(printType);
	}

	public String getCartTier() {
		return getFirstItemType();
	}

	public void setCartTier(String tier) {
		setItemsGroup(tier);
	}

	public String getTier() {
		return getFirstItemType();
	}

	public String getMaterial() {
		return getFirstItemType();
	}

	public String getProjectName() {
		return getFirstItemType();
	}

	// In the multi-tile workflow the layout template is the tile size.
	public String getTileType() {
		return templateId;
	}

	public String getProductCode() {
		return templateId;
	}

	/**
	 * Comes from Price and not from the template id that getTileType and getProductCode return.
	 */
	public String getSizeKey() {
		return Price.getInstance().getCurrentTileType();
	}

	/**
	 * Each tile's cart item is removed from the cart and then added back if absent; the strip is
	 * rebuilt afterwards so the copies pick up the cart's objects.
	 */
	public void unlinkFromCart() {
		if (Cart.getInstance().getItems() == null) {
			return;
		}

		for (PTItem item : items) {
			CartItem citem = item.getCartItem();
			if (citem != null) {
				Cart.getInstance().removeItemById(citem.itemId);
				Cart.getInstance().addItemIfAbsent(citem);
			}
		}

		rebuildPreviewList();
	}
}

/*
 * Holds one photo's cart state: per-size print counts, finish names and edit metas, per-product
 * counts and edit metas, source and upload details, image size and detected faces. The same state
 * travels three ways. It goes through a Parcel, where writeToParcel and the private Parcel
 * constructor must handle fields in the same order. It goes through a JSON dictionary, where
 * toJson and the JSONObject constructor share key names. It also goes out as a short summary from
 * toSummaryJson. Several setters call Cart.getInstance().saveItemCache(this) at once, so changing
 * them also persists the item. initEditInfo and the edit helper factories build PhotoEditHelper
 * instances from the stored size and face data, run face detection and turn the result into a
 * relative ImageMeta.
 */
package com.alnoro.jallator.project;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.faces.PhotoFaceSaver;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageSize;
import com.alnoro.jallator.workflow.pages.edit.TshirtPhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CartItem implements Parcelable
{
   /**
    * Allowed distance of the width/height ratio from 1 in isAlmostSquare; with 0.1 any ratio from
    * 0.9 to 1.1 counts as square.
    */
   private static float aspectRatioTolerance = 0.1f;

   /**
    * Rebuilds items through the private Parcel constructor, so that constructor's read order
    * defines the parcel layout.
    */
   public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>()
   {
      @Override
      public CartItem createFromParcel(Parcel in)
      {
         return new CartItem(in);
      }

      @Override
      public CartItem[] newArray(int size)
      {
         return new CartItem[size];
      }
   };
   
   /**
    * Upload and selection details of the photo; in the JSON form its fields carry the itemUpload*,
    * selectPhotoTime, guid, contributorName and kCartPhotoSource values.
    */
   public SelectedPhoto selectedPhoto = new SelectedPhoto();
   public String uri;
   public String uriFallBack;
   public String preview;
   public String layoutName;
   public int clientOrientation = -1; // -1 when unknown
   
   public String itemId;
   public String lastSelectSize;

   /**
    * Print count per size key. A key can stay with a count of 0: getSizeKeys still lists it, while
    * hasSize treats it as absent.
    */
   public HashMap<String, Integer> sizeCounts = new HashMap<>();
   /**
    * Finish or project name per size key, set by addSize and written as "finish" by toJson except
    * for easel sizes.
    */
   public HashMap<String, String> sizeProjects = new HashMap<>();
   /**
    * Per-size edit meta (zoom, rotation, offsets, flips, filter, frame width), written into each
    * size entry of toJson and toSummaryJson.
    */
   public HashMap<String, ImageMeta> exifMetas = new HashMap<>();
   /**
    * Sizes whose quantity reached the wallet threshold in addSize; only true values are put here.
    * Neither the parcel nor the JSON form includes this map, so it lives only in memory.
    */
   public HashMap<String, Boolean> walletFlags = new HashMap<>();

   // products counts: dictionary of productSku --> product count
   public HashMap<String, Integer> productCounts = new HashMap<>();

   // product edit metas: dictionary of productSku --> product edit data (we reuse the ImageMeta struct)
   public HashMap<String, ImageMeta> editMetas = new HashMap<>();

   public boolean justForUpsell = false;
   /**
    * Tri-state value: when null, org.json's put removes the none_bleed_area key, so the JSON
    * leaves it out.
    */
   public Boolean noneBleedArea = null;
   
   /**
    * Item-level source; it is null after unparcelling a -1 marker, while toJson writes
    * selectedPhoto.source instead and falls back to Local.
    */
   public Source source;
   public String cartIdx;
   public String photoId;
   public String remoteId;
   public String tag;
   public int imageWidth;
   public int imageHeight;
   public String fileSize;
   public String md5;
   public int force4x6Paid;
   public long photoCreateTime; // original photo create time.
   public int useQuantityRecord;
   
   /**
    * Face anchor coordinates, -1 when no anchor is known; filled from the face result saver in the
    * JSON constructor or from setFaceResult.
    */
   public double faceX = -1;
   public double faceY = -1;
   public WDFace face;
   public List<WDFace> faces;
      
   /**
    * Field initializers run before the constructor body, so the no-argument constructor ends with
    * 0 here. The JSON constructor keeps the creation time, and the Parcel constructor overwrites
    * it.
    */
   public long addedTime = System.currentTimeMillis();
   public int status = 0;
   
   // -------------------------------------------------------------------------
   // ****************** Constructors *****************************************/
   // -------------------------------------------------------------------------
   
   public CartItem()
   {
      // Starts as an empty, local-source item with no size data; fileSize and md5 stay null until
      // JSON supplies them, and photoCreateTime defaults to the moment of creation.
      itemId = "";
      uri = "";
      uriFallBack = "";
      preview = "";
      source = Source.Local;
      cartIdx = "";
      photoId = "";
      remoteId = "";
      tag = "";
      imageWidth = 0;
      imageHeight = 0;
      fileSize = null;
      md5 = null;
      force4x6Paid = 0;
      photoCreateTime = System.currentTimeMillis();
      addedTime = 0;
      face = null;
      faces = null;
   }
   
   private CartItem(Parcel in)
   {
      // Fields are read in exactly the order writeToParcel writes them. A field added to one side
      // must be added at the same position on the other, or every later read is shifted. On any
      // exception the error is reported and the remaining fields keep their defaults.
      try {
         itemId = in.readString();
         uri = in.readString();
         uriFallBack = in.readString();
         preview = in.readString();
         selectedPhoto = in.readParcelable(SelectedPhoto.class.getClassLoader());
         layoutName = in.readString();
         lastSelectSize = in.readString();

         // -1 stands for a missing source
         int intSource = in.readInt();
         if(intSource == -1)
         {
            source = null;
         }
         else {
            // The int is an ordinal into Source.values(), so it round-trips only while the enum
            // order stays the same between write and read.
            source = Source.values()[intSource];
         }
         cartIdx = in.readString();
         photoId = in.readString();
         remoteId = in.readString();
         tag = in.readString();
         imageWidth = in.readInt();
         imageHeight = in.readInt();
         clientOrientation = in.readInt();
         fileSize = in.readString();
         md5 = in.readString();
         force4x6Paid = in.readInt();
         photoCreateTime = in.readLong();
         
         // sizeCounts
         int count = in.readInt();
         // Each map arrives as a count followed by key/value pairs; the setters are plain puts, so
         // a repeated key keeps the last value.
         for (int i = 0; i < count; i++)
            setSizeCount(in.readString(), in.readInt());
         // sizeProjects
         count = in.readInt();
         for (int i = 0; i < count; i++)
            setSizeProject(in.readString(), in.readString());
         // exifMetas
         count = in.readInt();
         for (int i = 0; i < count; i++)
         {
            String key = in.readString();
            ImageMeta value = new ImageMeta();
            value = in.readParcelable(ImageMeta.class.getClassLoader());
            exifMetas.put(key, value);
         }
         // product counts
         count = in.readInt();
         for (int i = 0; i < count; i++)
            setProductCount(in.readString(), in.readInt());

         // The flag was written as one byte, 1 for true and 0 for false; any nonzero byte reads as
         // true.
         justForUpsell = (in.readByte() == 0) ? false : true;         
         useQuantityRecord = in.readInt();
         faceX = in.readDouble();
         faceY = in.readDouble();
         addedTime = in.readLong();
         status = in.readInt();
         face = in.readParcelable(WDFace.class.getClassLoader());
         // A fresh list is created before readTypedList fills it, so after a successful read faces
         // is a list even when the written list was empty.
         faces = new ArrayList<WDFace>();
         in.readTypedList(faces, WDFace.CREATOR);
      }
      catch (Exception e) {
         AppLogger.sendExceptionToGA(e, "");
      }
   }
   
   public CartItem(JSONObject dict)
   {
      // Each key is applied only when present and non-null, so absent keys keep the field
      // defaults. Size data is read only for keys in Cart.getSupportedSizes(), and each size is
      // handed to Cart.parseItemHelper; sizes in the JSON that are not in that list are ignored.
      // An exception stops parsing at that point and leaves later fields at their defaults.
      try {
         final List<String> supportedSizes = Cart.getSupportedSizes();
         
            selectedPhoto = new SelectedPhoto();
            
            if(!dict.isNull("sizes"))
            {
               JSONObject _sizes = dict.optJSONObject("sizes");
               if(_sizes!=null){
                  for (String key : supportedSizes ) {
                     if(_sizes.isNull(key))
                        continue;
                     // getJSONObject throws when the value is not an object, which ends the whole
                     // constructor through the outer catch.
                     JSONObject sizesDict = _sizes.getJSONObject(key);
                     if(sizesDict==null)
                        continue;
                     
                     boolean isSucc = Cart.parseItemHelper(this, key, sizesDict);
                     if(!isSucc){
                        AppLogger.error("Failed to parse size " + key + "to json.");
                     }
                  }
               }
            }
            
            if(!dict.isNull("useQuantityRecord")) {
               useQuantityRecord = dict.getInt("useQuantityRecord");
            }
         
            if (!dict.isNull("itemID")) {
               itemId = dict.getString("itemID");
            }
            
            if (!dict.isNull("CartIdx")) {
               cartIdx = dict.getString("CartIdx");
            }
            
            if (!dict.isNull("itemUploadCartID")) {
               // Values go into the SelectedPhoto fields as they are named there: itemUploadTime
               // goes into url and selectPhotoTime into photoId, and toJson writes them back from
               // the same fields.
               selectedPhoto.cartUuid =dict.optString("itemUploadCartID");
            }
            
            if (!dict.isNull("itemUploadTime")) {
               selectedPhoto.url = dict.getString("itemUploadTime");
            }
            
            if (!dict.isNull("selectPhotoTime")) {
               selectedPhoto.photoId = dict.getString("selectPhotoTime");
            }
            
            if (!dict.isNull("timestampForDownload")) {
               // The download timestamp arrives as text; a non-numeric value makes Long.valueOf
               // throw and ends parsing.
               selectedPhoto.lastUsedTime = Long.valueOf(dict.getString("timestampForDownload"));
            }
            
            if (!dict.isNull("uploadCompleted")) {
               SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
               
               if (selectedPhoto.url == null)
                  selectedPhoto.selected = false;
               else 
               {
                  // A url that does not parse as yyyyMMddHHmmss throws and ends parsing. The age
                  // is counted in whole days by integer division. An upload 15 days and 2 hours
                  // old gives 15, which is above 14 and clears the flag. One 14 days and 23 hours
                  // old gives 14 and keeps the stored value.
                  Date uploadTime = dateFormat.parse(selectedPhoto.url);
                  
                  // uploads older than 14 days are treated as not completed.
                  if ((new Date().getTime() - uploadTime.getTime()) / 86400000L > 14.0) {
                     selectedPhoto.selected = false;
                  } else {
                     // Boolean.valueOf yields true only for the text "true" (any case), which
                     // matches the String.valueOf form that toJson writes.
                     selectedPhoto.selected = Boolean.valueOf(dict.getString("uploadCompleted"));
                  }
               }
            }

            // load the uuid
            if (!dict.isNull("guid")) {
               selectedPhoto.filePath = dict.optString("guid");
            }
            if (!dict.isNull("contributorName")) {
               selectedPhoto.fileName = dict.optString("contributorName");
            }
            if (!dict.isNull("kCartPhotoSource")) {
               // either an ordinal or a source name
               String sourceStr = dict.getString("kCartPhotoSource");
               try{
                  // An out-of-range ordinal or non-numeric text throws and falls through to a
                  // case-insensitive name match; if no name matches, selectedPhoto.source keeps
                  // its previous value.
                  selectedPhoto.source = Source.values()[Integer.parseInt(sourceStr)];
               }catch (Exception ee){
                  try{
                     for(Source src: Source.values()){
                        if(src.name().compareToIgnoreCase(sourceStr)==0){
                           selectedPhoto.source = src;
                           break;
                        }
                     }
                  }catch(Exception ex){
                     selectedPhoto.source = Source.Local;
                  }
               }
               // The item-level source mirrors the photo's source only when this key is present.
               this.source = selectedPhoto.source;
            }

            if (!dict.isNull("uri")) {
               uri = dict.getString("uri");
            }
            if (!dict.isNull("uriFallBack")) {
               uriFallBack = dict.getString("uriFallBack");
            }
            
            if (!dict.isNull("preview")) {
               preview = dict.getString("preview");
            }
            if (!dict.isNull("photoid")) {
               photoId = dict.getString("photoid");
            }
            if (!dict.isNull("imageWidth") && !dict.isNull("imageHeight")) {
               // setImageSize also saves the item through the cart cache, so a save happens here
               // before the remaining keys are parsed.
               setImageSize(dict.getInt("imageWidth"), dict.getInt("imageHeight"));
            }
            if (!dict.isNull("force4x6Paid")){
               setForce4x6Paid(dict.getInt("force4x6Paid"));
            }
            if(!dict.isNull("lastSelectSize")){
               setLastSelectSize(dict.getString("lastSelectSize"));
            }
            if(!dict.isNull("isJustForUpsell")) {
               justForUpsell = dict.optBoolean("isJustForUpsell", false);
            }
            if(!dict.isNull("photoCreateTime")){
               try{
                  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                  // Parses the same yyyy-MM-dd HH:mm:ss form that toJson writes, so milliseconds
                  // are lost in a round trip; a parse failure skips only this field.
                  Date time = dateFormat.parse(dict.optString("photoCreateTime"));
                  if(time!=null)
                     photoCreateTime = time.getTime();
               }catch(Exception e){
                  e.printStackTrace();
               }
            }
            
            if(!dict.isNull("file_size")) {
               fileSize = dict.optString("file_size");
            }
            
            if(!dict.isNull("md5")) {
               md5 = dict.optString("md5");
            }
            if(!dict.isNull("client_ori")){
               clientOrientation = dict.getInt("client_ori");
            }
            else{
               // A missing client_ori resets the orientation to the unknown marker -1.
               clientOrientation = -1;
            }

            // Face data is looked up by itemId, so it relies on itemID having been read earlier in
            // this constructor. A result without an anchor resets the face coordinates to -1.
            WDFaceResult wdFaceResult = PhotoFaceSaver.getsInstance().getFaceResult(itemId);
            if(wdFaceResult!=null){
               PointF _faceF = wdFaceResult.getAnchor();
               List<WDFace> _wdFaces = wdFaceResult.getFaces();
               WDFace _wdFace = wdFaceResult.getFace();
               if(_faceF!=null){
                  setFaceX(_faceF.x);
                  setFaceY(_faceF.y);
               }
               else{
                  setFaceX(-1);
                  setFaceY(-1);
               }
               setFaces(_wdFaces);
               setFace(_wdFace);
            }
      }
      catch (Exception e1) {
         e1.printStackTrace();
      }
   }
   
   public JSONObject toJson()
   {
      // Builds the full persisted form that the JSONObject constructor reads back. Exceptions are
      // printed, and the partly filled object is still returned.
      JSONObject j = new JSONObject();
      try {
            
         JSONObject j_sizes = new JSONObject();
         
         // Every size key is written, including zero counts. Each entry gets its count, its finish
         // name (not for easel types) and, when present, its edit meta under the relative* keys.
         for (String key : getSizeKeys())
         {
            JSONObject j_size = new JSONObject();
            
            j_size.put("count", getSizeCount(key));
            
            if(!SizeCatalog.sharedController().isEaselType(key))
            {
               j_size.put("finish", getSizeProject(key));
            }
            
            ImageMeta exifMeta = getExifMeta(key);
            if(exifMeta!=null)
            {
               j_size.put("relativeZoom", exifMeta.zoom);
               j_size.put("rotate", exifMeta.rotate);
               j_size.put("relativeOffsetX", exifMeta.offsetX);
               j_size.put("relativeOffsetY", exifMeta.offsetY);
               j_size.put("flipped", exifMeta.flipped );
               j_size.put("flippedV", exifMeta.flippedV );
               
               // filter
               j_size.put("filterEffect",exifMeta.filterEffect);
               
               // border width
               j_size.put("bdr",exifMeta.frameWidth);
            }
            
            j_sizes.put(key, j_size);
         }

         j.put("none_bleed_area", noneBleedArea);
         j.put("sizes", j_sizes);

         j.put("itemID", getItemId());
         // CartIdx is written only when longer than one character, so empty and single-character
         // values are left out.
         if(getCartIdx()!=null && getCartIdx().length()>1)
            j.put("CartIdx", getCartIdx());
         j.put("itemUploadCartID", selectedPhoto.cartUuid);
         j.put("itemUploadTime", selectedPhoto.url);
         // guid and contributorName are omitted when empty, which the constructor then treats like
         // missing keys.
         if(!TextUtils.isEmpty(selectedPhoto.filePath))
            j.put("guid", selectedPhoto.filePath);
         if(!TextUtils.isEmpty(selectedPhoto.fileName))
            j.put("contributorName", selectedPhoto.fileName);
         j.put("selectPhotoTime", selectedPhoto.photoId);
         j.put("timestampForUpload", String.valueOf(selectedPhoto.modifiedTime));
         j.put("timestampForDownload", String.valueOf(selectedPhoto.lastUsedTime));
         j.put("uploadCompleted", String.valueOf(selectedPhoto.selected));
         
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
         // Written at second precision in the default locale, matching the format the constructor
         // parses.
         j.put("photoCreateTime", dateFormat.format(new Date(photoCreateTime)));
         
         // falls back to Local when the source is missing
         if(selectedPhoto.source!=null){
            j.put("kCartPhotoSource", selectedPhoto.source.name());
         }
         else{
            j.put("kCartPhotoSource", Source.Local.name());
         }
         
         j.put("uri", getUri());
         j.put("uriFallBack", getUriFallBack());
         j.put("preview", getPreview());
         
         j.put("imageWidth", getImageWidth());
         j.put("imageHeight", getImageHeight());
         
         j.put("force4x6Paid", getForce4x6Paid());
         j.put("lastSelectSize",  getLastSelectSize());
         
         j.put("photoid", getPhotoId());
         j.put("isJustForUpsell", isJustForUpsell());
         
         j.put("useQuantityRecord", getUseQuantityRecord());
         
         j.put("client_ori", clientOrientation);
         
      } catch (Exception e1) {
         e1.printStackTrace();
      }
      return j;
   }
   
   public JSONObject toSummaryJson() {
      // Summary form with only the id, bleed flag, uri and per-size edit metas; unlike toJson it
      // carries no counts, finishes or photo details.
      JSONObject j = new JSONObject();
      try {
         
         j.put("itemID", itemId);
         j.put("none_bleed_area", noneBleedArea);
         
         JSONObject j_sizes = new JSONObject();
         
         for (String key : getSizeKeys())
         {
            JSONObject j_size = new JSONObject();
            
            ImageMeta exifMeta = getExifMeta(key);
            if(exifMeta!=null)
            {
               j_size.put("relativeZoom", exifMeta.zoom);
               j_size.put("rotate", exifMeta.rotate);
               j_size.put("relativeOffsetX", exifMeta.offsetX);
               j_size.put("relativeOffsetY", exifMeta.offsetY);
               j_size.put("flipped", exifMeta.flipped );
               j_size.put("flippedV", exifMeta.flippedV );
               
               // filter
               j_size.put("filterEffect",exifMeta.filterEffect);
               
               // border width
               j_size.put("bdr",exifMeta.frameWidth);
            }
            
            j_sizes.put(key, j_size);
         }
         
         j.put("sizes", j_sizes);
         j.put("uri", getUri());


      } catch (Exception e1) {
         e1.printStackTrace();
      }
      return j;
   }
   
   /// Clear the wallet flags
   public void clearWalletFlags()
   {
      walletFlags.clear();
   }

   /// Querying the wallet flags    
   public boolean hasWalletFlag(String size)
   {
      // Containment is checked first because unboxing a missing entry would throw; a stored false
      // also returns false.
      if (!walletFlags.containsKey(size))
         return false;
      return walletFlags.get(size);
   }
   
   /// Add a size and count to this item.    
   public void addSize(String size, int quantity, boolean save)
   {
      // Threshold for the wallet flag: 40 for wallet sizes, otherwise 10. For example, quantity 12
      // of a non-wallet size sets the flag. The flag is only added here, so lowering the quantity
      // later keeps it.
      int walletCount = SizeCatalog.isWalletType(size) ? 40 : 10;
      
      if (!walletFlags.containsKey(size) && (quantity >= walletCount)) // wallet_qty)
         walletFlags.put(size, true);
      
      setSizeCount(size, quantity);
      
      size.replace( 'x', '×');
      
      // The finish name comes from the current tile project when it has a non-empty name,
      // otherwise from the app edition name.
      PTProject project = TileProjectManager.getInstance().getCurrentProject();
      if(project!=null && !TextUtils.isEmpty(project.getProjectName())){
         setSizeProject(size,project.getProjectName());
      }
      else{
         setSizeProject(size,AppEdition.editionName);
      }
      
      // With save false the change stays in memory until a later cache save.
      if(save)
         Cart.getInstance().saveItemCache(this);

   }    
   
   
   public void setSizeCount(String size, int count)
   {
      sizeCounts.put(size, count);
   }
   
   public void setProductCount(String sku, int count)
   {
      productCounts.put(sku, count);
   }
   
   public void removeProductCount(String sku)
   {
      productCounts.remove(sku);
   }
   
   public int getProductCount(String sku)
   {
      // Null and unknown SKUs both report 0.
      if (sku == null)
         return 0;
      
      Integer val = productCounts.get(sku);
      return (val == null ? 0: val.intValue());    
   }

   public List<String> getProductKeys()
   {
      // Returns a new list, so callers can change it without touching productCounts.
      String [] keyArray = productCounts.keySet().toArray(new String [0]);
      ArrayList<String> keys = new ArrayList<String>();
      Collections.addAll(keys, keyArray);
      return keys;
   }
   
   public List<String> getProductKeysByType(UpsellProductRegistry.UpsellProductType productType)
   {
      String [] keyArray = productCounts.keySet().toArray(new String [0]);
      ArrayList<String> keys = new ArrayList<String>();
      
      // Each case keeps the SKUs that the registry's matching predicate accepts; types without a
      // case return every product key. A null productType throws in the switch.
      switch (productType) {
         case FRAME:
         {
            for (String k : keyArray)
            {
               if (UpsellProductRegistry.getInstance().isFrame(k))
                  keys.add(k);
            }
            break;
         }
         case EASEL:
         {
            for (String k : keyArray)
            {
               if (UpsellProductRegistry.getInstance().isEasel(k))
                  keys.add(k);
            }
            break;
         }
         case CANVAS_SHIP:
         {
            for (String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isCanvas(k))
                  keys.add(k);
            }
            break;
         }
         case TSHIRT:
         {
            for (String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isTshirt(k))
                  keys.add(k);
            }
            break;
         }
         case PILLOW:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isPillow(k))
                  keys.add(k);
            }
            break;
         }
         case PLATE:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isPlate(k))
                  keys.add(k);
            }
            break;
         }
         case WALLFRAME:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isWallFrame(k))
                  keys.add(k);
            }
            break;
         }
         case POSTER:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isPoster(k))
                  keys.add(k);
            }
            break;
         }
         case TOTE:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isTote(k))
                  keys.add(k);
            }
            break;
         }
         case GIFTBOX:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isGiftBox(k))
                  keys.add(k);
            }
            break;
         }
         case MUG:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isMug(k))
                  keys.add(k);
            }
            break;
         }
         case ACRYLIC:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isAcrylic(k))
                  keys.add(k);
            }
            break;
         }
         case ORNAMENT:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isOrnament(k))
                  keys.add(k);
            }
            break;
         }
         case JOURNAL:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isJournal(k))
                  keys.add(k);
            }
            break;
         }
         case GROCERY:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isGrocery(k))
                  keys.add(k);
            }
            break;
         }
         case TILESET:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isTileSet(k))
                  keys.add(k);
            }
            break;
         }
         case PUZZLE:
         {
            for(String k : keyArray)
            {
               if(UpsellProductRegistry.getInstance().isPuzzle(k))
                  keys.add(k);
            }
            break;
         }
         default:
            return (ArrayList<String>)getProductKeys();
      }
      
      return keys;
   }
   
   public void clearProducts()
   {
      // Counts and edit metas are cleared together; sizeCounts and exifMetas are not affected.
      productCounts.clear();
      editMetas.clear();
   }
   
   // Stores the helper's relative edit meta for the product.
   public void setEditInfoFromHelper(String sku, PhotoEditHelper editHelper)
   {
      if (sku == null)
         return ;
      
      if (editHelper != null)
      {
         // alignToCorner changes the passed helper before the snapshot, so the caller's helper
         // stays aligned afterwards. A null helper or a null meta leaves any existing entry for
         // the SKU untouched.
         editHelper.alignToCorner();
         ImageMeta editData = editHelper.toRelativeMeta();
         if (editData != null)
            editMetas.put(sku, editData);
      }
   }
   
   public ImageMeta getEditMeta(String sku)
   {
      if (sku == null)
         return null;
      
      return editMetas.get(sku);
   }

   public void removeEditMeta(String sku) {
      editMetas.remove(sku);
   }
   
   public void setEditMeta(String sku, ImageMeta editMeta)
   {
      // A null meta is ignored rather than removing the entry; removeEditMeta drops one.
      if (editMeta != null)
         editMetas.put(sku, editMeta);
   }
   
   /// <summary>
   /// Add product and meta in one call
   /// </summary>
   public void putProductWithMeta(String sku, int quantity, ImageMeta editMeta)
   {
      // The count is always stored; a null meta leaves any earlier meta for the SKU in place.
      setProductCount(sku, quantity);
      
      if (editMeta != null)
         editMetas.put(sku, editMeta);
   }

    public void removeSize(String size) {
        // Removes only the product count and edit meta for the key; sizeCounts and exifMetas keep
        // their entries.
        removeProductCount(size);
        removeEditMeta(size);
    }


//   Merged edit meta means if this item has the size it returns that size's edit meta. Otherwise it is
//   a copy of the first edit meta found among the sizes in use.
   public ImageMeta getMergedEditMeta(String sku)
   {
      // When the SKU has a count above 0, its own exif meta is returned directly, not copied, and
      // may be null.
      if (hasSize(sku))
         return getExifMeta(sku);
      else {
         // Loop through the sizes, taking the first product. If any size in use does not have
         // an edit meta, return null right away.
         
         ImageMeta mergedMeta = null;
         
         // Example: with 4x6 at count 2 and 5x7 at count 0, asking for 8x10 returns a copy of the
         // 4x6 meta; if 4x6 had no exif meta the result is null. Iteration follows HashMap order,
         // so which used size counts as first is not fixed.
         for (String key : getSizeKeys())
         {
            if (hasSize(key))
            {
               ImageMeta tmpMeta = getExifMeta(key);
               if (tmpMeta == null)
                  return null;

               // Only take the first meta and dont ever take another.
               if (mergedMeta == null)
                  mergedMeta = new ImageMeta(tmpMeta);
            }
         }
         
         return mergedMeta;
      }
   }
   
   public String getLastSelectSize(){
      return lastSelectSize;
   }
   
   public void setLastSelectSize(String lastSyncGroup){
      this.lastSelectSize = lastSyncGroup;
   }
   
   public int getForce4x6Paid(){
      return force4x6Paid;
   }
   
   public void setForce4x6Paid(int force4X6Paid) {
      this.force4x6Paid = force4X6Paid;
   }
   
   public void setImageSize(int width, int height){
      // Every call also saves the item through the cart cache.
      this.imageWidth = width;
      this.imageHeight = height;
      
      Cart.getInstance().saveItemCache(this);
   }
   
   public int getImageWidth(){
      return imageWidth;
   }
   
   public int getImageHeight(){
      return imageHeight;
   }
   
   public boolean isAlmostSquare() {
      if(imageHeight!=0){
         // Example: 1050x1000 gives 1.05, inside 0.9 to 1.1, so it is almost square; 1200x1000
         // gives 1.2 and is not. A zero height returns false instead of dividing by zero.
         float ratio = (((float)imageWidth) / imageHeight);
         return ((ratio >= (1 - aspectRatioTolerance)) && (ratio <= (1 + aspectRatioTolerance)));
      }
      return false;
   }

   public boolean isSquare() {
      return isAlmostSquare();
   }

   public boolean isLandscape() {
      // Almost-square images are never landscape; otherwise width must exceed height, so 1000x1200
      // returns false.
      if (isAlmostSquare())
         return false;
      return imageWidth > imageHeight;
   }

   /// <summary>
   /// Gets the size count for a certain size or 0 if nothing exists.
   /// </summary>
   public int getSizeCount(String size)
   {
      Integer count = sizeCounts.get(size);
      return count == null ? 0 : count.intValue();
   }
   
   public HashMap<String, String> getSizeProjects(){
      return sizeProjects;
   }
   
   public void setSizeProject(String size, String project) {
      sizeProjects.put(size, project);
   }

   /// <summary>
   /// Get a project string for a size.
   /// </summary>
   public String getSizeProject(String size)
   {
      return sizeProjects.get(size);
   }
   
   /// <summary>
   /// Get all the sizes keys, including sizes with a zero count.
   /// </summary>
   public List<String> getSizeKeys()
   {
      // Copies the keys into a new list in HashMap order, so callers may change the list freely.
      String [] keyArray = sizeCounts.keySet().toArray(new String [0]);
      ArrayList<String> keys = new ArrayList<String>();
      Collections.addAll(keys, keyArray);
      return keys;
   }
   
   public int getTotalCount(){
        int count = 0;
        
        for (String key : getSizeKeys()) {
            // Null or empty keys are skipped; zero counts add nothing to the total.
            if (key != null && !key.isEmpty())
                count += getSizeCount(key);
        }

        return count;
    }
   
   public boolean hasSize(String size)
   {
       // True only for a count above 0, so a size kept at count 0 is treated as absent.
       return sizeCounts != null && sizeCounts.containsKey(size) && sizeCounts.get(size) > 0;
   }
   
   public String getItemId() {
       return itemId;
   }
   
   public String getItemIdValue() {
       return itemId;
   }
   
   /// The cart index as returned by OMS.    
   public void setCartIdx(String value)
   {
      cartIdx = value;
   }

   public SelectedPhoto getSelectedPhoto()
   {
      return selectedPhoto;
   }
   
   public void addExifMeta(String size, ImageMeta meta){
      // toString is called on the meta for the log, so a null meta throws before the put; after
      // the put the item is saved through the cart cache.
      ScreenLog.info("Exif", meta.toString());
      exifMetas.put(size, meta);
      
      Cart.getInstance().saveItemCache(this);
   }
   
   public void setExifMeta(String size, ImageMeta meta){
      // Unlike addExifMeta, this neither logs nor saves.
      exifMetas.put(size, meta);
   }
   
   public void removeExifMeta(String size){
      // Saves only when an entry was actually removed.
      if(exifMetas.containsKey(size)){
         exifMetas.remove(size);
         
         Cart.getInstance().saveItemCache(this);
      }
   }
   
   public ImageMeta getExifMeta(String size){
      if(!exifMetas.containsKey(size)){
         return null;
      }
      return exifMetas.get(size);
   }
   
   public String getUri() {
      return uri;
   }
   
   public String getImagePath() {
      return uri;
   }

   public String getPreviewPath() {
      return preview;
   }

   public String getUriFallBack() {
      return uriFallBack;
   }
   
   public void setUri(String aUri, String itemId) {
      // The save check looks up the itemId parameter, not this item's own itemId field.
      uri = aUri; 
      if (Cart.getInstance().getItemById(itemId) != null)
         Cart.getInstance().saveItemCache(this);
   }
   
   /**
    * Saves the item when it is already in the cart.
    */
   public void setUriFallBack(String aUriFallBack)
   {
      uriFallBack = aUriFallBack;
      if (Cart.getInstance().getItemById(itemId) != null)
         Cart.getInstance().saveItemCache(this);
   }
   
   public String getPreview() {
       return preview;
   }
   
   public void setPreview(String preview) {
       this.preview = preview;
   }
   
   public Source getSource() {
       return source;
   }
   
   public String getCartIdx() {
       return cartIdx;
   }
   
   public String getPhotoId() {
       return photoId;
   }
   
   /**
    * Saves the item only when needSave is set.
    */
   public void setPhotoId(String _photoId, boolean needSave) {
       photoId = _photoId;
       if(needSave){
         Cart.getInstance().saveItemCache(this);
       }
   }
   
   public String getRemoteId() {
       return remoteId;
   }
   
   public void setRemoteId(String id) {
      remoteId = id;
   }

   public void setTag(String aTag) {
       tag = aTag;
   }
   
   public boolean isJustForUpsell(){
      return justForUpsell;
   }
   
   public void setJustForUpsell(boolean _justForUpsell){
      // Always saves the item through the cart cache.
      justForUpsell = _justForUpsell;
      Cart.getInstance().saveItemCache(this);
   }
   
   /**
    * the photo original create time.
    * @return
    */
   public long getPhotoCreateTime(){
      return photoCreateTime;
   }
   
   public String getFileSize() {
      return fileSize;
   }
   
   public String getMd5() {
      return md5;
   }
   
   public int getUseQuantityRecord() {
      return useQuantityRecord;
   }
   
   public void setUseQuantityRecord(int value){
      useQuantityRecord = value;
   }
   
   public double getFaceX(){
      return faceX;
   }
   
   public void setFaceX(double _faceX){
      faceX = _faceX;
   }
   
   public double getFaceY(){
      return faceY;
   }
   
   public void setFaceY(double _faceY){
      faceY = _faceY;
   }
   
   public void setFaceResult(WDFaceResult wdFaceResult) {
      // A null result changes nothing. A result without an anchor keeps the current faceX and
      // faceY but still replaces face and faces, unlike the JSON constructor, which resets the
      // coordinates to -1.
      if(wdFaceResult!=null){
         if(wdFaceResult.getAnchor()!=null){
            faceX = wdFaceResult.getAnchor().x;
            faceY = wdFaceResult.getAnchor().y;
         }
         face = wdFaceResult.getFace();
         faces = wdFaceResult.getFaces();
      }
   }
   
   public WDFace getFace(){
      return face;
   }
   
   public void setFace(WDFace _face){
      face = _face;
   }
   
   public List<WDFace> getFaces(){
      return faces;
   }
   
   public void setFaces(List<WDFace> _faces){
      faces = _faces;
   }
   
   public static String getItemIDByPhoto(Photo photo) {
      if (photo == null)
         return null;

      // Ids that already start with JALLATOR are reused as they are. Others are the hash of the
      // photo path, using the low-res path for Dropbox sources, so the same path always gives the
      // same id.
      if (photo.id != null && photo.id.startsWith("JALLATOR"))
         return photo.id;
      
      String id = (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) ? photo.lowResPath : photo.path;
      id = HashUtils.getStringHash(id);

      return id;
   }
   
   public static String getItemIDByPhotoAndTime(Photo photo){
      // The current time in milliseconds is appended before hashing, so the same photo gets a
      // different id in each millisecond; a null photo id gives the text "null" plus the time.
      String time = String.valueOf(System.currentTimeMillis());
      String key = getItemIDByPhoto(photo)+time;
      return HashUtils.getStringHash(key);
   }
   
   public boolean hasFace(){
      return face!=null;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The write order must match the Parcel constructor field for field. walletFlags and
      // editMetas are not written, so they come back empty after unparcelling.
      try {
         dest.writeString(itemId);
         dest.writeString(uri);
         dest.writeString(uriFallBack);
         dest.writeString(preview);
         dest.writeParcelable(selectedPhoto, flags);
         dest.writeString(layoutName);
         dest.writeString(lastSelectSize);

         dest.writeInt(source == null ? -1 : source.ordinal());
         dest.writeString(cartIdx);
         dest.writeString(photoId);
         dest.writeString(remoteId);
         dest.writeString(tag);
         dest.writeInt(imageWidth);
         dest.writeInt(imageHeight);
         dest.writeInt(clientOrientation);
         dest.writeString(fileSize);
         dest.writeString(md5);
         dest.writeInt(force4x6Paid);
         dest.writeLong(photoCreateTime);
         // Each map is written as its size followed by key/value pairs in iteration order;
         // intValue is called on each count, so count values must be non-null.
         dest.writeInt(sizeCounts.size());
         for (Map.Entry<String, Integer> e : sizeCounts.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeInt(e.getValue().intValue());
         }
         dest.writeInt(sizeProjects.size());
         for (Map.Entry<String, String> e : sizeProjects.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
         }
         // exifMetas map <String, ImageMeta>
         dest.writeInt(exifMetas.size());
         for (Map.Entry<String, ImageMeta> e : exifMetas.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeParcelable(e.getValue(), flags);
         }
         // products map <String, Integer>
         dest.writeInt(productCounts.size());
         for (Map.Entry<String, Integer> e : productCounts.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeInt(e.getValue().intValue());
         }
         dest.writeByte((byte) (justForUpsell ? 1 : 0));
         dest.writeInt(useQuantityRecord);
         dest.writeDouble(faceX);
         dest.writeDouble(faceY);
         dest.writeLong(addedTime);
         dest.writeInt(status);
         dest.writeParcelable(face, flags);
         dest.writeTypedList(faces);
      } catch (Exception e) {
         e.printStackTrace();
      }
  }

   public void initEditInfo(String key, ImageSize imageSize, final boolean forceDetection) {
      // Builds a default edit meta for the size key by face detection, unless a non-default meta
      // already exists. The key must be non-empty and both image dimensions non-zero; otherwise
      // only an error is logged.
      if(!TextUtils.isEmpty(key) && imageSize!=null && imageSize.getWidth()!=0 && imageSize.getHeight()!=0){
         ImageMeta meta = getExifMeta(key);
         if (meta != null && !meta.isDefault(forceDetection)) {
            ScreenLog.error("Cart", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
            return;
         }
         
         // Removing the old meta saves the item if an entry existed, and addExifMeta saves again
         // at the end.
         removeExifMeta(key);

         ScreenLog.debug("Cart", "initEditInfo--->Do face detection!");
         // The container starts as a 400 dp square and the view as 8x8. Because the view is
         // square, the fit step takes the else branch and sets containerWidth to
         // 8*containerHeight/8, so the container stays square.
         float containerWidth = LegacyUtils.dipToPixels(400), containerHeight = LegacyUtils.dipToPixels(400);
         PhotoEditHelper.isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight());
         float viewWidth = 8.0f, viewHeight = 8.0f; // default face detection for square.
         // fit the container to the view's aspect ratio
         if(viewWidth*containerHeight > viewHeight*containerWidth){
            containerHeight = viewHeight*containerWidth/viewWidth;
         }
         else{
            containerWidth = viewWidth*containerHeight/viewHeight;
         }
         
         // In the multi-tile workflow the view takes the layout template's size when a template
         // exists, and each container side becomes the pixel size of 400 dp times the view side. A
         // 6x4 template gives six times that size wide and four times tall; without a template the
         // 8x8 view gives eight times it on both sides.
         if(PTSelectMultiActivity.enterMultiTilesWorkflow()){
            LayoutTemplate t = LayoutManager.getInstance().getTemplate(key);
            if(t!=null){
               viewWidth = t.getWidth();
               viewHeight = t.getHeight();
            }
            containerWidth = LegacyUtils.dipToPixels(400)*viewWidth;
            containerHeight = LegacyUtils.dipToPixels(400)*viewHeight;
         }
         RectF bleedingRect = FPTView.generateBleeding(viewWidth, viewHeight);
         
         PhotoEditHelper faceHelper = new PhotoEditHelper();
         faceHelper.setContainerSize(new SizeF(containerWidth, containerHeight));
         faceHelper.setPadding(bleedingRect);
         faceHelper.setViewSize(new SizeF(viewWidth, viewHeight));
         // The frame name is the view size truncated to ints, "8x8" by default.
         faceHelper.setFrameName(String.format("%dx%d", (int) viewWidth, (int) viewHeight));
         faceHelper.setBitmapSize(imageSize);
         
         // Stored face data is copied into the helper only when a face exists, before detection
         // runs.
         if(hasFace()){
            faceHelper.setFromCartItem(this);
         }
         
         faceHelper.applyFaceDetection();
         faceHelper.alignToCorner();
         // The relative meta is stored under the key and saved by addExifMeta.
         ImageMeta editInfo = faceHelper.toRelativeMeta();
         addExifMeta(key, editInfo);
      }else{
         ScreenLog.error("Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
      }
   }
   public PhotoEditHelper createEditHelper(String key, SizeF controlSize, SizeF viewSize, ImageSize size, final boolean isDefaultValue) {
      // Both factories use a zero bleed rectangle and a TshirtPhotoEditHelper, then finish through
      // applyEditHelper.
      RectF bleedingRect = new RectF(0, 0, 0, 0);
      TshirtPhotoEditHelper editHelper = new TshirtPhotoEditHelper(key, controlSize, viewSize, bleedingRect, size);
      return applyEditHelper(editHelper, size, isDefaultValue);
   }
   
   public PhotoEditHelper createEditHelperWithSize(String key, float width, float height, SizeF controlSize, ImageSize size, final boolean isDefaultValue) {
      RectF bleedingRect = new RectF(0, 0, 0, 0);
      TshirtPhotoEditHelper editHelper = new TshirtPhotoEditHelper(key, width, height, controlSize, bleedingRect, size);
      return applyEditHelper(editHelper, size, isDefaultValue);
   }

   public PhotoEditHelper applyEditHelper(PhotoEditHelper editHelper, ImageSize imageSize, final boolean isDefaultValue) {
      // Face detection runs only for a known, non-zero image size; otherwise the helper is just
      // aligned to its corner. The same helper instance that was passed in is returned.
      if(imageSize!=null && imageSize.getWidth()!=0 && imageSize.getHeight()!=0){
         if(hasFace()){
            editHelper.setFromCartItem(this);
         }
         
         editHelper.applyFaceDetection();
         editHelper.alignToCorner();
      }else{
         ScreenLog.error("Cart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
         editHelper.alignToCorner();
      }
      
      return editHelper;
   }
}

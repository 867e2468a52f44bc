/*
 * Keeps the ink-stamp upsell's per-user state in one lazily built singleton: whether saved card
 * files exist, whether the hcpcu prompt was shown, and the last holiday id and choice code. The
 * constructor restores these from SecurePreferences and loads saved .csl files into the
 * MDSelfInkStampCart singleton. recordChoice persists each choice and reports changed ones through
 * TrackingManager. clearCardItems wipes the saved files and the cart, and the tracking calls only
 * log their outcome.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.InkStampKeys;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

import org.json.JSONObject;

public class InkStampManager {
	private static InkStampManager instance;
	private String lastHolidayId;
	private int lastClicked = 0;
	private MyDealsSource productType = MyDealsSource.pcu;
	private boolean loaded;
	private boolean hasCards;
	private boolean hcpcuShown;
	
	/**
	 * The first call runs the constructor's preference reads and card folder scan; later calls
	 * return that same object.
	 */
	public static InkStampManager getInstance() {
		if (instance == null) {
			instance = new InkStampManager();
			
		}
		return instance;
	}
	
	private InkStampManager() {
		hasCards = loadCards();
		hcpcuShown = readHcpcuShown();
		lastClicked = SecurePreferences.instance().getInt(InkStampKeys.getInstance().getKey("lastClicked"), 0); //0: seen / 1: no thanks / 2: save for later / 3: purchased
	    lastHolidayId = SecurePreferences.instance().getString(InkStampKeys.getInstance().getKey("lastHolidayId"),"");
	}
	
	/**
	 * Adds each .csl file in the card folder to MDSelfInkStampCart and returns whether any exists.
	 * A file that fails to parse is printed and skipped but still counts, so two unreadable .csl
	 * files still give true. A missing folder is created and gives false. Any other exception,
	 * including a null listing from File.list, leaves hasCards and loaded false.
	 */
	public boolean loadCards(){
		//Loading CardItems
		try {
			// This false is not final: the folder scan or the catch below sets hasCards again in
			// every case.
			if(TextUtils.isEmpty(MDSelfInkStampCart.getInstance().getCartKey())){
				hasCards = false;
			}
			
			 String targetPath = MDSelfInkStampCart.getInstance().getCardFolderPath(AppContext.getApplication());
			 File cFolder = new File(targetPath);
			if(cFolder.exists() && cFolder.isDirectory()) {
				String [] cardList = cFolder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".csl");
					}
				});
				
				if(cardList.length >0){

					for(String cFileName : cardList){
						try {
							JSONObject jCardItem = JsonFiles.getJSONFormFile(cFolder+"/"+cFileName);
							MDSelfInkStampCart.getInstance().addCardItem(jCardItem);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					hasCards = true;
				}else{
					hasCards = false;
				}
			}else{
				cFolder.mkdirs();
				hasCards = false;
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			hasCards = false;
			loaded = false;
		}
		return hasCards;
	}
	
	/**
	 * Writes the HAS_SISCARDITEM flag as false, then deletes the .csl and then the .psl files in
	 * the card folder one by one. If any step throws, the whole HolidayCardItems path is removed
	 * recursively instead. The finally block clears and resets the cart singleton whatever
	 * happened, but the manager's own hasCards field keeps its old value.
	 */
	public static void clearCardItems(){
		try {
			SecurePreferences.instance().putBoolean(InkStampKeys.getInstance().getKey(MDSelfInkStampCart.HAS_SISCARDITEM), false);
			 String targetPath = MDSelfInkStampCart.getInstance().getCardFolderPath(AppContext.getApplication());
			 File cFolder = new File(targetPath);
			if(cFolder.exists() && cFolder.isDirectory()) {
				String [] cardList = cFolder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".csl");
					}
				});
				
				for(String cFileName : cardList){
					try {
						new File(cFolder + "/" + cFileName).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String [] personalizeList = cFolder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".psl");
					}
				});
				
				for(String personalizeName : personalizeList){
					try {
						new File(cFolder + "/" + personalizeName).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String targetPath = AppContext.getApplication().getFileStreamPath(InkStampKeys.getInstance().buildFileName("HolidayCardItems", "sis_", "")).getPath();
			recursionDeleteFile(new File(targetPath));
		}finally{
			MDSelfInkStampCart.getInstance().clearItems();
			MDSelfInkStampCart.getInstance().resetState();
		}
	}
	
	/**
	 * Deletes depth first: a plain file at once, a directory only after its children, and an empty
	 * or unlistable directory directly. A path that is neither is left alone, and delete results
	 * are ignored.
	 */
	public static void recursionDeleteFile(File file){
	      if(file.isFile()){
	          file.delete();
	          return;
	      }
	     if(file.isDirectory()){
	         File[] childFile = file.listFiles();
	         if(childFile == null || childFile.length == 0){
	             file.delete();
	            return;
	          }
	          for(File childfile:childFile){
	              recursionDeleteFile(childfile);
	          }
	          file.delete();
	      }
	}
	
	private boolean readHcpcuShown() {
	    return SecurePreferences.instance().getBoolean(InkStampKeys.getInstance().getKey("hasHCPCUShown"), false);
	}
	
	public void setHcpcuShown(boolean hcpcuShow) {
		SecurePreferences.instance().putBoolean(InkStampKeys.getInstance().getKey("hasHCPCUShown"), hcpcuShow);
		hcpcuShown = hcpcuShow;
	}

	public String getLastHolidayId() {
		return lastHolidayId;
	}

	/**
	 * Posts only when holidayId is non-null and either the holiday or the choice code differs from
	 * the stored pair. With stored "A" and 1, recordChoice("A", 1) sends nothing, while
	 * recordChoice("A", 2) saves "A" and posts SAVE4LATER. The choice code itself is persisted and
	 * cached on every call, even when nothing is posted or holidayId is null.
	 */
	public void recordChoice(String holidayId, int choiceType) {
		if(holidayId != null && (holidayId.equals(lastHolidayId) == false || choiceType != lastClicked)) {
			SecurePreferences.instance().putString(InkStampKeys.getInstance().getKey("lastHolidayId"), holidayId);
			lastHolidayId = holidayId;
			// Codes 1, 2 and 3 map to their names; 0 and any other value are reported as SEEN.
			String typeStr = choiceType == 1 ? "NOTHANKS" : (choiceType == 2 ? "SAVE4LATER" : choiceType == 3 ? "PURCHASED" : "SEEN");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("holiday_id", holidayId);
			params.put("choice_type", typeStr);
			postChoice(params);
		}
		
		SecurePreferences.instance().putInt(InkStampKeys.getInstance().getKey("lastClicked"), choiceType);
		lastClicked = choiceType;
	}

	public MyDealsSource getProductType() {
		return productType;
	}

	public void setProductType(MyDealsSource productType) {
		this.productType = productType;
	}
	
	private void postChoice(HashMap<String, String> params) {
		TrackingManager.getInstance().trackHolidayCardChoice(params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object response) {
				handleResponse((JSONObject)response);
			}
			
			@Override
			public void onFinish() {
			
			}
			
			@Override
			public void onFailure(String error) {
				ScreenLog.debug("UPDATE_CUSTOM_TYPE", "FAILED" + error);
			}

			public void handleResponse(JSONObject response) {
				ScreenLog.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
			}
		});
	}
	
	/**
	 * Returns early when either value is null, since the enum name is part of the request; the
	 * outcome is only logged.
	 */
	public void trackHolidayCardView(String holidayId) {
		if(holidayId == null || productType == null) {
			return;
		}
		
		TrackingManager.getInstance().trackHolidayCardView(holidayId, productType.name(), new ApiCallback() {
			
			@Override
			public void onSuccess(Object response) {
				handleResponse((JSONObject)response);
			}
			
			@Override
			public void onFinish() {
			
			}
			
			@Override
			public void onFailure(String error) {
				ScreenLog.debug("trackHolidayCardView", "FAILED");
			}

			public void handleResponse(JSONObject response) {
				ScreenLog.debug("trackHolidayCardView", "SUCCESS");
			}
		});
	}
}

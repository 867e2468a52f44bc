/*
 * Drives Flickr sign-in and photo browsing through JallaTorAPI and turns its JSON replies into
 * flickrj objects (OAuth, PhotoList, Photoset, Size). Sign-in runs in two calls:
 * FlickrObtainRequestTokenSync stores the request token secret through FlickrGalleryProvider and
 * returns the authorization URL, then FlickrObtainAccessTokenSync trades the token and verifier
 * for an access token and sets it on the RequestContext. The listing methods read the stored token
 * from FlickrGalleryProvider.getOAuthToken() on every call. When no token is stored, the listing
 * methods catch the exception and return their empty or null result; FlickerGetPhotoSizes instead
 * calls without tokens. The URL helpers build the authorization and thumbnail addresses.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.flickr;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.Parameter;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.PhotoUtils;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.util.JSONUtils;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrHelper {

	/**
	 * Host for buildAuthenticationUrl, which pairs it with port 443.
	 */
	public static final String DEFAULT_HOST = "www.flickr.com";
	/**
	 * gallery permission read
	 */
	public static String PERMISSION_READ = "read";
	
    /**
     * Obtains the Flickr access token from the server, builds the OAuth with its user
     * and token and sets it on the current RequestContext.
     *
     * @return the OAuth, or null on errors
     */
	public static OAuth FlickrObtainAccessTokenSync(String oauthToken,
                                                    String oauthVerfier,
                                                    String oauthTokenSecret) {
        // If the reply is null, the first optString throws; the catch below then returns null and
        // setOAuth is never reached.
        JSONObject jo = JallaTorAPI.getsInstance().flickrObtainAccessTokenSync(oauthToken, oauthVerfier, oauthTokenSecret);

		// optString gives "" for missing keys, so absent fields produce empty user and token
		// values rather than an error.
		OAuth oauth = null;
		try {
			oauth = new OAuth();
	        User user = new User();
	        user.setId(jo.optString("user_nsid"));
	        user.setUsername(jo.optString("username"));
	        user.setRealName(jo.optString("fullname"));
	        oauth.setUser(user);
	        OAuthToken token = new OAuthToken(jo.optString("oauth_token"), jo.optString("oauth_token_secret"));
	        oauth.setToken(token);
	        RequestContext.getRequestContext().setOAuth(oauth);
									
		} catch (Exception e) {
			// Reset so a partly built OAuth is never handed back.
			oauth = null;
			ErrorLog.error(e.toString());
		}
		return oauth;
	}


	/**
	 * Obtains a Flickr request token, saves its secret and builds the authorization URL.
	 * @return the authorization URL, or null on errors
	 */
	public static String FlickrObtainRequestTokenSync() {
			
		// Any exception is swallowed and result stays null, so callers must treat null as failure.
		JSONObject jo;
		String result = null;
		try {
			jo = JallaTorAPI.getsInstance().flickrObtainRequestTokenSync();

			String oauth_token = jo.optString("oauth_token");
			String oauth_token_secret = jo.optString("oauth_token_secret");

			OAuth auth = new OAuth();
			OAuthToken token = new OAuthToken(oauth_token,oauth_token_secret);
			auth.setToken(token);
			// Only the request token secret is stored; the other three arguments are passed as
			// null.
			FlickrGalleryProvider.saveOAuthToken(null, null, null, auth.getToken().getOauthTokenSecret());
			URL url = buildAuthenticationUrl(PERMISSION_READ,auth.getToken());

			result = url.toString();

		} catch (Exception e) {
					
		}	
		return result;
	}
	
	/**
	 * Flickr Photos Get List
	 * @param user_id
	 * @param photoset_id
	 * @param pageNumber
	 * @param pageSize
	 * @return
	 */
	public static PhotoList FlickrGetPhotoList(String user_id,String photoset_id,int pageNumber,int pageSize){
		
		// Returned empty whenever a call or parse fails, so callers never get null here.
		PhotoList photos = new PhotoList();
		// The special id "flickrallphotos" lists all the user's photos through
		// flickr.people.getPhotos instead of one photoset.
		if (photoset_id != null && photoset_id.equals("flickrallphotos")) {
			JSONObject params = null;
			// A HashSet, so the order of names in the joined extras string is not fixed.
			Set<String> extras = new HashSet<String>();
			extras.add("url_sq");
			extras.add("url_m");
			extras.add("url_t");
			extras.add("original_format");
			extras.add("views");
			extras.add("date_taken");
			
			try {
				params = new JSONObject();								
				params.put("user_id", user_id);
				params.put("extras", FlickrHelper.join(extras, ","));
				// Page and page size are sent only when positive; zero or negative values leave
				// them out of the request.
				if(pageNumber > 0)
					params.put("page", String.valueOf(pageNumber) );
				if(pageSize > 0)
					params.put("per_page", String.valueOf(pageSize));

				JSONObject jo = JallaTorAPI.getsInstance().flickrCallAPI("flickr.people.getPhotos",
						                                                       FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
						                                                       FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
						                                                       params.toString());
				// createPhotoList throws JSONException when the reply has no "photos" object; the
				// catch then falls through to the empty list.
				if (jo.optString("result")!=null) {	
					return createPhotoList(jo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return photos;
		}
		
		JSONObject params = null;
		Set<String> extras = new HashSet<String>();
		extras.add("url_sq");
		extras.add("url_m");
		extras.add("url_t");
		extras.add("original_format");
		extras.add("views");
		extras.add("date_taken");

		try {

			// A null id makes no request and yields the empty list.
			if(photoset_id != null){
				
				params = new JSONObject();
				params.put("user_id", user_id);
				params.put("extras", FlickrHelper.join(extras, ","));
				// An empty id is left out of the parameters rather than sent as "".
				if (!TextUtils.isEmpty(photoset_id))
					params.put("photoset_id",photoset_id);
				if(pageNumber > 0)
					params.put("page", String.valueOf(pageNumber) );
				if(pageSize > 0)
					params.put("per_page", String.valueOf(pageSize));

				JSONObject jo = JallaTorAPI.getsInstance().flickrCallAPI("flickr.photosets.getPhotos",
						FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
						FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
						params.toString());

				// A reply counts as a success only when "result" is "true" (any case) and "stat"
				// is not "fail".
				if (jo.optString("result")!=null && jo.optString("result").equalsIgnoreCase("true")
						&& !"fail".equalsIgnoreCase(jo.optString("stat"))) {
					// parsePhotoset needs "id" and "primary" in this object, or it throws and the
					// list stays empty.
					JSONObject jo_photoset = jo.getJSONObject("photoset");
					Photoset photoset = parsePhotoset(jo_photoset);

					JSONArray photosets_array =  jo.optJSONObject("photoset").optJSONArray("photo");

					// getString throws on a missing key; the catch then returns the list with
					// whatever paging data was already set.
					photos.setPage(jo_photoset.getString("page"));
					photos.setPages(jo_photoset.getString("pages"));
					photos.setPerPage(jo_photoset.getString("per_page"));
					photos.setTotal(jo_photoset.getString("total"));

					// A photo flagged primary replaces the placeholder primary built by
					// parsePhotoset.
					for (int i = 0; photosets_array!=null&& i < photosets_array.length(); i++) {
						Photo photo_item = PhotoUtils.createPhoto(photosets_array.getJSONObject(i));
						if (photo_item.isPrimary()) {
							photoset.setPrimaryPhoto(photo_item);
						}
						photos.add(photo_item);
					}
					photoset.setPhotoCount(photos.getTotal());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return photos;
	}

	/***
	 * Flickr Photosets Get List: with "flickrallphotos", one page of all the user's photos
	 * (flickr.people.getPhotos, whose reply holds the "photos" object createPhotoList reads)
	 * @param user_id
	 * @param perssion
	 * @param pageNumber
	 * @param pageSize
	 * @return Photo Object
	 */
	public static PhotoList FlickrPhotosetsGetList(String user_id, String perssion,
			int pageNumber, int pageSize) {
		// Unlike FlickrGetPhotoList, this returns null, not an empty list, for any other id or on
		// failure, and it does not request "original_format".
		PhotoList photos = null;
		if (perssion != null && perssion.equals("flickrallphotos")) {
			Set<String> extras = new HashSet<String>();
			extras.add("url_sq");
			extras.add("url_m");
			extras.add("url_t");
			extras.add("views");
			extras.add("date_taken");

			try {
				JSONObject params = new JSONObject();
				params.put("user_id", user_id);
				params.put("extras", FlickrHelper.join(extras, ","));
				if(pageNumber > 0)
					params.put("page", String.valueOf(pageNumber) );
				if(pageSize > 0)
					params.put("per_page", String.valueOf(pageSize));
				JSONObject jo = JallaTorAPI.getsInstance().flickrCallAPI("flickr.people.getPhotos",
															                   FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
															                   FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
															                   params.toString());

				if (jo.optString("result") != null) {

					photos = createPhotoList(jo);; 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return photos;
	}
	
	/**
	 * photos get sizes
	 * @param photo_id
	 * @return
	 */
	public static Collection<Size> FlickerGetPhotoSizes(String photo_id){
		// Sizes are added one by one, so a failure partway through returns the sizes read so far.
		Collection<Size> photoSizes = new ArrayList<Size>();
   	    OAuth auth = FlickrGalleryProvider.getOAuthToken();	     
        try { 	         		
			JSONArray photosets_array = null;			
			JSONObject params = new JSONObject();
			params.put("photo_id", photo_id);
						
			JSONObject jo = null;	
			// Without a stored token, the sizes request is sent with null token and secret.
			if(auth != null){
				jo = JallaTorAPI.getsInstance().flickrCallAPI("flickr.photos.getSizes",
																	auth.getToken().getOauthToken(),
											                        auth.getToken().getOauthTokenSecret(),
											                        params.toString());
			}else{
				jo = JallaTorAPI.getsInstance().flickrCallAPI("flickr.photos.getSizes",
						                                            null,
						                                            null,
						                                            params.toString());
			}
			
			// A reply without "sizes" throws here and the empty collection is returned.
			JSONObject jo_sizes = jo.getJSONObject("sizes");			 	   
	 	    photosets_array =  jo_sizes.optJSONArray("size");
			for (int i = 0; photosets_array!=null&& i < photosets_array.length(); i++) {
				JSONObject iJSONObject = photosets_array.getJSONObject(i);				
				Size photoSize = new Size();
				// Missing size fields become empty strings, not null.
				photoSize.setLabel(iJSONObject.optString("label"));
				photoSize.setWidth(iJSONObject.optString("width"));
				photoSize.setHeight(iJSONObject.optString("height"));
				photoSize.setSource(iJSONObject.optString("source"));
				photoSize.setUrl(iJSONObject.optString("url"));

				photoSizes.add(photoSize);
			}
 } catch (Exception e) {

 }
	     
		return photoSizes;
	}	
	
	/**
	 * Creates a PhotoList from the "photos" object of a response
	 * @param json
	 * @return
	 * @throws JSONException 
	 */
	public static PhotoList createPhotoList(JSONObject json) throws JSONException {
		// Throws when "photos" is absent; paging counts default to 0 through optInt, and this
		// reply names the page size "perpage", not "per_page".
		JSONObject photos = json.getJSONObject("photos");
		PhotoList pl = new PhotoList();
		pl.setPage(photos.optInt("page"));
		pl.setPages(photos.optInt("pages"));
		pl.setPerPage(photos.optInt("perpage"));
		pl.setTotal(photos.optInt("total"));
		
		// A missing "photo" array gives a list with paging data and no photos.
		JSONArray photo = photos.optJSONArray("photo");
		for (int i = 0; photo!=null&& i < photo.length(); i++) {
			pl.add(PhotoUtils.createPhoto(photo.getJSONObject(i)));
		}
		return pl;  
	}
	
	/**
	 * Authentication Url  
	 * @param perms  flickr gallery permission
	 * @param authToken  flickr request token
	 * @return URL Authentication URL
	 * @throws MalformedURLException
	 */
	public static URL buildAuthenticationUrl(String perms, OAuthToken authToken) throws MalformedURLException {
		// oauth_token always comes first; perms is added only when it is non-empty.
		List<Parameter> parameters = new ArrayList<Parameter>();
		parameters.add(new Parameter("oauth_token", authToken.getOauthToken()));

		if (!TextUtils.isEmpty(perms)) {
			parameters.add(new Parameter("perms", perms));
		}

		return buildUrl(DEFAULT_HOST, 443, "/services/oauth/authorize", parameters);
		
	}
	
	/**
	 * Url build
	 * @param host
	 * @param port
	 * @param path
	 * @param parameters
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL buildUrl(String host, int port, String path, List<Parameter> parameters) throws MalformedURLException {
		String scheme = "https://";
		StringBuffer sb = new StringBuffer();
		sb.append(scheme);
		sb.append(host);
		// The port is written out unless it is 80 or not positive, so 443 appears as ":443".
		if (port > 0 && port != 80) {
			sb.append(":").append(port);
		}
		// A null path becomes "/".
		sb.append(path == null ? "/" : path);

		Iterator<Parameter> it = parameters.iterator();
		// The "?" is added only when there is at least one parameter.
		if (it.hasNext()) {
			sb.append("?");
		}

		while (it.hasNext()) {
			Parameter parameter = it.next();
			sb.append(parameter.getName());
			sb.append("=");
			Object value = parameter.getValue();
			// A null value produces "name=" with nothing after it.
			if (value != null) {
				sb.append(encode(value.toString()));
			}

			if (it.hasNext()) {
				sb.append("&");
			}
		}

		return new URL(sb.toString());
	}
	
	/**
	 * URL encode
	 * @param string
	 * @return
	 */
	public static String encode(String string) {
		// UTF-8 is a charset every Java platform must support, so the catch is not reached in
		// practice.
		String s = null;
		try {
			s = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		// Turns the URLEncoder output into percent-encoding: '*' becomes '%2A',
		// '+' becomes '%20' and '%7E' becomes '~'.
		StringBuffer buffer = new StringBuffer(s.length());
		// For example, "a b*~" leaves URLEncoder as "a+b*%7E" and comes out of this loop as
		// "a%20b%2A~".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '*') {
				buffer.append("%2A");
			} else if (c == '+') {
				buffer.append("%20");
			} else if (c == '%' && (i + 1) < s.length() && s.charAt(i + 1) == '7' && s.charAt(i + 2) == 'E') {
				buffer.append('~');
				// Skips the two hex digits of %7E, which have been written as '~'.
				i += 2;
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}
	
	
	/**
	 * For {"title":{"_content":"Sea"}} and name "title" this returns "Sea"; an absent key gives
	 * null, and a non-object value throws.
	 */
	public static String getChildValue(JSONObject object, String name) throws JSONException {
		if (object.has(name)) {
			JSONObject value = object.getJSONObject(name);
			return value.optString("_content");
		}
		return null;
	}
	
	/**
	 * Photo ThumbnailUrl  (_t.jpg)
	 * @param farm
	 * @param server
	 * @param photoId
	 * @param secret
	 * @return
	 */
	public static String getThumbnailUrl(String farm, String server, String photoId, String secret) {
		StringBuffer buffer = _getBaseImageUrl(farm, server, photoId);
		buffer.append(secret);
		buffer.append("_t.jpg");
		return buffer.toString();
	}
	
	/**
	 * Base image URL of a photo
	 * @param farm
	 * @param server
	 * @param photoId
	 * @return
	 */
	private static StringBuffer _getBaseImageUrl(String farm, String server, String photoId) {
		// Ends with "_" so the caller can append the secret and size suffix directly.
		StringBuffer buffer = new StringBuffer();
		buffer.append("https://farm").append(farm);
		buffer.append(".static.flickr.com").append("/").append(server);
		buffer.append("/").append(photoId).append("_");
		return buffer;
	}
	
	/**
	 * join Collection<String> collection, String separator
	 * @param collection
	 * @param separator
	 * @return
	 */
	public static String join(Collection<String> collection, String separator) {
		return join(collection, separator, false);
	}
	/**
	 * With quote set, each element is wrapped in double quotes, so {a, b} joined by "," gives
	 * "a","b"; an empty collection gives "".
	 */
	public static String join(Collection<String> collection, String separator, boolean quote) {
		StringBuffer str = new StringBuffer();

		for (Iterator<String> it = collection.iterator(); it.hasNext();) {
			if (quote) {
				str.append("\"" + it.next() + "\"");
			} else {
				str.append(it.next());
			}
			// The separator goes only between elements, never after the last one.
			if (it.hasNext()) {
				str.append(separator);
			}
		}

		return str.toString();
	}
	
	
	/**
	 * Photosets jsonObject parsePhotoset  to Photoset Object
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static Photoset parsePhotoset(JSONObject json) throws JSONException {
		Photoset photoSet = new Photoset();
		// getString throws when "id" is missing; this and "primary" are the only required keys.
		photoSet.setId(json.getString("id"));
		
		if (json.has("owner")) {
			User owner = new User();
			owner.setId(json.getString("owner"));
			owner.setUsername(json.optString("ownername", null));
			photoSet.setOwner(owner);
		}
		
        // The primary photo takes the set's own secret, server and farm, since the set object
        // carries the image fields of its primary photo.
        Photo primaryPhoto = new Photo();
        primaryPhoto.setId(json.getString("primary"));
        primaryPhoto.setSecret(json.optString("secret", null));
        primaryPhoto.setServer(json.optString("server", null));
        primaryPhoto.setFarm(json.optString("farm", null));
        photoSet.setPrimaryPhoto(primaryPhoto);
        

		photoSet.setSecret(json.optString("secret", null));
		photoSet.setServer(json.optString("server", null));
		photoSet.setFarm(json.optString("farm", null));
		// The photo count is kept as the raw string, or null when absent.
		photoSet.setPhotoCount(json.optString("photos", null));
		if (json.has("title")) {
			// The title may be a plain string or an object holding "_content"; both forms are
			// accepted.
			Object title = json.get("title");
			if (title instanceof String) {
				photoSet.setTitle((String) title);
			} else {
				photoSet.setTitle(JSONUtils.getChildValue(json, "title"));				
			}
		}
		// Read through flickrj's JSONUtils, not this class's getChildValue.
		photoSet.setDescription(JSONUtils.getChildValue(json, "description"));

		photoSet.setPrimaryPhoto(primaryPhoto);

		return photoSet;
	}
}

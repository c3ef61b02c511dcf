/*
 * Shows one banner image and, when it is tapped, increases the banner's view count in Parse and
 * opens the target named by its click URL. newInstance copies the banner's id, image URL and click
 * URL into the arguments; onCreateView reads them back, loads the image and attaches the click
 * handler that uses them. The scheme of the decoded click URL picks the target: a buddy profile, a
 * post, buddy recommendations, the jio screen, or the browser.
 */
package my.solrotor.module.jio.banner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import my.solrotor.R;
import my.solrotor.module.action.jio.JioMainActivity;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.profile.ProfileOthers;
import my.solrotor.module.setting.RecommendBuddiesSingleActivity;
import my.solrotor.parse.subclass.Banner;

public class BannerFragment extends Fragment{
	
	private ImageView imgv_banner;
	private Context context;
	public static final String BANNER_OBJECT_ID = "Banner object id";
	public static final String BANNER_IMG_URL = "Banner image url";
	public static final String BANNER_CLICK_URL = "Banner click url";
	/**
	 * Empty by default, so a banner without an image skips loading.
	 */
	String imgUrl = "";
	String clickUrl = "";
	String bannerObjectId = "";
	private static final String TAG = "BannerFragment";

	/**
	 * Opening scheme for banner 
	 */
	private static final String OPEN_BUDDY_PROFILE = "buddy";
	/**
	 * Each of these is compared with the click URL's scheme in the click handler.
	 */
	private static final String OPEN_SOLROTOR_POST = "post";
	private static final String OPEN_ADD_BUDDY = "fbfriends";
	/**
	 * Matched with contains rather than equals, so both http and https open the browser.
	 */
	private static final String OPEN_WEBSITE = "http";
	private static final String OPEN_JIO = "jio";
	private static final String OPEN_ALT_URL = "altUrl";
	
	public final static BannerFragment newInstance(Banner banner) {
		String imgUrl = "";
		
	    String bannerObjectId = banner.getObjectId();
		String clickUrl = banner.getUrl();
		// A banner without an image stores an empty URL, and onCreateView then skips loading.
		if(banner.getImage() != null){
			imgUrl = banner.getImage().getUrl();
		}
		
		Bundle bundle = new Bundle();
	    bundle.putString(BANNER_OBJECT_ID, bannerObjectId);
	    bundle.putString(BANNER_IMG_URL, imgUrl);
	    bundle.putString(BANNER_CLICK_URL, clickUrl);
	 
	    BannerFragment fragment = new BannerFragment();
	    fragment.setArguments(bundle);

	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.banner_fragment, container, false);
		imgv_banner = (ImageView) v.findViewById(R.id.imgv_banner);
		context = getActivity().getApplicationContext();
		
		Bundle bundle = this.getArguments();
		
		/**
		 * Retrieving the respective infos belong to that banner
		 * by passing them into the fragment
		 */
		if(bundle != null){
			bannerObjectId = bundle.getString(BANNER_OBJECT_ID);
        	imgUrl = bundle.getString(BANNER_IMG_URL);
        	clickUrl = bundle.getString(BANNER_CLICK_URL);
        }		
		
		/**
		 * The banner image can be a gif or another image file;
		 * a gif is loaded differently from other images
		 */
		if(!imgUrl.equals("")){
			// Takes the text after the last dot, so ".../promo.gif" gives "gif"; with no dot,
			// lastIndexOf returns -1 and the whole URL is taken.
			String extension = imgUrl.substring(imgUrl.lastIndexOf('.') + 1, imgUrl.length());
			
			// GIFs are loaded with Glide, skipping its memory cache, and other images with
			// Picasso; both are resized to 400 by 400.
			if (extension.equals("gif")){
				//gif banner loading
            	Glide.with(context).load(imgUrl).skipMemoryCache(true).override(400, 400).into(imgv_banner);
            }
            else{
            	//other image banner loading
            	Picasso.with(context)
        		.load(imgUrl)
        		.resize(400, 400)
        		.into(imgv_banner);
            }
		}
		
		imgv_banner.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				/**
				 * Step 1: To get the banner object from Parse
				 * & increase the view count and save it
				 */
				Banner banner = null;
				ParseQuery<Banner> query = ParseQuery.getQuery(Banner.class);
				
				try {
					// A blocking fetch on the thread handling the click; if it fails, banner stays
					// null, the view is not counted, and the target is still opened below.
					banner = query.get(bannerObjectId);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if (banner != null){
					// The count is increased locally and saved in the background, and the callback
					// only logs the outcome.
					banner.increment("viewCount");
					
					banner.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							if(e == null){
								Log.d(TAG, "Successfully increment view count of the banner");
							}
							else{
								e.printStackTrace();
								Log.d(TAG, "Fail to increment view count of the banner");
							}
						}
					});
				}
				
				/**
				 * Step 2: To decode the banner click url
				 * and open the target its scheme points to
				 */
				if(clickUrl != null && !clickUrl.equals("")){
					String decodedUrl = "";
					try {
						decodedUrl = URLDecoder.decode(clickUrl,"UTF-8");
						
						Log.d(TAG, "url: " + clickUrl);
						Log.d(TAG, "decodedUrl: " + decodedUrl);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					if (!decodedUrl.isEmpty()){
						Uri uri = Uri.parse(decodedUrl);
					      String protocol = uri.getScheme();
					      // The authority is used as the id of the post or buddy to open.
					      String content = uri.getAuthority();
					      
					      // A URL with no scheme opens nothing.
					      if (protocol == null){
					    	  // no scheme, nothing to open
					      }
					      else if (protocol.equals(OPEN_ADD_BUDDY)){
					      	Intent i = new Intent(context, RecommendBuddiesSingleActivity.class);
					      	startActivity(i);
					      }
					      else if (protocol.equals(OPEN_SOLROTOR_POST)){
					      	Intent intent = new Intent(context, FeedIndividual.class);
					      	intent.putExtra("post id", content);
					      	startActivity(intent);
					      }
					      else if (protocol.equals(OPEN_BUDDY_PROFILE)){
					      	Intent intent = new Intent(context, ProfileOthers.class);
					      	intent.putExtra("buddy_id", content);
					      	startActivity(intent);
					      }
					      else if (protocol.equals(OPEN_ALT_URL)){
					    	  // nothing to open for the alternative url scheme
					    } 
					    else if (protocol.equals(OPEN_JIO)){
					      	Intent intent = new Intent(context, JioMainActivity.class);
					      	// The raw, still-encoded query string is handed to the jio screen as
					      	// is.
					      	intent.putExtra("banner_jio_json", uri.getEncodedQuery());
					      	startActivity(intent);
					      }
					      else if (protocol.contains(OPEN_WEBSITE)){
					      	Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					      	startActivity(browserIntent);
					    } 
					}
				}
			}
		});
		
		return v;
    }
}

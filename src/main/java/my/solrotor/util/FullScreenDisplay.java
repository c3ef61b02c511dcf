/*
 * Shows one image full screen. The "photo url" extra from the starting intent is loaded by Picasso
 * into the layout's ImageView, and the view stays empty when that extra is missing or empty.
 */
package my.solrotor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import my.solrotor.R;

public class FullScreenDisplay extends Activity {

    private static final String TAG = "PhotoFullScreen";
    private ImageView imgv;    
    private Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {                
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_display);        
        imgv = (ImageView)findViewById(R.id.imgv); 
        
        context = this;

        Intent intent = getIntent();        
        String url = intent.getStringExtra("photo url");
           
        if (url != null && !url.equals("")){
        	Picasso.with(context)
    		.load(url)
    		.into(imgv);    	
        }                  
    }
}

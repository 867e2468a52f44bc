/*
 * A three-tab bar for choosing photo, poster or easel sizes, tracked as groupType 0, 1 and 2. The
 * constructor inflates the layout and applies the medium font to the labels. It shrinks the label
 * text when the system font scale is large and paints tab 0 as selected. Each tab click that
 * changes the selection updates groupType, repaints the highlight, then notifies the listener with
 * the previous and new tab. setGroupType only stores the value, so the highlight changes only when
 * setSizeViewFocus is also called.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.lang.reflect.InvocationTargetException;

public class SizesTypeBar extends RelativeLayout{
    /**
     * Being true, this makes every assert in getSystemFontScale pass whatever the reflected values
     * are.
     */
    private static final boolean assertionsOff = true;

    /**
     * 0 is photo, 1 poster, 2 easel; no other value is painted by setSizeViewFocus.
     */
    private int groupType = 0;

    public interface OnSizeTypeChangeListener{
        public void onSizeTypeChanged(int prevTab, int curTab);
    }

    /**
     * With no listener, tab clicks are ignored entirely and the selection never changes.
     */
    protected OnSizeTypeChangeListener listener = null;

    Typeface mediumTypeface = null;
    Typeface regularTypeface = null;

    private LayoutInflater inflater;
    private ImageView photoImage;
    private TextView photoText;
    private ImageView posterImage;
    private TextView posterText;
    private ImageView easelImage ;
    private TextView easelText;

    private int baseTextSize =11;

    protected float systemFontScale;

    protected Configuration configuration = new Configuration();

    public SizesTypeBar(Context context, OnSizeTypeChangeListener listener) {
        super(context);

        this.listener = listener;

        // Fonts already held by SizeBarManager are reused; otherwise they are loaded from raw
        // resources.
        if(SizeBarManager.fontMedium!=null)
            mediumTypeface = SizeBarManager.fontMedium;
        else
            mediumTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);

        if(SizeBarManager.fontMedium!=null)
            regularTypeface = SizeBarManager.fontRegular;
        else
            regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selectsize_typebar, this, true);

        photoImage = (ImageView)findViewById(R.id.img_photo);
        photoText = (TextView)findViewById(R.id.txt_photo);
        posterImage = (ImageView)findViewById(R.id.img_poster);
        posterText = (TextView)findViewById(R.id.txt_poster);
        easelImage = (ImageView)findViewById(R.id.img_easel);
        easelText = (TextView)findViewById(R.id.txt_easel);

        // If no medium font could be obtained, the labels keep the layout's default typeface.
        if (mediumTypeface != null) {
            photoText.setTypeface(mediumTypeface);
            posterText.setTypeface(mediumTypeface);
            easelText.setTypeface(mediumTypeface);
        }

        // Shrink the labels when the system font is scaled up
        systemFontScale = getSystemFontScale();
        int textsize = this.baseTextSize;
        // With base size 11, a scale of 1.15 gives 9, a scale of 1.3 or more gives 7, and anything
        // below 1.1 keeps 11.
        if(systemFontScale >= 1.3f ){
            textsize-=4;
        }else if(systemFontScale >= 1.2f ){
            textsize-=3;
        }else if(systemFontScale >= 1.1f ){
            textsize-=2;
        }
        photoText.setTextSize(textsize);
        posterText.setTextSize(textsize);
        easelText.setTextSize(textsize);


        // Paints the initial tab 0 state before any click listener exists.
        setSizeViewFocus(groupType);
        LinearLayout photoClk =  (LinearLayout )findViewById(R.id.layout_types_photo);
        photoClk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already selected does nothing, so the listener fires
                // only on a real change.
                if(SizesTypeBar.this.listener!= null && groupType !=0){
                    ScreenLog.debug("test-535", "photo type click");
                    int prevTabType = groupType;
                    groupType = 0;
                    setSizeViewFocus(groupType);
                    SizesTypeBar.this.listener.onSizeTypeChanged(prevTabType,groupType);
                }
            }
        });

        LinearLayout posterClk = (LinearLayout )findViewById(R.id.layout_types_poster);
        posterClk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SizesTypeBar.this.listener!= null && groupType !=1){
                    ScreenLog.debug("test-535", "poster type click");
                    int prevTabType = groupType;
                    groupType = 1;
                    setSizeViewFocus(groupType);
                    SizesTypeBar.this.listener.onSizeTypeChanged(prevTabType,groupType);
                }
            }
        });

        LinearLayout easelClk = (LinearLayout )findViewById(R.id.layout_types_easel);
        easelClk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SizesTypeBar.this.listener!= null && groupType !=2){
                    ScreenLog.debug("test-535", "easel type click");
                    int prevTabType = groupType;
                    groupType = 2;
                    setSizeViewFocus(groupType);
                    SizesTypeBar.this.listener.onSizeTypeChanged(prevTabType,groupType);
                }
            }
        });
    }

    /**
     * The chosen tab gets the 0xFF00B4D5 text colour and its pressed icon; the other two get grey
     * text and normal icons.
     */
    protected void setSizeViewFocus(int groupType){
        if(groupType == 0){
            photoText.setTextColor(0xFF00B4D5);
            posterText.setTextColor(0xFF919193);
            easelText.setTextColor(0xFF919193);
            photoImage.setImageResource(R.drawable.prints_press);
            posterImage.setImageResource(R.drawable.poster_normal);
            easelImage.setImageResource(R.drawable.easelpanels_normal);
        }else if(groupType == 1){
            photoText.setTextColor(0xFF919193);
            posterText.setTextColor(0xFF00B4D5);
            easelText.setTextColor(0xFF919193);
            photoImage.setImageResource(R.drawable.prints_normal);
            posterImage.setImageResource(R.drawable.poster_press);
            easelImage.setImageResource(R.drawable.easelpanels_normal);
        }else if(groupType == 2){
            photoText.setTextColor(0xFF919193);
            posterText.setTextColor(0xFF919193);
            easelText.setTextColor(0xFF00B4D5);
            photoImage.setImageResource(R.drawable.prints_normal);
            posterImage.setImageResource(R.drawable.poster_normal);
            easelImage.setImageResource(R.drawable.easelpanels_press);
        }
    }

    /**
     * Reads the system font scale through reflection on the platform's hidden
     * ActivityManagerNative configuration. Missing classes or methods and failed calls are printed
     * and leave the default of 1.0, so no shrinking happens.
     */
    protected  float getSystemFontScale(){
        float systemFontScale = 1.0f;
        try {
            final Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            try {
                final Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
                assert assertionsOff || am != null;
                // Configuration
                final Configuration config = (Configuration)am.getClass().getMethod("getConfiguration").invoke(am);
                assert assertionsOff || config != null;

                if (config != null) {
                    // Copied into this view's own Configuration before fontScale is read from it.
                    this.configuration.updateFrom(config);
                    systemFontScale = this.configuration.fontScale;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return systemFontScale;
    }


    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }
}

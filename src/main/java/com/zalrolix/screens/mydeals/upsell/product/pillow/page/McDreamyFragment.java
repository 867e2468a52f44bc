/*
 * Runs an upsell screen for one design: a two-page pager, a row of size options and a next button,
 * all tied to the DreamyItemStore entry keyed by designId. Call setDesignId before onCreate,
 * because onCreate, onCreateView and every later lifecycle step look that entry up.
 * refreshCartItem copies the entry's first cart item into MDCart and the upsell manager, and that
 * selection enables the next button. Tapping next either saves the design and adds to cart through
 * the host MDUpsellTemplateActivity, or asks for confirmation when the first photo slot is empty.
 * saveDesign and cancelDesign flip designSaved and the upsell callback registration, and
 * markNeedsRefresh defers a cancelDesign to the next resume or unhide.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.model.DialogOption;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * It is registered with the upsell manager as its callback only from saveDesign until cancelDesign
 * clears it.
 */
public class McDreamyFragment
        extends MDBaseDesignFragment
implements MyDealsUpsellManager.UpsellCallback
{
  private static final String TAG = "McDreamyFragment";
  private Button nextButton;
  private List<UpsellProductFactory.ProductConfig> upsellItems;
  private String designId;
  private RadioGroup radioGroup;
  private RadioButton firstRadio;
  private RadioButton secondRadio;
  /**
   * Set by saveDesign and cleared by cancelDesign; while true, updateButtonState leaves the next
   * button as it is.
   */
  private boolean designSaved = false;
  private LinearLayout container;
  /**
   * Options come from DreamyManager; updateSelectedOption matches their SKUs against the store
   * entry to pick the highlighted row.
   */
  private List<DialogOption> optionItems;
  private McDreamyFragment.OptionAdapter optionAdapter;
  /**
   * Set by markNeedsRefresh and used once, on the next onResume or on being shown again, to run
   * cancelDesign.
   */
  private boolean needsRefresh = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This runs before any view exists, which works because refreshCartItem touches only the
    // store, the cart and the manager, never views.
    refreshCartItem();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The store entry is saved under designId each time the fragment pauses, so option and photo
    // changes persist.
    DreamyItemStore.getInstance().saveItem(designId);
  }
  
  @Override
  protected void releaseResources()
  {
    super.releaseResources();
    
    pagerAdapter = null;
    
    System.gc();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // This reads the selection that onCreate or onHiddenChanged left, and it needs nextButton from
    // onCreateView.
    updateButtonState();
    // A deferred cancel runs once, and the flag is cleared so later resumes do not repeat it.
    if (needsRefresh)
    {
      cancelDesign();
      needsRefresh = false;
    }
    // Only pages the pager currently holds as children are visited; each is expected to contain a
    // pillowHolder whose first child, when it is a PillowView, reloads the design for designId.
    for (int count = 0; count < viewPager.getChildCount(); count++)
    {
      RelativeLayout holder = (RelativeLayout)((ViewGroup)viewPager.getChildAt(count)).findViewById(AppResources.Ids.pillowHolder);
      
      if (holder.getChildCount() > 0)
      {
        View view = holder.getChildAt(0);
        if ((view != null) && ((view instanceof PillowView))) {
          ((PillowView)view).reloadDesign(designId);
        }
      }
    }
    updateSelectedOption();
  }
  
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    try
    {
      if (!hidden)
      {
        for (int count = 0; count < viewPager.getChildCount(); count++)
        {
          ViewGroup pageView = (ViewGroup)viewPager.getChildAt(count);
          RelativeLayout holder = (RelativeLayout)pageView.findViewById(AppResources.Ids.pillowHolder);
          FrameLayout.LayoutParams fitLayout = null;
          
          if (holder.getChildCount() > 0)
          {
            View view = holder.getChildAt(0);
            if ((view != null) && ((view instanceof PillowView)))
            {
              // A template built from a fixed 1*1 size description, not the page's own template,
              // feeds computeFitLayout; the result resizes the existing PillowView to the page's
              // current width and height.
              UpsellTemplate paddingTemplate = UpsellTemplate.createUpsellTemplate(null, SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105), MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
              
              fitLayout = computeFitLayout(pageView.getWidth(), pageView.getHeight(), paddingTemplate, holder);
              ((PillowView)view).resize(fitLayout.width, fitLayout.height, designId);
            }
          }
        }
        // On being shown, the same resync as onResume runs: cart item, highlighted option, button
        // state, then any pending cancel.
        refreshCartItem();
        updateSelectedOption();
        updateButtonState();
        if (needsRefresh)
        {
          cancelDesign();
          needsRefresh = false;
        }
      }
      else
      {
        // On being hidden, the entry is saved and the first radio is checked; when
        // setupSizeSelector's listener is attached and the check changes, this also moves the
        // pager to page 0.
        DreamyItemStore.getInstance().saveItem(designId);
        firstRadio.setChecked(true);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(AppResources.LayoutIds.fragmentMcDreamy, container, false);
    rootView.setBackgroundColor(Color.WHITE);
    // The products are read from the manager's current upsell, so an upsell must be current before
    // the view is created.
    upsellItems = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
    
    radioGroup = ((RadioGroup)rootView.findViewById(AppResources.Ids.sizeRadioGroup));
    firstRadio = ((RadioButton)rootView.findViewById(AppResources.Ids.firstSizeRadio));
    secondRadio = ((RadioButton)rootView.findViewById(AppResources.Ids.secondSizeRadio));
    
    viewPager = ((ViewPager)rootView.findViewById(AppResources.Ids.viewPager));
    nextButton = ((Button)rootView.findViewById(AppResources.Ids.nextButton));
    this.container = ((LinearLayout)rootView.findViewById(AppResources.Ids.optionContainer));
    
    setupViewPager();
    // The size radio group is shown and wired only outside the US; otherwise it keeps its layout
    // state and the option list is the only size control.
    if (!RegionChecks.isUS()) {
      setupSizeSelector();
    }
    setupOptionList();
    // hasSelectedPhotos either saves and returns true, or shows the confirm dialog and returns
    // false; the dialog's positive button does its own addToCart, so the cart is never added to
    // twice. The host activity must be an MDUpsellTemplateActivity for the cast.
    nextButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (hasSelectedPhotos()) {
          ((MDUpsellTemplateActivity)getActivity()).addToCart();
        }
      }
    });
    return rootView;
  }
  
  @Override
  protected void onBecomeVisible()
  {
    McMenuTracker.trackMcMenuDesignSizeView("design_mcdreamy_size");
  }
  
  protected void setupViewPager()
  {
    // The adapter receives designId at this point, which is one more reason setDesignId must come
    // first.
    pagerAdapter = new MDBaseUpsellFragment.UpsellPagerAdapter(this, designId);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setBackgroundColor(16711680);
    viewPager.setBackgroundResource(AppResources.DrawableIds.pagerBackground);
    // Passing true draws pages in reverse order while the transformer animates them.
    viewPager.setPageTransformer(true, new PillowFragment.PageTransformer());
    
    // Page changes animate over 500 ms instead of the pager's default.
    setPagerScrollDuration(viewPager, 500);
  }
  
  private void setupSizeSelector()
  {
    radioGroup.setVisibility(View.VISIBLE);
    firstRadio.setChecked(true);
    // Radio ids map onto pager pages: the first radio selects page 0 and the second selects page
    // 1.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        if (checkedId == AppResources.Ids.firstSizeRadio) {
          viewPager.setCurrentItem(0);
        } else if (checkedId == AppResources.Ids.secondSizeRadio) {
          viewPager.setCurrentItem(1);
        }
      }
    });
  }
  
  private void setupOptionList()
  {
    optionItems = DreamyManager.getInstance().getSizeOptions();
    
    StaggeredRecyclerViewContainer listView = new StaggeredRecyclerViewContainer(getContext());
    optionAdapter = new McDreamyFragment.OptionAdapter(getContext(), optionItems);
    // The column count equals the number of options, so all options sit in a single row.
    listView.setColumns(DreamyManager.getInstance().getSizeOptions().size());
    listView.setAdapter(optionAdapter);
    
    container.addView(listView);
    // The initial highlight is taken from the stored SKU rather than being left at the adapter's
    // default index 0.
    updateSelectedOption();
  }
  
  private void updateSelectedOption()
  {
    DreamyItem designItem = DreamyItemStore.getInstance().getItem(designId);
    for (int i = 0; i < optionItems.size(); i++) {
      // The first option whose SKU equals the entry's SKU key wins because of the break; if none
      // matches, the highlight and pager scale stay as they were.
      if (TextUtils.equals(optionItems.get(i).getProductConfig().getSku(), designItem.getSkuKey()))
      {
        optionAdapter.setSelectedIndex(i);
        // Index 0 shrinks the pager to 80% and index 1 restores full size; other indices leave the
        // scale untouched, the same rule onOptionClicked applies.
        if (i != 0)
        {
          if (i == 1)
          {
            viewPager.setScaleX(1.0F);
            viewPager.setScaleY(1.0F);
          }
        }
        else
        {
          viewPager.setScaleX(0.8F);
          viewPager.setScaleY(0.8F);
        }
        break;
      }
    }
  }
  
  // Replaces the pager's private scroller so page changes run for the given duration.
  private void setPagerScrollDuration(ViewPager viewPager, int duration)
  {
    try
    {
      // The field is found by its private name; if it is absent or inaccessible, the exception is
      // printed and the pager keeps its own scroller.
      Field scroller = ViewPager.class.getDeclaredField("mScroller");
      scroller.setAccessible(true);
      
      com.alnoro.wrenda.commonlibrary.tools.DurationScroller customScroller = new com.alnoro.wrenda.commonlibrary.tools.DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
      scroller.set(viewPager, customScroller);
      // The duration is set on the scroller after it has been installed in the pager.
      customScroller.setDuration(duration);
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }
  
  private void updateButtonState()
  {
    // When not saved, the button is enabled only if refreshCartItem found a cart item.
    if (!designSaved) {
        nextButton.setEnabled(selectedCartItem != null);
    }
  }
  
  private void refreshCartItem()
  {
    PillowItem dreamyItem = DreamyItemStore.getInstance().getItem(designId);
    // With no store entry, the manager is notified and the selection is cleared; the early return
    // also skips addPendingItem.
    if (dreamyItem == null)
    {
      MyDealsUpsellManager.getInstance().notifyCallback();
      selectedCartItem = null;
      return;
    }
    // Only the entry's cart item at index 0 is used.
    MDCart.MDCartItem cartItem = dreamyItem.getCartItem(0);
    if (cartItem == null)
    {
      MyDealsUpsellManager.getInstance().notifyCallback();
      selectedCartItem = null;
    }
    else
    {
      // Any cart entry with the same item id is removed first, so refreshing replaces the entry
      // instead of adding a duplicate.
      MDCart.MDCartItem old = MDCart.getInstance().findItemById(cartItem.getItemId());
      if (old != null) {
        MDCart.getInstance().removeItem(old);
      }
      MDCart.getInstance().addItem(cartItem);
      MyDealsUpsellManager.getInstance().setCurrentCartItem(cartItem);
      
      // The manager's current item is preferred, and the local cart item is used only if the
      // manager returns null.
      selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
      if (selectedCartItem == null) {
          selectedCartItem = cartItem;
      }
    }
      // This is also reached when the entry has no cart item, and then it passes the null
      // selection.
      MDCart.getInstance().addPendingItem(selectedCartItem);
  }
  
  private String getPlaceholderUri()
  {
    // The URI is built from the placeholder drawable's resource id; layoutSizeTemplate uses it
    // both as the load key and as the image view's tag.
    return "drawable://" + AppResources.DrawableIds.placeholderImage;
  }
  
  public void setDesignId(String id)
  {
    designId = id;
  }
  
  private void showConfirmDialog()
  {
    try
    {
      // The dialog appears only when the first photo slot is empty. Positive saves and adds to
      // cart anyway; negative opens text editing on the current page.
      AlertDialog mMissedPhotoDialog = new AlertDialog.Builder(getActivity()).setMessage(AppResources.StringIds.confirmMessage).setPositiveButton(AppResources.StringIds.confirmPositive, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          saveDesign();
          ((MDUpsellTemplateActivity)getActivity()).addToCart();
        }
      }).setNegativeButton(AppResources.StringIds.confirmNegative, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          ((MDUpsellTemplateActivity)getActivity()).showTextEdit(designId, viewPager.getCurrentItem());
          dialog.dismiss();
        }
      }).create();
      
      mMissedPhotoDialog.show();
      // Buttons exist only after show(), so coloring must follow it.
      mMissedPhotoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.Colors.dialogButton));
      mMissedPhotoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.Colors.dialogButton));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void saveDesign()
  {
    // The selection captured by refreshCartItem receives the saved SKU, count and edit info.
    MDCart.MDCartItem cartItem = selectedCartItem;
    DreamyItem dreamy = DreamyItemStore.getInstance().getItem(designId);
    // Nothing is saved, and designSaved stays as it was, when the entry or its template is
    // missing.
    if ((dreamy == null) || (dreamy.getTemplate() == null)) {
      return;
    }
    // The count for the current SKU is read before the caption change and written back afterwards,
    // so saving keeps the quantity.
    int count = dreamy.getCount(dreamy.getSkuKey());
    DreamyItemStore.getInstance().setCurrentTemplateId(designId);
    
    PillowCaption caption = dreamy.getCaption();
    // A real, non-placeholder caption that is still empty is filled with the template's caption
    // text; if the JSON read fails, the caption stays empty.
    if ((caption != null) && (!caption.isPlaceholder()) && (TextUtils.isEmpty(caption.getText())))
    {
      PillowTemplate pillowTemplate = PriceManager.getInstance().getTemplate(designId);
      if (pillowTemplate != null) {
        try
        {
          caption.setText(pillowTemplate.getDesign().captionText);
        }
        catch (JSONException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    dreamy.setCount(dreamy.getSkuKey(), count);
    
    cartItem.setCountAndEdit(dreamy.getSkuKey(), count, dreamy.getTemplate().getEditInfo());
    
    // The SKU info is kept in sizeTemplate so that cancelDesign can later remove the photo for
    // that SKU.
    sizeTemplate = dreamy.getSkuInfo();
    
    designSaved = true;
    notifyCartChanged();
    notifyDesignChanged();
    
    MyDealsUpsellManager.getInstance().setUpsellCallback(this);
  }
  
  @Override
  public boolean hasSelectedPhotos()
  {
    DreamyItem dreamyItem = DreamyItemStore.getInstance().getItem(designId);
    // Only photo slot 0 is checked; with it empty the dialog decides, otherwise the design is
    // saved at once.
    if (!dreamyItem.hasPhotoAt(0))
    {
      showConfirmDialog();
      return false;
    }
    saveDesign();
    
    return true;
  }
  
  /**
   * Undoes saveDesign. It removes the photo for the last committed SKU and unsubscribes
   * the callback. If nothing is selected, refreshCartItem is tried first; errors are logged.
   */
  public void cancelDesign()
  {
    // If nothing is selected, the cart item is looked up again before undoing.
    if (selectedCartItem == null) {
        refreshCartItem();
    }
    MDCart.MDCartItem cartItem = selectedCartItem;
    try
    {
      // The photo is removed only when both a saved SKU and a cart item exist, but the saved flag,
      // notifications and callback are reset either way.
      if ((sizeTemplate != null) && (cartItem != null)) {
          cartItem.removeItemPhoto(sizeTemplate.getSku());
      }
      designSaved = false;
      notifyCartChanged();
      notifyDesignChanged();
      MyDealsUpsellManager.getInstance().setUpsellCallback(null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  @Override
  public void layoutSizeTemplate(final ViewGroup parent, final UpsellTemplate canvasTemplate, int row, int col, int position)
  {
    final UpsellTemplate template = canvasTemplate;
    
    // The cached height is replaced whenever it is 0 or differs from the parent, so the value used
    // is always the parent's current height and the stored copy follows it.
    int photoViewHeight = SecurePreferences.instance().getInt(TAG + " - photoViewHeight", 0);
    if ((photoViewHeight == 0) || (photoViewHeight != parent.getHeight()))
    {
      photoViewHeight = parent.getHeight();
      SecurePreferences.instance().putInt(TAG + " - photoViewHeight", photoViewHeight);
    }
    int photoViewWidth = parent.getWidth();
    
    final FrameLayout photoFrame = (FrameLayout)parent.findViewById(AppResources.Ids.photoFrame);
    // The progress bar is taken as the parent's second child by position, not by id.
    final ProgressBar loadingBar = (ProgressBar)parent.getChildAt(1);
    final ImageView bgImageView = (ImageView)parent.findViewById(AppResources.Ids.backgroundImage);
    final RelativeLayout pillowHolder = (RelativeLayout)parent.findViewById(AppResources.Ids.pillowHolder);
    final FrameLayout.LayoutParams fitLayout;
    
    // The frame stays hidden with the spinner showing until the placeholder bitmap arrives.
    photoFrame.setVisibility(View.INVISIBLE);
    photoFrame.getLayoutParams().height = photoViewHeight;
    
    loadingBar.setVisibility(View.VISIBLE);
    bgImageView.setImageBitmap(null);
    bgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    
    final String tag = getPlaceholderUri();
    bgImageView.setTag(tag);
    
    BannerLoader.getInstance().loadBannerAuto(tag, new ImageSize(template.width, template.height), new BannerLoader.BannerListener()
    {
      @Override
      public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage)
      {
        // The tag check drops results for a view that has since been tagged with another URI; a
        // null bitmap leaves the spinner visible and the frame hidden.
        if ((loadedImage != null) && (tag.equals(bgImageView.getTag().toString())))
        {
          photoFrame.setVisibility(View.VISIBLE);
          loadingBar.setVisibility(View.GONE);
          bgImageView.setImageBitmap(loadedImage);
        }
      }
    });
    // Page 0 builds an interactive PillowView from the price manager's template, page 1 shows a
    // fixed image, and any other position gets only the placeholder.
    switch (position)
    {
    case 0: 
      PillowTemplate pillowTemplate = PriceManager.getInstance().getTemplate(designId);
      // Without a template for designId, page 0 gets no PillowView and shows only the placeholder
      // background.
      if (pillowTemplate != null)
      {
        fitLayout = computeFitLayout(photoViewWidth, photoViewHeight, canvasTemplate, pillowHolder);
        
        PillowView pillowView = PillowViewFactory.getInstance().create(getActivity(), pillowTemplate, fitLayout.width, fitLayout.height, new PillowView.Flags(true, true, true, true), new PillowView.Callback()
        {
          @Override
          public void onPrepared(PillowView pillowView)
          {
            pillowView.setInteractive(true);
          }
          
          @Override
          public void onReady(final PillowView pillowView)
          {
            // Listeners are attached in onReady, once the view is ready; pillow and image taps
            // always open the single-choice picker with no-op listeners.
            pillowView.setOnPillowClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, parent, pillowView, designId, "", new PillowView.Listener()
                {
                  @Override
                  public void onAttached(PillowView pillowView) {}
                  
                  @Override
                  public void onDetached(PillowView pillowView) {}
                  
                  @Override
                  public void onUpdated(PillowView pillowView) {}
                });
              }
            });
            pillowView.setOnImageClickListener(new ImageTouchView.OnImageClickListener()
            {
              @Override
              public void onImageClick(View v)
              {
                launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, parent, pillowView, designId, "", new PillowView.Listener()
                {
                  @Override
                  public void onAttached(PillowView pillowView) {}
                  
                  @Override
                  public void onDetached(PillowView pillowView) {}
                  
                  @Override
                  public void onUpdated(PillowView pillowView) {}
                });
              }
            });
            pillowView.setOnEditClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                // The edit control opens the picker while the view is not editing, and text
                // editing for the current page once it is.
                if (!pillowView.isEditing())
                {
                  launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, parent, pillowView, designId, "", new PillowView.Listener()
                  {
                    @Override
                    public void onAttached(PillowView pillowView) {}
                    
                    @Override
                    public void onDetached(PillowView pillowView) {}
                    
                    @Override
                    public void onUpdated(PillowView pillowView) {}
                  });
                }
                else
                {
                  ((MDUpsellTemplateActivity)getActivity()).showTextEdit(designId, viewPager.getCurrentItem());
                }
              }
            });
            setTouchDelegateArea(photoFrame, pillowView.getImageTouchView());
          }
          
          @Override
          public void onDetached(PillowView pillowView) {}
        });
        pillowView.setEditable(true);
        pillowView.setInteractive(true);
        pillowView.setEnabled(true);
        // The page position is stored as the view's tag.
        pillowView.setTag(Integer.valueOf(position));
        
        // The holder is emptied first so the new view is its only child, which onResume and
        // onHiddenChanged rely on when they read child 0.
        pillowHolder.removeAllViews();
        pillowHolder.addView(pillowView);
      }
      break;
    case 1: 
      // The second page clears both the holder's views and its background before showing its fixed
      // image.
      pillowHolder.removeAllViews();
      pillowHolder.setBackground(null);
      bgImageView.setImageResource(AppResources.DrawableIds.secondPageImage);
      break;
    }
  }
  
  private FrameLayout.LayoutParams computeFitLayout(int photoViewWidth, int phototViewHeight, UpsellTemplate canvasTemplate, RelativeLayout layout)
  {
    // Templates with a caption get extra room around the canvas.
    float paddingRatio = 0.08571429F;
    float widthPaddingPixels = 0.0F;
    float heightPaddingPixels = 0.0F;
    PillowTemplate pillowTemplate = PriceManager.getInstance().getTemplate(designId);
    // The ratio scales each dimension of the canvas rect, and the margins below shift by half of
    // that padding so the extra room is split evenly on both sides.
    if (pillowTemplate.isCaptionEnabled()) {
      widthPaddingPixels = canvasTemplate.rects.width() * paddingRatio;
    }
    if (pillowTemplate.isCaptionEnabled()) {
      heightPaddingPixels = canvasTemplate.rects.height() * paddingRatio;
    }
    RectF originRects = new RectF(canvasTemplate.rects);
    // Example with a 1000x800 canvas, rects 100,100,900,700, a 500x500 page and a scale of 0.5:
    // paddingLeft is 0 and paddingTop is 50. Without a caption this gives 400x300 at margins
    // 50,100. With a caption the padding is about 68.57 and 51.43, giving 434x325 at margins 32,87
    // after int truncation.
    float scale = DeviceUtils.getScaleForFitCenter(photoViewWidth, phototViewHeight, canvasTemplate.width, canvasTemplate.height);
    int paddingLeft = (int)((photoViewWidth - canvasTemplate.width * scale) / 2.0F);
    int paddingTop = (int)((phototViewHeight - canvasTemplate.height * scale) / 2.0F);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)((originRects.width() + widthPaddingPixels) * scale), (int)((originRects.height() + heightPaddingPixels) * scale));
    layoutParams.leftMargin = ((int)((originRects.left - widthPaddingPixels / 2.0F) * scale) + paddingLeft);
    layoutParams.topMargin = ((int)((originRects.top - heightPaddingPixels / 2.0F) * scale) + paddingTop);
    
    // The margins count from the top-left corner.
    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    // The params go onto the holder passed in, which sizes and places the pillow view inside the
    // page.
    layout.setLayoutParams(layoutParams);
    // The base width and height are written under fixed keys and overwritten on each call.
    SecurePreferences.instance().putInt("pillow_base_width", layoutParams.width);
    SecurePreferences.instance().putInt("pillow_base_height", layoutParams.height);
    
    return layoutParams;
  }
  
  @Override
  public void applyUpsellBitmap(UpsellProductFactory.ProductConfig sizeItem, Bitmap bitmap, ViewGroup parent, ViewGroup.LayoutParams layoutParams, ImageTouchView imageView, boolean isFromClick) {}
  
  @Override
  public void markNeedsRefresh()
  {
    // The cancel is deferred, not run here; onResume or onHiddenChanged performs it.
    needsRefresh = true;
  }
  
  public void notifyDesignChanged() {}
  
  public void notifyCartChanged() {}
  
  @Override
  public void onVisibilityChanged(boolean visible) {}
  
  /**
   * Each holder binds one DialogOption row: a selection icon, title, subtitle and badge, with a
   * click handler that changes the SKU.
   */
  class OptionViewHolder
          extends BaseRecyclerAdapter.BaseViewHolder<DialogOption>
  {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView stateIcon;
    private ImageView badgeIcon;
    private TextView extraView;
    
    public OptionViewHolder(View itemView)
    {
      super(itemView);
      
      titleView = ((TextView)itemView.findViewById(AppResources.Ids.optionTitle));
      subtitleView = ((TextView)itemView.findViewById(AppResources.Ids.optionSubtitle));
      stateIcon = ((ImageView)itemView.findViewById(AppResources.Ids.optionStateIcon));
      badgeIcon = ((ImageView)itemView.findViewById(AppResources.Ids.optionBadgeIcon));
      extraView = ((TextView)itemView.findViewById(AppResources.Ids.optionExtra));
    }
    
    @Override
    public void bind(int position, DialogOption item)
    {
      // The click listener is replaced on every bind, so the captured position always matches the
      // row's current binding.
      itemView.setOnClickListener(view -> onOptionClicked(position, item, view));
      bindOption(position, item);
    }
    
    private void onOptionClicked(int i, DialogOption dialogOption, View view)
    {
      // Setting the index redraws every row, which moves the highlight before the SKU is applied.
      optionAdapter.setSelectedIndex(i);
      UpsellProductFactory.ProductConfig config = dialogOption.getProductConfig();
      // An option without a product config only moves the highlight and changes neither SKU nor
      // scale.
      if (config != null)
      {
        DreamyManager.getInstance().setCurrentSku(config);
        DreamyItem designItem = DreamyItemStore.getInstance().getItem(designId);
        // Writing the SKU into the store entry is what lets updateSelectedOption find this option
        // again after a resume.
        designItem.setSkuKey(config.getSku());
        DreamyItemStore.getInstance().setCurrentTemplateId(designId);
        if (i != 0) {
          if (i == 1)
          {
            viewPager.setScaleX(1.0F);
            viewPager.setScaleY(1.0F);
          }
        } else {
          viewPager.setScaleX(0.8F);
          viewPager.setScaleY(0.8F);
        }
      }
    }
    
    private void bindOption(int index, DialogOption item)
    {
      // The icon follows the adapter's selected index; every row is rebound when setSelectedIndex
      // calls notifyDataSetChanged.
      int bgRes = index == optionAdapter.getSelectedIndex() ? AppResources.DrawableIds.optionSelected : AppResources.DrawableIds.optionUnselected;
      
      stateIcon.setBackgroundResource(bgRes);
      
      bindTitle(item);
      subtitleView.setText(item.getSubtitle());
      
      badgeIcon.setBackgroundResource(item.getBadgeRes());
    }
    
    private void bindTitle(DialogOption item)
    {
      titleView.setText(item.getTitle());
      
      int colorRes;
      // A title that equals the highlighted-option string gets the highlight color and, below, a
      // bold style (1); any other title is normal (0).
      if (TextUtils.equals(item.getTitle(), getString(AppResources.StringIds.highlightedOption)))
      {
        colorRes = AppResources.Colors.highlightedTitle;
      }
      else
      {
        colorRes = AppResources.Colors.defaultTitle;
      }
      titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), colorRes));
      int titleStyle = TextUtils.equals(item.getTitle(), getString(AppResources.StringIds.highlightedOption)) ? 1 : 0;
      
      titleView.setTypeface(titleView.getTypeface(), titleStyle);
    }
  }
  
  class OptionAdapter
          extends BaseRecyclerAdapter
  {
    /**
     * It starts at 0, so the first option is highlighted until updateSelectedOption or a click
     * changes it.
     */
    private int selectedIndex = 0;
    
    public OptionAdapter(Context context, List<DialogOption> list)
    {
      super(context, list);
    }
    
    public McDreamyFragment.OptionViewHolder createOptionHolder(ViewGroup parent, int viewType)
    {
      View view = inflate(AppResources.LayoutIds.itemDialogOption, parent, false);
      
      return new McDreamyFragment.OptionViewHolder(view);
    }
    
    /**
     * Both creation hooks return the same option holder, so rows look the same whichever path
     * creates them.
     */
    @Override
    public BaseRecyclerAdapter.BaseViewHolder createDialogHolder(ViewGroup parent, int viewType)
    {
      return createOptionHolder(parent, viewType);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return createOptionHolder(parent, viewType);
    }
    
    public int getSelectedIndex()
    {
      return selectedIndex;
    }
    
    public void setSelectedIndex(int pos)
    {
      selectedIndex = pos;
      // The whole list is refreshed, because both the old and the new row must redraw their icons.
      notifyDataSetChanged();
    }
  }
}

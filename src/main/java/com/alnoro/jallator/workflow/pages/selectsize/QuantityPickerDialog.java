/*
 * Dialog for choosing how many prints of one size to add to the cart; each picker row shows a
 * quantity with its price or a free label. All inputs come from the fragment arguments, and the
 * picker writes the selected row back into the same bundle, where the OK handler reads it. On OK
 * the quantity is sent to the host activity as a CartAddListener, multiplied by four for wallet
 * sizes. Large amounts first pass through a confirmation dialog. Taps on the title or info button
 * call the activity as a TemplateCallback.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.zalrolix.fptiles.ww.R;

import java.lang.reflect.Method;

public class QuantityPickerDialog extends DialogFragment {

    private int defaultQuantity = -1;
    /**
     * Taken from the "max" argument; for wallet sizes it counts prints, so the picker has max/4 +
     * 1 rows.
     */
    private int maxQuantity;
    private String size;

    private String[] priceLabels;

    /**
     * Stays 0 unless "useQuantityRecord" is given; it marks how many rows are shown as free and
     * caps the last onCartAdd argument.
     */
    private int recordedQuantity;

    private void onContentViewCreated(View contentView){
    }

    /**
     * Stores the picker row index in the arguments bundle, so the fragment must have been created
     * with arguments.
     */
    private void setQuantity(int quantity){
        this.getArguments().putInt("quantity", quantity);
    }

    private int getQuantity(){
        // Yields 0 when no quantity was stored; setupPicker turns that into 1.
        return this.getArguments().getInt("quantity");
    }

    private int getCustomArgument(){
        return this.getArguments().getInt("custom_argument", 0);
    }

    private int getForce4x6Paid(){
        return this.getArguments().getInt("force4x6Paid", 0);
    }

    private boolean isAlertShown(){
        return this.getArguments().getBoolean("isAlertShown", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final Bundle args = this.getArguments();
        maxQuantity = args.getInt("max");
        size = args.getString("size");
        if(args.containsKey("useQuantityRecord") ){
            recordedQuantity = args.getInt("useQuantityRecord");
        }
        final Activity activity = this.getActivity();

        // Built directly rather than through the builder so buttons, custom title and content view
        // can be attached one by one.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity, null);
        this.onContentViewCreated(view);
        setupPicker(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            // This is the picker row index; for wallet sizes a row is four prints,
                            // so row 3 means 12 prints and the threshold becomes 40.
                            int quantity = getQuantity();
                            int max = 10;

                            if(SizeCatalog.isWalletType(size)){
                                quantity = quantity * 4;
                                max = 40;
                            }
                            boolean alertShown = isAlertShown();
                            // check if multiple copies ...
                            if (quantity >= max && !alertShown){
                                // The cast throws if the host activity does not implement
                                // CartAddListener; the catch below reports it.
                                showMultipleCopiesConfirm(quantity, (CartAddListener)getActivity());
                                return;
                            }

                            // Matte unless the size is in the glossy size list.
                            String finish = Cart.matteFinish;
                            if(SizeCatalog.sharedController().getGlossySizes().contains(size))
                                finish = Cart.glossyFinish;
                            CartAddListener listener = (CartAddListener)getActivity();
                            if(listener != null){
                                // The last argument is the smaller of quantity and
                                // recordedQuantity: quantity 5 with recordedQuantity 2 passes 2,
                                // quantity 1 passes 1.
                                listener.onCartAdd(size, quantity, finish, getCustomArgument(),(quantity>recordedQuantity)? recordedQuantity:quantity );
                            }
                        }catch(Exception e){
                            // Any failure, including a failed cast, is reported and the dialog
                            // still closes.
                            AppLogger.sendExceptionToGA(e);
                        }
                        dialog.dismiss();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The buttons exist only once the dialog is shown, which is why they are
                // recoloured in the show listener.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(positiveButton != null)
                    positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(negativeButton != null)
                    negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));

            }
        });
        final SizeCatalog.SizeDescription sizeDescription = SizeCatalog.sharedController().getSizeDescription(size);
        View titleView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView titleTextView = (TextView)titleView.findViewById(R.id.view_text_title);
        if(titleTextView != null){
            titleTextView.setText(String.format(RegionHelper.getString(R.string.TXT_QUANTITY_PICKER_TITLE)
                    , SizeCatalog.sharedController().getDisplayName(size)));
            // Easel sizes call onConfirm, wallet sizes call onCancel, and other sizes ignore the
            // tap; the host activity must implement TemplateCallback.
            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(SizeCatalog.isEaselType(sizeDescription.name) ){
                        TemplateCallback listener = (TemplateCallback) getActivity();
                        if(listener != null){
                            listener.onConfirm();
                        }
                    }else if(SizeCatalog.isWalletType(sizeDescription.name)){
                        TemplateCallback listener = (TemplateCallback) getActivity();
                        if(listener != null){
                            listener.onCancel();
                        }
                    }
                }
            });
        }
        ImageButton infoImg = (ImageButton) titleView.findViewById(R.id.button_info);
        if(infoImg != null){
            // The info button is visible only for easel and wallet sizes and triggers the same
            // callbacks as the title.
            if(SizeCatalog.isEaselType(sizeDescription.name)){
                infoImg.setVisibility(View.VISIBLE);
            }else if(SizeCatalog.isWalletType(sizeDescription.name)){
                infoImg.setVisibility(View.VISIBLE);
            }else {
                infoImg.setVisibility(View.GONE);
            }
            infoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(SizeCatalog.isEaselType(sizeDescription.name) ){
                        TemplateCallback listener = (TemplateCallback) getActivity();
                        if(listener != null){
                            listener.onConfirm();
                        }
                    }else if(SizeCatalog.isWalletType(sizeDescription.name)){
                        TemplateCallback listener = (TemplateCallback) getActivity();
                        if(listener != null){
                            listener.onCancel();
                        }
                    }
                }
            });
        }

        dialog.setCustomTitle(titleView);
        dialog.setView(view);
        return dialog;
    }

    /**
     * The message shows the quantity passed in, already multiplied for wallet sizes, but Yes
     * re-reads the row from the arguments and multiplies it again itself. It then adds to the cart
     * without any threshold check.
     */
    private void showMultipleCopiesConfirm(final int quantity, final CartAddListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.DLG_TITLE_MULTIPLE_COPIES));
        builder.setMessage(String.format(this.getString(R.string.DLG_TEXT_MULTIPLE_COPIES), quantity));
        builder.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    int quantity = getQuantity();
                    if( SizeCatalog.isWalletType(size)){
                        quantity = quantity * 4;
                    }
                    String finish = Cart.matteFinish;
                    if (SizeCatalog.sharedController().getGlossySizes().contains(size))
                        finish = Cart.glossyFinish;

                    if( listener != null)
                        listener.onCartAdd(size, quantity, finish,getCustomArgument(),(quantity>recordedQuantity)? recordedQuantity:quantity );
                }catch(Exception e){
                    AppLogger.sendExceptionToGA(e);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds one label per quantity 0..maxQuantity, padding numbers below 10 with two spaces. For
     * the free print size, while custom_argument + 1 is within the account's free count and
     * force4x6Paid is not 1, rows up to recordedQuantity are free and the rest cost only the extra
     * prints. For example, with recordedQuantity 2 and price 0.5, rows 0–2 read Free and row 3
     * costs 0.5. Without free numbers configured those rows show only the number. Otherwise row 0
     * reads Free and row i costs i × price.
     */
    private void buildPriceLabelsWithFree(){
        priceLabels = new String[maxQuantity + 1];

        String sFree = this.getResources().getString(R.string.TXT_FREE);
        for(int i=0;i<maxQuantity + 1;i++){
            String s=i<10?"  "+i:i+"";
            float price = DeveloperPreferences.getSinglePrice(size);
            int freenum = DeveloperPreferences.getFreeNumbers(size, 10);
            boolean isFreeFirstPrint=false;
            if(size.equals(SizeCatalog.sharedController().getFreePrintSize())){
                int freeAmount = Account.getFreeCount();
                isFreeFirstPrint=getCustomArgument()+1<=freeAmount;
            }
            if(isFreeFirstPrint && (getForce4x6Paid() != 1)){
                if(freenum>0){
                    float showPrice = i < recordedQuantity ? 0 : (i - recordedQuantity) * price;
                    if (showPrice <= 0) {
                            s += "        "+sFree;
                    } else {
                        s += "        "+ RegionHelper.getRegionPrice(showPrice);
                    }
                }
            }
            else if (i==0){
                s += "        "+sFree;
            }
            else {
                s += "        "+RegionHelper.getRegionPrice(i*price);
            }
            priceLabels[i]=s;
        }
    }

    /**
     * Builds the labels for wallet sizes in steps of four prints, e.g. max 40 gives 11 rows
     * labelled 0, 4 … 40, and for other sizes one per print. Row 0 always reads a padded 0, and
     * the other rows show a price or Free.
     */
    private void buildPriceLabelsWallet(){
        int labelsCount = maxQuantity + 1;
        if(SizeCatalog.isWalletType(size)){
            labelsCount = maxQuantity/4 + 1;
        }
        priceLabels = new String[labelsCount];
        String sFree = this.getResources().getString(R.string.TXT_FREE);

        for(int i=0;i<labelsCount;i++){
            int quantity = i;

            if(SizeCatalog.isWalletType(size)){
                quantity = i*4;
            }
            String s=quantity<10?"  "+quantity:quantity +"";
            float price = DeveloperPreferences.getSinglePrice(size);
            int freenum = DeveloperPreferences.getFreeNumbers(size, 10);

            boolean isFreeFirstPrint=false;
            if(size.equals(SizeCatalog.sharedController().getFreePrintSize())){
                int freeAmount = Account.getFreeCount();
                isFreeFirstPrint=getCustomArgument()+1<=freeAmount;
            }
            if(isFreeFirstPrint && (getForce4x6Paid() != 1)) {
                // This reduces freenum to the account's free count: freenum 10 with 3 free gives
                // 3, so quantity 4 is charged (4 − 3) × price.
                if (freenum > Account.getFreeCount()) {
                    freenum = freenum - (freenum - Account.getFreeCount());
                }
                float showPrice = quantity > freenum ? ((quantity - freenum) * price) : 0;
                if (showPrice <= 0) {
                    if (quantity == 0) {
                        s = "      0      ";
                    } else {
                        s += "        "+sFree;
                    }
                } else {
                    s += "        "+ RegionHelper.getRegionPrice(showPrice);
                }
            }
            else {
                if(quantity==0){
                    s = "      0      ";
                }else{
                    s += "        "+ RegionHelper.getRegionPrice(quantity*price);
                }
            }
            priceLabels[i]=s;
        }
    }

    private void setupPicker(View view) {
        // The free-aware labels are used only with the duplicate-free feature and a non-wallet
        // size; every other case goes through the wallet builder, which also handles single steps.
        if (Account.isDuplicateFreeFeature() && !SizeCatalog.isWalletType(size)) {
            buildPriceLabelsWithFree();
        } else {
            buildPriceLabelsWallet();
        }

        final ImageButton increment = (ImageButton)view.findViewById(R.id.increment);
        final ImageButton decrement = (ImageButton)view.findViewById(R.id.decrement);
        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.picker_price);
        // Blocking descendant focus keeps the picker's text field from taking input, so the
        // displayed labels cannot be edited.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        LegacyUtils.setDividerColor(picker,  this.getActivity());
        // The value range must not exceed the label array, so the maximum here mirrors the row
        // count used by the label builders.
        picker.setMinValue(0);
        if(SizeCatalog.isWalletType(size)){
            picker.setMaxValue(maxQuantity/4);
        }else{
            picker.setMaxValue(maxQuantity);
        }
        picker.setLongClickable(false);


        picker.setDisplayedValues(priceLabels);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // Stores the row index for either a scroll or a button step, so OK always reads
                // the latest choice.
                setQuantity(newVal);
            }
        });

        picker.setLongClickable(false);
        // A missing or zero quantity preselects row 1, which is four prints for wallet sizes.
        if(getQuantity() == 0)
            setQuantity(1);

        // set the selected value if selectedQuantity exist
        picker.setValue(this.getQuantity());

        increment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                invokeChangeValue(picker, true);
            }
        });

        decrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                invokeChangeValue(picker, false);
            }
        });
    }

    // Calls NumberPicker's hidden changeValueByOne so the step is animated.
    private void invokeChangeValue(Object o,boolean increment) {
        try {
            // The method is looked up on the object's exact class, so any failure, such as a
            // missing method, is swallowed and the button does nothing.
            Method m = o.getClass().getDeclaredMethod("changeValueByOne",boolean.class);
            m.setAccessible(true);
            m.invoke(o, increment);
        } catch(Throwable t){
        }
    }
}

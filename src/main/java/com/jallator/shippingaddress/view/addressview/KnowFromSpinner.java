/*
 * Spinner asking how the user heard of the service. It is filled from AddressRepository only when
 * ReferralData says it should be shown; otherwise it gets no adapter or listener. The chosen
 * option's key becomes the referral code and is saved through ReferralData, except for the "999"
 * placeholder, which the closed spinner shows as a blank with a hint and which never counts as
 * valid. Choosing key "8" opens ReferralOtherDialog, and if nothing is stored for the user when it
 * closes, the placeholder goes back to the top of the list. highlight sets a flag that the adapter
 * reads when it redraws.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.entity.NameValue;
import com.jallator.shippingaddress.view.AddressRepository;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

import java.util.List;

public class KnowFromSpinner extends AddressSpinner implements AdapterView.OnItemSelectedListener {

    /**
     * Read by position in both this class and its adapter; the dialog listener inserts the
     * placeholder into it.
     */
    private List<NameValue> options;
    private ReferralAdapter adapter;
    private String referralCode;
    /**
     * Set by highlight and never cleared here, so once set the placeholder hint stays highlighted.
     */
    private boolean hintShown = false;

    public String getData() {
        return getReferralCode();
    }


    public KnowFromSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (ReferralData.shouldShowKnowFromUs()) {
            options = AddressRepository.getInstance().getKnownFromList();
            adapter = new ReferralAdapter(getContext(), ResourceIds.LayoutIds.spinnerItem, options);
            setAdapter(adapter);
            setOnItemSelectedListener(this);
        }
    }


    /**
     * Visible only when both ReferralData and the caller allow it. When hidden with showKnow true,
     * the stored referral becomes the code; with showKnow false the code is left as it was.
     */
    public void setReferralVisible(boolean showKnow) {
        if (ReferralData.shouldShowKnowFromUs() && showKnow) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            if (showKnow) {
                referralCode = ReferralData.getReferral();
            }
        }
    }

    @Override
    public boolean isValid() {
        NameValue selected = (NameValue) getSelectedItem();
        // The "999" placeholder never passes, whatever the parent's check returns.
        return super.isValid() && !"999".equals(selected.key);
    }

    public String getReferralCode() {
        return referralCode;
    }

    @Override
    public void highlight() {
        // Takes effect only when getView redraws, which bolds and colours the placeholder hint.
        hintShown = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every selection, the placeholder included, overwrites the code, so picking "999" makes
        // getReferralCode return "999".
        referralCode = options.get(position).key;
        // "999" is the placeholder entry, not a real choice
        if (!"999".equals(referralCode)) {
            ReferralData.saveReferral(referralCode);
            if ("8".equals(referralCode)) {
                ReferralOtherDialog dialog = new ReferralOtherDialog();
                dialog.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "ReferralOtherDialog");
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // If this per-user key holds an empty or absent value, the placeholder
                        // goes back in as the first option and the adapter is reattached so the
                        // list redraws.
                        String key = "referralOther_" + CurrentUser.getUserEmail();
                        String value = SecurePreferences.instance().getString(key, (String) null);
                        if (TextUtils.isEmpty(value)) {
                            String noneStr = AppContext.getApplication().getString(ResourceIds.Strings.knowFromHint);
                            options.add(0, new NameValue("999", noneStr));
                            setAdapter(adapter);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class ReferralAdapter extends ArrayAdapter<NameValue> {

        public ReferralAdapter(Context context, int layoutId, List<NameValue> options) {
            super(context, layoutId, options);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public int getCount() {
            return options == null ? 0 : options.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // The placeholder at position 0 shows no text, only its label as a hint.
            if (position == 0 && "999".equals(options.get(0).key)) {
                view.setText("");
                view.setHint(options.get(0).value);
                if (hintShown) {
                    view.setHintTextColor(view.getResources().getColor(ResourceIds.ColorIds.highlight));
                    view.setHint(Html.fromHtml("<b>" + view.getHint() + "</b>"));
                }
            } else {
                view.setText(options.get(position).value);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Opening the drop-down removes the placeholder, so it cannot be chosen from the list,
            // and every later position shifts down by one.
            if ("999".equals(options.get(0).key)) {
                remove(getItem(0));
            }
            // After the removal a requested position can lie past the end; the reused view or an
            // empty one is returned.
            if (position >= getCount()) {
                return convertView != null ? convertView : new View(getContext());
            }
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(options.get(position).value);
            return view;
        }

    }
}

/*
 * Wraps the gift message layout so callers get direct references to its views instead of looking
 * them up by ID. inflate creates the layout and hands its root to bind, and bind resolves each
 * view in a fixed order and refuses to build a binding unless every one of them is present. A
 * binding built this way always holds all twelve views, so users of the public fields never need
 * null checks. When a view is missing, the exception names the resource ID of the first absent
 * view.
 */
package com.alnoro.jallator.main.giftmessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.fptiles.ww.R;

public final class GiftMessageBinding implements ViewBinding {

    private final ConstraintLayout rootView;

    public final EditText etMessage;

    public final EditText etName;

    public final EditText etSender;

    public final ImageView editIcon;

    public final TextView tvFrom;

    public final TextView tvTo;

    public final TextView tvWordCount;

    public final View vNameBg;

    public final View vSenderBg;

    public final View vWordCount;

    public final View vWordCountRemainder;

    /**
     * Private, so the only way to get an instance is through bind, which passes this constructor
     * only non-null views.
     */
    private GiftMessageBinding(ConstraintLayout rootView, EditText etMessage,
                               EditText etName, EditText etSender, ImageView editIcon,
                               TextView tvFrom, TextView tvTo, TextView tvWordCount,
                               View vNameBg, View vSenderBg, View vWordCount,
                               View vWordCountRemainder) {
        this.rootView = rootView;
        this.etMessage = etMessage;
        this.etName = etName;
        this.etSender = etSender;
        this.editIcon = editIcon;
        this.tvFrom = tvFrom;
        this.tvTo = tvTo;
        this.tvWordCount = tvWordCount;
        this.vNameBg = vNameBg;
        this.vSenderBg = vSenderBg;
        this.vWordCount = vWordCount;
        this.vWordCountRemainder = vWordCountRemainder;
    }

    /**
     * Returns the same ConstraintLayout as getRootView, typed as View to satisfy the ViewBinding
     * interface.
     */
    @Override
    public View getRoot() {
        return getRootView();
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    public static GiftMessageBinding inflate(LayoutInflater inflater,
                                             ViewGroup parent, boolean attachToRoot) {
        // Passing the parent while not attaching lets the inflater apply the parent's layout
        // params to the root. The view is then added by hand when attachToRoot is true, in which
        // case parent must be non-null.
        View root = inflater.inflate(R.layout.gift_message_view, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return GiftMessageBinding.bind(root);
    }

    public static GiftMessageBinding bind(View rootView) {
        // Holds the ID of the most recent lookup, so that after a failed lookup it still names the
        // view that was not found.
        int id;
        id = R.id.et_message;
        EditText etMessage = (EditText) rootView.findViewById(id);
        if (etMessage != null) {
            id = R.id.et_name;
            EditText etName = (EditText) rootView.findViewById(id);
            if (etName != null) {
                id = R.id.et_sender;
                EditText etSender = (EditText) rootView.findViewById(id);
                if (etSender != null) {
                    // The editIcon field is found under R.id.tv_edit and cast to ImageView. A view
                    // of another type under that ID fails here with ClassCastException rather than
                    // reporting a missing view.
                    id = R.id.tv_edit;
                    ImageView editIcon = (ImageView) rootView.findViewById(id);
                    if (editIcon != null) {
                        id = R.id.tv_from;
                        TextView tvFrom = (TextView) rootView.findViewById(id);
                        if (tvFrom != null) {
                            id = R.id.tv_to;
                            TextView tvTo = (TextView) rootView.findViewById(id);
                            if (tvTo != null) {
                                id = R.id.tv_word_count;
                                TextView tvWordCount = (TextView) rootView.findViewById(id);
                                if (tvWordCount != null) {
                                    id = R.id.v_name_bg;
                                    View vNameBg = rootView.findViewById(id);
                                    if (vNameBg != null) {
                                        id = R.id.v_sender_bg;
                                        View vSenderBg = rootView.findViewById(id);
                                        if (vSenderBg != null) {
                                            id = R.id.v_word_count;
                                            View vWordCount = rootView.findViewById(id);
                                            if (vWordCount != null) {
                                                id = R.id.v_word_count_remainder;
                                                View vWordCountRemainder = rootView.findViewById(id);
                                                if (vWordCountRemainder != null) {
                                                    // The root itself must be a ConstraintLayout, or
                                                    // this cast throws once all lookups have succeeded.
                                                    return new GiftMessageBinding((ConstraintLayout) rootView, etMessage,
                                                            etName, etSender, editIcon, tvFrom, tvTo, tvWordCount,
                                                            vNameBg, vSenderBg, vWordCount, vWordCountRemainder);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, and the lookups after it never run. For
        // example, if et_sender is absent, id is still R.id.et_sender and the message carries that
        // resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

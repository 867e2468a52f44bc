package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.mydeaslib.R;

/**
 * Bottom sheet that picks a quantity: the title, the picker the subclass builds (createContentView) and a
 * Cancel / Done row. Cancel closes the sheet; Done calls onConfirm, which reports the value and dismisses.
 * getCurrentQuantity is the quantity the item holds now, the baseline a subclass compares its pick with.
 */
public abstract class BaseQuantitySheetDialog extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_sheet_picker, container, false);
        ((TextView) root.findViewById(R.id.sheet_title)).setText(getTitle());
        ((ViewGroup) root.findViewById(R.id.sheet_content)).addView(createContentView());
        root.findViewById(R.id.sheet_cancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.sheet_confirm).setOnClickListener(v -> onConfirm());
        return root;
    }

    public abstract View createContentView();

    protected abstract void onConfirm();

    protected abstract int getCurrentQuantity();

    protected abstract String getTitle();
}

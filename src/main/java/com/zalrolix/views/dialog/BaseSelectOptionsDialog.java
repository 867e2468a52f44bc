package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.mydeaslib.R;

/**
 * Bottom sheet with a title and a list of options (the subclass's adapter); the rows set selectedOption.
 * The action row (Cancel drops the choice, Done keeps it; both close the sheet) can be hidden with
 * setActionVisibility, so that a tap alone chooses.
 */
public abstract class BaseSelectOptionsDialog<T> extends BottomSheetDialogFragment {
    protected T selectedOption;
    private View actionRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_sheet_picker, container, false);
        ((TextView) root.findViewById(R.id.sheet_title)).setText(getTitle());
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(createAdapter());
        ((ViewGroup) root.findViewById(R.id.sheet_content)).addView(list,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionRow = root.findViewById(R.id.sheet_actions);
        root.findViewById(R.id.sheet_cancel).setOnClickListener(v -> {
            selectedOption = null;
            dismiss();
        });
        root.findViewById(R.id.sheet_confirm).setOnClickListener(v -> dismiss());
        return root;
    }

    /** View.VISIBLE / GONE of the Cancel / Done row. */
    protected void setActionVisibility(int visibility) {
        actionRow.setVisibility(visibility);
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getTitle();
}

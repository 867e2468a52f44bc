package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Base class for circular selectable buttons.
 *
 */
public abstract class WDCircleButton extends AppCompatImageButton {
    /**
     * Interface definition for receiving click callbacks from the button.
     *
     */
    public interface OnCircleButtonClickListener {
        /**
         * A callback that is invoked when the button is clicked -- allowing
         * the controlling code to update its state.
         *
         * @param button The CircleButton that was clicked.
         */
        abstract void onButtonClick(WDCircleButton button);
    }

    /** Flag indicating whether this button is in the selected state. */
    protected boolean selected = false;
    /** Color assigned to the button. */
    protected int color = Color.WHITE;
    /** Callback listener for host of button */
    public OnCircleButtonClickListener listener = null;

    /**
     * Subclasses must keep the selected field up to date in setSelected, because getSelected reads
     * only that field.
     */
    public WDCircleButton(Context context) {
        super(context);
    }

    /**
     * Get the assigned background for the button.
     *
     * @return The background for the button if assigned.
     */
    public abstract JsonBackedModel getWDBackground();

    /**
     * Mark this button as selected and update the visual state.
     *
     * @param selected The selected state of the button.
     */
    @Override
    public abstract void setSelected(boolean selected);

    /**
     * Get the selected state of the button.
     *
     * @return The selected state of the button.
     */
    public boolean getSelected() {
        // Returns this class's own flag. The shown override does not update View's built-in
        // selected state, so the two can differ.
        return selected;
    }
}

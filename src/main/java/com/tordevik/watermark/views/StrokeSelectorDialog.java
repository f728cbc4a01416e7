/*
 * A DialogFragment built through newInstance, which stores current and max in its arguments so
 * they survive re-creation. onCreateDialog reads them into a SeekBar under a text label in a
 * vertical layout. Each progress change updates the label and calls the listener; OK only
 * dismisses, so the last reported value stands.
 */
package com.tordevik.watermark.views;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// Picks the signature pen width with a seek bar; every change is reported to the listener
public class StrokeSelectorDialog extends DialogFragment {

    public interface OnStrokeChangeListener {
        void onStrokeChange(int stroke);
    }

    /**
     * Kept only in this field, not in the arguments; changes are skipped while it is null.
     */
    private OnStrokeChangeListener listener;

    public static StrokeSelectorDialog newInstance(int current, int max) {
        StrokeSelectorDialog dialog = new StrokeSelectorDialog();
        Bundle args = new Bundle();
        args.putInt("current", current);
        args.putInt("max", max);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnStrokeChangeListener(OnStrokeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24 dp in pixels, so 72 px at density 3.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        TextView valueText = new TextView(requireContext());
        SeekBar seekBar = new SeekBar(requireContext());
        seekBar.setMax(requireArguments().getInt("max"));
        // Set after the max, so a current value above the default max of 100 is not cut down; a
        // value above max is still clamped to max. The listener is attached only afterwards, so
        // the starting value is not reported.
        seekBar.setProgress(requireArguments().getInt("current"));
        valueText.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
                // Fires for programmatic and user changes alike, since fromUser is not checked.
                if (listener != null) listener.onStrokeChange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(valueText);
        layout.addView(seekBar);
        return new AlertDialog.Builder(requireContext())
                .setTitle("Stroke width")
                .setView(layout)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
    }
}

// Stand-in for the rating dialog library: asks for stars on the given session; a high rating opens the store page, a low one a feedback form.
package com.codemybrainsout.ratingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class RatingDialog {

    public static class Builder {

        public interface RatingDialogFormListener {
            void onFormSubmitted(float rating, String feedback);
        }

        private final Context context;
        private final SharedPreferences prefs;
        private Drawable icon;
        private int session = 1;
        private float threshold = 3;
        private String title, later, feedbackTitle, feedbackHint, submit, never, storeUrl;
        private int titleColor, positiveColor, negativeColor, starColor;
        private Typeface typeface;
        private RatingDialogFormListener listener;

        public Builder(Context context) {
            this.context = context;
            prefs = context.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE);
        }

        public Builder icon(Drawable icon) { this.icon = icon; return this; }
        public Builder session(int session) { this.session = session; return this; }
        public Builder threshold(float threshold) { this.threshold = threshold; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder titleTextColor(int colorRes) { this.titleColor = colorRes; return this; }
        public Builder positiveButtonText(String later) { this.later = later; return this; }
        public Builder positiveButtonTextColor(int colorRes) { this.positiveColor = colorRes; return this; }
        public Builder negativeButtonTextColor(int colorRes) { this.negativeColor = colorRes; return this; }
        public Builder formTitle(String feedbackTitle) { this.feedbackTitle = feedbackTitle; return this; }
        public Builder formHint(String feedbackHint) { this.feedbackHint = feedbackHint; return this; }
        public Builder formSubmitText(String submit) { this.submit = submit; return this; }
        // Labels the button that stops the asking.
        public Builder formCancelText(String never) { this.never = never; return this; }
        public Builder ratingBarColor(int colorRes) { this.starColor = colorRes; return this; }
        public Builder playstoreUrl(String storeUrl) { this.storeUrl = storeUrl; return this; }
        public Builder typeface(Typeface typeface) { this.typeface = typeface; return this; }
        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) { this.listener = listener; return this; }

        private TextView text(String value, int colorRes, float size) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(size);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(typeface);
            if (colorRes != 0) view.setTextColor(ContextCompat.getColor(context, colorRes));
            return view;
        }

        private Button button(String label, int colorRes, Runnable action) {
            Button view = new Button(context);
            view.setText(label);
            view.setTypeface(typeface);
            if (colorRes != 0) view.setTextColor(ContextCompat.getColor(context, colorRes));
            view.setOnClickListener(v -> action.run());
            return view;
        }

        // The dialog counts the sessions it is asked to show in; it appears on the given one, until
        // the user rates or says never
        public Dialog build() {
            // The result is a plain Dialog whose show() is overridden to do the session counting,
            // unlike the library, whose build() returns its own RatingDialog type, so only Dialog
            // methods can be called on it.
            Dialog dialog = new Dialog(context) {
                @Override
                public void show() {
                    int count = prefs.getInt("count", 0) + 1;
                    prefs.edit().putInt("count", count).apply();
                    if (!prefs.getBoolean("never", false) && count >= session) super.show();
                }
            };
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(48, 48, 48, 48);
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            root.addView(iconView);
            root.addView(text(title, titleColor, 18));
            RatingBar stars = new RatingBar(context);
            stars.setNumStars(5);
            stars.setStepSize(1);
            if (starColor != 0) stars.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, starColor)));
            LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            wrap.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(stars, wrap);
            LinearLayout actions = new LinearLayout(context);
            // The never button here takes the formCancelText label, and the form's cancel button
            // below takes positiveButtonText; in the library, formCancelText labels the form's
            // cancel button, and the never button has its own negativeButtonText, which this stub
            // lacks.
            actions.addView(button(never, negativeColor, () -> {
                prefs.edit().putBoolean("never", true).apply();
                dialog.dismiss();
            }));
            actions.addView(button(later, positiveColor, () -> {
                prefs.edit().putInt("count", 0).apply();
                dialog.dismiss();
            }));
            root.addView(actions);
            stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                prefs.edit().putBoolean("never", true).apply();
                if (rating >= threshold) {
                    // No store address is filled in when playstoreUrl was never called, unlike the
                    // library, which falls back to the app's own store page.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    dialog.dismiss();
                    return;
                }
                root.removeAllViews();
                root.addView(text(feedbackTitle, titleColor, 18));
                EditText feedback = new EditText(context);
                feedback.setHint(feedbackHint);
                feedback.setTypeface(typeface);
                root.addView(feedback);
                LinearLayout formActions = new LinearLayout(context);
                formActions.addView(button(later, negativeColor, dialog::dismiss));
                formActions.addView(button(submit, positiveColor, () -> {
                    if (listener != null) listener.onFormSubmitted(rating, feedback.getText().toString().trim());
                    dialog.dismiss();
                }));
                root.addView(formActions);
            });
            dialog.setContentView(root);
            return dialog;
        }
    }
}

/*
 * Shows a progress dialog in one of two layouts: style 1 inflates a horizontal bar with count and
 * percent labels, and any other style a spinner beside a message. Setters called before onCreate
 * have no ProgressBar yet, so they park their values in fields, and onCreate replays them once the
 * views exist. In the horizontal style each change queues a Handler message that rewrites both
 * labels from the bar's current state. Builder picks the theme, style, tint and message, and
 * create returns a dialog that can't be cancelled.
 */
package app.progress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {

    /**
     * Sum of incrementProgressBy calls made before the bar exists; two calls of 5 store 10, which
     * onCreate applies as one increment.
     */
    private int increment;
    private boolean indeterminate;

    private Drawable indeterminateDrawable;
    private int max;
    private String message;
    private AppCompatTextView messageView;
    private int messageColor;
    private int progress;
    private int progressColor;
    private ProgressBar progressBar;
    private Handler progressHandler;
    private AppCompatTextView progressNumberView;
    private String progressNumberFormat;
    private AppCompatTextView progressPercentView;
    private Drawable progressDrawable;
    /**
     * True only between onStart and onStop; it decides whether setProgress touches the bar.
     */
    private boolean started;
    private NumberFormat progressPercentFormat;
    private int secondaryProgress;
    private int incrementSecondary;
    /**
     * 1 selects the horizontal layout with labels; any other value selects the spinner layout.
     */
    private int style = 0;


    public ProgressDialog(Context context) {
        super(context);
        // Dark grey is the default for the message text and the spinner tint; only the Builder
        // changes the tint, through setProgressColor.
        this.messageColor = Color.DKGRAY;
        this.progressColor = Color.DKGRAY;
        this.message = "Processing ...";
        this.initFormats();
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        this.messageColor = Color.DKGRAY;
        this.progressColor = Color.DKGRAY;
        this.message = "Processing ...";
        this.initFormats();
    }

    private void setProgressColor(int color) {
        progressColor = color;
    }

    private void setMessageColor(int color) {
        messageColor = color;
    }


    private void initFormats() {
        // For progress 50 and max 200 this gives 50/200; the widths 1 and 2 are minimums, so
        // longer numbers are not cut.
        this.progressNumberFormat = "%1d/%2d";
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        this.progressPercentFormat = percentInstance;
        percentInstance.setMaximumFractionDigits(0);
    }

    // Refreshes the number and percent labels of the horizontal style.
    private final void sendUpdateMessage() {
        // Only the horizontal style creates a handler and labels to refresh.
        if (this.style == 1) {
            Handler handler = this.progressHandler;
            // Skipping when a message 0 is already queued folds a burst of changes into one
            // refresh, which reads the latest bar state.
            if (handler != null && !handler.hasMessages(0)) {
                this.progressHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Only stores the text; String arguments inside this class, the Builder's and onCreate's
     * included, resolve to this overload rather than the public CharSequence one.
     */
    private final void setMessage(String message) {
        this.message = message;
    }


    public void setProgress(int i2) {
        // Unlike the other setters this checks started instead of whether the bar exists, so while
        // the dialog isn't started the value is only stored in progress.
        if (this.started) {
            progressBar.setProgress(i2);
            sendUpdateMessage();
            return;
        }
        this.progress = i2;
    }

    public void setProgressDrawable(Drawable drawable) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setProgressDrawable(drawable);
        } else {
            this.progressDrawable = drawable;
        }
    }

    public void setSecondaryProgress(int i2) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setSecondaryProgress(i2);
            sendUpdateMessage();
            return;
        }
        this.secondaryProgress = i2;
    }

    // Before the views exist the text is kept for onCreate.
    @Override
    public void setMessage(CharSequence charSequence) {
        // Horizontal style sends the text to AlertDialog's own message area; spinner style sends
        // it to the view beside the spinner.
        if (this.progressBar != null) {
            if (this.style == 1) {
                super.setMessage(charSequence);
                return;
            } else {
                this.messageView.setText(charSequence);
                return;
            }
        }
        // A null CharSequence is stored as an empty string.
        this.message = charSequence != null ? charSequence.toString() : "";
    }

    @Override
    @SuppressLint({"HandlerLeak"})
    protected void onCreate(Bundle bundle) {
        View view = null;
        if (this.style == 1) {
            view = LayoutInflater.from(getContext()).inflate(LayoutIds.horizontalLayout, null);
            View findViewById = view.findViewById(ViewIds.progressBarId);
            this.progressBar = (ProgressBar) findViewById;
            View findViewById2 = view.findViewById(ViewIds.progressNumberId);
            this.progressNumberView = (AppCompatTextView) findViewById2;
            View findViewById3 = view.findViewById(ViewIds.progressPercentId);
            this.progressPercentView = (AppCompatTextView) findViewById3;
            setView(view);

            // The no-argument Handler binds to the looper of the thread running onCreate, so label
            // updates run on that thread.
            this.progressHandler = new Handler() {

                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    // Values are read back from the bar, not the buffered fields, so the labels
                    // match what the bar shows.
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (progressNumberFormat != null) {
                        String format = progressNumberFormat;
                        progressNumberView.setText(String.format(format, new Object[]{Integer.valueOf(progress), Integer.valueOf(max)}));
                    } else {
                        progressNumberView.setText("");
                    }
                    if (progressPercentFormat != null) {
                        // Progress 50 with max 200 gives 0.25, shown in bold as a whole-number
                        // percentage such as 25%.
                        String format2 = progressPercentFormat.format((double) progress / max);
                        SpannableString spannableString = new SpannableString(format2);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        progressPercentView.setText(spannableString);
                        return;
                    }
                    progressPercentView.setText("");
                }
            };
        } else {
            // Spinner style tints the indeterminate drawable with SRC_IN, which keeps its shape
            // and replaces its colour, then shows the message in messageColor.
            view = LayoutInflater.from(getContext()).inflate(LayoutIds.spinnerLayout, null);
            View findViewById4 = view.findViewById(ViewIds.progressBarId);

            this.progressBar = (ProgressBar) findViewById4;
            if (this.progressBar.getIndeterminateDrawable() != null) {
                this.progressBar.getIndeterminateDrawable().setColorFilter(this.progressColor, PorterDuff.Mode.SRC_IN);
            }
            View findViewById5 = view.findViewById(ViewIds.messageId);

            this.messageView = (AppCompatTextView) findViewById5;
            this.messageView.setTextColor(this.messageColor);
            this.messageView.setText(this.message);
            setView(view);
        }
        // Replays the buffered values now that progressBar is set; each number is applied only
        // when positive, so a buffered zero or negative is dropped.
        int i4 = this.max;
        if (i4 > 0) {
            setMax(i4);
        }
        int i5 = this.progress;
        if (i5 > 0) {
            setProgress(i5);
        }
        int i6 = this.secondaryProgress;
        if (i6 > 0) {
            setSecondaryProgress(i6);
        }
        int i7 = this.increment;
        if (i7 > 0) {
            incrementProgressBy(i7);
        }
        int i8 = this.incrementSecondary;
        if (i8 > 0) {
            incrementSecondaryProgressBy(i8);
        }
        Drawable drawable = this.progressDrawable;
        if (drawable != null) {
            setProgressDrawable(drawable);
        }
        Drawable drawable2 = this.indeterminateDrawable;
        if (drawable2 != null) {
            setIndeterminateDrawable(drawable2);
        }
        // str is a String, so this calls the private overload and only reassigns the field; the
        // spinner text was already set above.
        String str = this.message;
        if (str != null) {
            setMessage(str);
        }
        // Applied every time, even when false, because a boolean has no unset value.
        setIndeterminate(this.indeterminate);
        sendUpdateMessage();
        // Runs after setView so the dialog builds its content from the inflated layout, which the
        // font lookup below then searches.
        super.onCreate(bundle);
        try {
            // Applies the asset font to the view with id 16908310 when it is a TextView, and to
            // whichever labels this style created; any failure is printed and the default typeface
            // stays.
            Typeface createFromAsset = Typeface.createFromAsset(getContext().getAssets(), "quicksand_semi_bold.ttf");
            if (createFromAsset != null) {
                View findViewById6 = findViewById(16908310);
                if (findViewById6 != null && (findViewById6 instanceof TextView)) {
                    ((TextView) findViewById6).setTypeface(createFromAsset);
                }
                AppCompatTextView appCompatTextView = this.messageView;
                if (appCompatTextView != null) {
                    appCompatTextView.setTypeface(createFromAsset);
                }
                AppCompatTextView appCompatTextView2 = this.progressNumberView;
                if (appCompatTextView2 != null) {
                    appCompatTextView2.setTypeface(createFromAsset);
                }
                AppCompatTextView appCompatTextView3 = this.progressPercentView;
                if (appCompatTextView3 != null) {
                    appCompatTextView3.setTypeface(createFromAsset);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
    }

    /**
     * Before the bar exists, increments accumulate in increment instead of being lost.
     */
    public void incrementProgressBy(int i2) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.incrementProgressBy(i2);
            sendUpdateMessage();
            return;
        }
        this.increment += i2;
    }

    public void incrementSecondaryProgressBy(int i2) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(i2);
            sendUpdateMessage();
            return;
        }
        this.incrementSecondary += i2;
    }


    public void setIndeterminate(boolean z) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setIndeterminate(z);
        } else {
            this.indeterminate = z;
        }
    }

    public void setIndeterminateDrawable(Drawable drawable) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(drawable);
        } else {
            this.indeterminateDrawable = drawable;
        }
    }

    public void setMax(int i2) {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.setMax(i2);
            sendUpdateMessage();
            return;
        }
        this.max = i2;
    }

    /**
     * Collects settings for create; -1 marks the theme and the progress colour as unset.
     */
    public static class Builder {
        Context context;
        String message;
        /**
         * -1 is also the int for opaque white, so passing white leaves the default dark grey.
         */
        int progressColor = -1;
        int style;
        int theme = -1;


        /**
         * Sets the style to 1, the horizontal layout; a theme of -1 makes create use the default
         * theme.
         */
        public Builder(Context context, int theme) {
            this.style = 1;
            this.context = context;
            this.theme = theme;
        }

        public ProgressDialog create() {
            ProgressDialog progressDialog;
            if (this.theme != -1) {
                progressDialog = new ProgressDialog(this.context, this.theme);
            } else {
                progressDialog = new ProgressDialog(this.context);
            }
            int i2 = this.style;
            // A style of -1 keeps the dialog's own 0, the spinner.
            if (i2 != -1) {
                progressDialog.style = i2;
            }
            int i3 = this.progressColor;
            if (i3 != -1) {
                progressDialog.setProgressColor(i3);
            }
            // The String argument selects the private setMessage(String), so a null builder
            // message is stored as null rather than as an empty string.
            progressDialog.setMessage(this.message);
            // Neither the back key nor a touch outside closes the dialog; callers must dismiss it
            // themselves.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        }

        public Builder setMessage(String str) {
            this.message = str;
            return this;
        }

        public Builder setProgressColor(int i2) {
            this.progressColor = i2;
            return this;
        }

        public Builder setStyle(int i2) {
            this.style = i2;
            return this;
        }
    }
}

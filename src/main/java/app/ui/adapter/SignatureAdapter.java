/*
 * RecyclerView adapter that lists signature image files, taking their paths from
 * AppUtils.getSignaturePaths once and keeping them in a list it owns. Each row loads its image
 * through Universal Image Loader. Tapping the card reports the path to SignatureListener. Tapping
 * the delete icon opens a confirmation dialog; confirming deletes the file, removes the entry and
 * notifies the listener. The list is the only source of positions, so edits must go through these
 * methods to keep RecyclerView in step.
 */
package app.ui.adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.SignatureViewHolder> {

    public interface SignatureListener {
        void onSignatureSelected(String path);

        void onSignatureDeleted();
    }

    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private Typeface typeface;
    private ArrayList<String> signaturePaths;
    private SignatureListener signatureListener = null;

    public SignatureAdapter(AppCompatActivity activity, DisplayImageOptions displayOptions) {

        this.activity = activity;
        // Loaded once per adapter and used only for the delete dialog; if the asset is missing,
        // createFromAsset throws here, during construction.
        typeface = Typeface.createFromAsset(activity.getAssets(), "app_font/AppFont.otf");
        inflater = LayoutInflater.from(activity.getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        // This is a snapshot taken once; signature files added on disk later appear only if they
        // are passed to addSignature.
        signaturePaths = AppUtils.getSignaturePaths(activity.getApplicationContext());

        this.displayOptions = displayOptions;
    }

    private void showDeleteDialog(final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        builder.setTitle("Signature Delete");
        builder.setMessage("Do you want to delete ? ");
        builder.setPositiveButton("DELETE", (dialog, which) -> {
            try {

                // The file is deleted only if it is present, but the list entry is removed either
                // way, so a row whose file is already gone can still be cleared.
                File file = new File(signaturePaths.get(index));

                if (file.exists()) {
                    file.delete();
                }

                // The entry must leave the list before the notify calls, so getItemCount already
                // reports the smaller size when RecyclerView asks for it.
                signaturePaths.remove(index);
                notifyItemRemoved(index);
                notifyDataSetChanged();

                if (signatureListener != null) {
                    signatureListener.onSignatureDeleted();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());

        // show() builds the dialog's views, so the font is applied after it; a failure there is
        // only logged and the dialog stays usable.
        AlertDialog alertDialog = builder.show();

        try {
            AppUtils.applyDialogFont(alertDialog, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest first: with three rows, a new path becomes position 0 and the old rows move to
     * positions 1 to 3.
     */
    public void addSignature(String path) {
        signaturePaths.add(0, path);
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(final SignatureViewHolder holder, int position) {

        imageLoader.displayImage("file://" + signaturePaths.get(position), holder.signatureImage, displayOptions);

        holder.cardRoot.setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind, because inserts and deletes
            // shift rows. NO_POSITION means the row is being updated, and the tap is ignored.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                if (signatureListener != null) {
                    signatureListener.onSignatureSelected(signaturePaths.get(index));
                }
            }
        });

        holder.deleteButton.setOnClickListener(view -> {
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                showDeleteDialog(index);
            }
        });
    }

    @Override
    public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new SignatureViewHolder(inflater.inflate(R.layout.child_signature, parent, false));
    }

    public void setSignatureListener(SignatureListener listener) {
        signatureListener = listener;
    }

    @Override
    public int getItemCount() {
        return signaturePaths.size();
    }

    static class SignatureViewHolder extends RecyclerView.ViewHolder {

        private CardView cardRoot;
        private AppCompatImageView signatureImage;
        private AppCompatImageView deleteButton;

        SignatureViewHolder(View view) {
            super(view);

            cardRoot = (CardView) view.findViewById(R.id.root_layout);
            signatureImage = (AppCompatImageView) view.findViewById(R.id.image_View_signature);
            deleteButton = (AppCompatImageView) view.findViewById(R.id.image_view_signature_delete);

            // Below API 21 the card is drawn flat with square corners; from API 21 it gets a
            // corner radius of 4 in pixels, since setRadius takes pixels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cardRoot.setCardElevation(0f);
                cardRoot.setRadius(0f);
            } else {
                cardRoot.setRadius(4f);
            }
        }
    }
}

/*
 * Applies one watermark template to several images and saves the results. It takes the list of
 * image paths from the intent and shows the stored templates in a grid. Tapping a template builds
 * one StickerPageFragment per image, hides the grid, and shows the pages in a ViewPager with arrow
 * navigation. The done action runs SaveTask, which merges each page's stickers onto its image off
 * the UI thread. The merged images are written under Pictures in a folder named after the app, and
 * each written file is then scanned into the media library.
 */
package com.tordevik.watermark.multiImage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import app.model.ImageItem;
import app.ui.adapter.TemplateAdapter;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.ApplicationClass;
import com.tordevik.watermark.utility.AppUtils;
import com.tordevik.watermark.utility.TemplateDatabase;
import com.tordevik.watermark.utility.UniformSpacingDecoration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MultiEditorActivity extends AppCompatActivity implements View.OnClickListener,TemplateAdapter.OnTemplateActionListener {

    @Override
    public void onMoreClick(ImageItem item, int position) {

    }

    /**
     * A tap on a template builds the pages: one StickerPageFragment per image path, each
     * given the chosen template's thumbnail path and its index.
     */
    @Override
    public void onTemplateClick(ImageItem item, int position) {
        // i is used as an index into pages, so it matches the new fragment only while pages starts
        // out empty.
        int i=0;
        for(String  path : imagePaths) {
            pages.add(StickerPageFragment.newInstance(path,item.getItemJson(),i));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.show(pages.get(i));
            fragmentTransaction.commit();
            i++;
        }
        // The pager adapter was built on the pages list in initViews, so it is told the list grew.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        // The off-screen limit is raised to the page count, keeping every page alive; SaveTask
        // later reads the sticker layout from every page, not just the visible one.
        viewPager.setOffscreenPageLimit(pages.size());
        templateRecycler.setVisibility(View.GONE);
        titleView.setText(getResources().getString(R.string.app_name));
        saveAllLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
        // Arrows are shown first and then corrected for page 0, so a single page ends with both
        // arrows hidden.
        updateNavArrows();
    }

    private View actionBackView;
    private View actionDoneView;
    private ConstraintLayout saveAllLayout;
    private RecyclerView templateRecycler;
    private ViewPager viewPager;
    private AppCompatImageView leftArrow;
    private AppCompatImageView rightArrow;
    private AppCompatTextView titleView;
    /**
     * Page fragments in pager order; the pager adapter, onTemplateClick and SaveTask all work on
     * this one list.
     */
    private ArrayList<StickerPageFragment> pages =new ArrayList<>();
    /**
     * Templates loaded from TemplateDatabase and shown in the grid.
     */
    private ArrayList<ImageItem> stickers=new ArrayList<>();
    private ArrayList<String> imagePaths=new ArrayList<>();
    private ConstraintLayout loadingView;
    private SaveTask saveTask;
    private MultiImagePagerAdapter pagerAdapter;
    private ApplicationClass app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_editor);
        // Must run before initViews, which hands stickers and app to the template adapter.
        readIntentData();
        // Views must be bound before initViews attaches listeners to them.
        bindViews();
        initViews();
    }

    private void updateNavArrows() {
        // Current item is the first page, hide left navigation
        if (isFirstPage()) {
            // INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift
            // while paging.
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (isLastPage()) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }
    private void readIntentData() {
        // The image paths passed in under "image_list"; one page is created for each.
        imagePaths=getIntent().getStringArrayListExtra("image_list");
        app =(ApplicationClass)  getApplication();
        TemplateDatabase stickerDb= new TemplateDatabase(getApplicationContext());
        stickers = stickerDb.getTemplates(false);
    }
    private void initViews() {
        actionBackView.setOnClickListener(this);
        actionDoneView.setOnClickListener(this);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        titleView.setText(getResources().getString(R.string.my_template));
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(AppUtils.getGridSpanCount(getApplicationContext()), StaggeredGridLayoutManager.VERTICAL);
        templateRecycler.setLayoutManager(staggeredGridLayoutManager);
        // 16 dp spacing between grid cells; the false argument is passed as given.
        templateRecycler.addItemDecoration(new UniformSpacingDecoration(AppUtils.dpToPx(getApplicationContext(), 16), false));
        TemplateAdapter stickerAdapter = new TemplateAdapter(getApplicationContext(),app.getDisplayImageOptions());
        templateRecycler.setAdapter(stickerAdapter);
        stickerAdapter.setItems(stickers,false);
        stickerAdapter.setListener(this);
        // pages is still empty here and only gets filled once a template is tapped.
        pagerAdapter = new MultiImagePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,pages);
        viewPager.setAdapter(pagerAdapter);
        // This is only the starting limit; onTemplateClick raises it to the page count.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            }
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swipes and arrow taps both end here, so the arrows always match the current
                // page.
                updateNavArrows();
            }
        });


    }

    private void bindViews() {
        actionBackView =  findViewById(R.id.actionBack);
        actionDoneView =  findViewById(R.id.actionDone);
        saveAllLayout = (ConstraintLayout) findViewById(R.id.layoutSaveAllImages);
        titleView = (AppCompatTextView) findViewById(R.id.toolbarTitle);
        templateRecycler =  findViewById(R.id.recyclerViewTemplate);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        leftArrow =  findViewById(R.id.image_view_left);
        rightArrow =  findViewById(R.id.image_view_right);
        loadingView = (ConstraintLayout) findViewById(R.id.loading_view);
    }
    private boolean isFirstPage() {
        return viewPager.getCurrentItem() == 0;
    }
    private boolean isLastPage() {
        // With no adapter, the last index is taken as 0. With an adapter, it is count minus 1: for
        // 3 pages, page 2 is last. With 0 pages the target is -1, so page 0 does not count as
        // last.
        return viewPager.getCurrentItem() == (viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount() - 1);
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Always reports RESULT_OK with an empty intent, whether or not anything was saved.
        setResult(RESULT_OK,intent);
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionBack: {
                onBackPressed();
                break;
            }
            case R.id.actionDone: {
                // The loading view stays up until onPostExecute hides it.
                loadingView.setVisibility(View.VISIBLE);
                if (saveTask != null && saveTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // cancel(true) makes isCancelled true, which stops the page loop in
                    // doInBackground before the next page.
                    saveTask.cancel(true);
                }
                saveTask = new SaveTask();
                saveTask.execute();
                break;
            }
            case R.id.image_view_left: {
                if (!isFirstPage()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
                break;
            }
            case R.id.image_view_right: {
                if (!isLastPage()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
                break;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, ArrayList<File>> {

        /**
         * Files written so far. It is created in onPreExecute and filled page by page, so it keeps
         * the earlier results even when doInBackground returns null.
         */
        ArrayList<File> savedFiles;
        @Override
        protected ArrayList<File> doInBackground(Void... params) {

             // An exception on any page makes the task return null; onPostExecute still scans the
             // files already written and says that not every image was saved.
             for(int i=0;i<pages.size() && !isCancelled();i++){
                 ImageStickers imageStickers =pages.get(i).getImageStickers();
                 try {
                    // The image is decoded again from disk at full size, so the output has the
                    // original pixel size, not the on-screen size.
                    Bitmap bm = BitmapFactory.decodeFile(imageStickers.getPath());
                    Bitmap newBitmap =   Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawBitmap(bm,0,0,null);
                    // The sticker layer is rendered at the image's own width and height and drawn
                    // at 0,0, so its stickers line up with the full-size picture.
                    Bitmap stickerBitmap = imageStickers.getStickerView().createBitmap(bm.getWidth(),bm.getHeight());
                    canvas.drawBitmap(stickerBitmap,0,0,null);
                    // The source bitmap is freed once both layers are drawn; only newBitmap is
                    // kept for writing.
                    bm.recycle();
                    File saveFile=null;
                    // Only a lower-case or upper-case ".png" ending keeps PNG format; any other
                    // ending, ".Png" included, is written as JPEG.
                    if (imageStickers.getPath().endsWith(".png") || imageStickers.getPath().endsWith(".PNG") ){
                        saveFile=  saveAsPng(newBitmap) ;
                    }else {
                        saveFile=  saveAsJpeg(newBitmap) ;
                    }
                    // saveAsJpeg can add a file object even when the write failed; onPostExecute
                    // checks that the file exists.
                    savedFiles.add(saveFile);
                } catch (Exception e) {
                     e.printStackTrace();
                     return null;
                     }
                 }
                 return savedFiles;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so this list is ready before any
            // page is written.
            savedFiles =new ArrayList<>();
            // Reverses the shared pages list in place, so pages are saved from the last one to the
            // first.
            Collections.reverse(pages);
            for(int i=0;i<pages.size();i++){
                 StickerPageFragment stickerPageFragment =pages.get(i);
                 // Locks each page's stickers before its layout is rendered to a bitmap off the UI
                 // thread.
                 stickerPageFragment.refreshStickers();
             }
        }
        @Override
        protected void onPostExecute(final ArrayList<File> files) {
            super.onPostExecute(files);
            // Scans savedFiles rather than the result, so images written before a failure still
            // reach the gallery.
            for(File file : savedFiles){
                if (file!=null && file.exists()){
                    AppUtils.scanMediaFile(MultiEditorActivity.this, file);
                }
            }
            // files is null only when a page threw, which picks the partial-failure message.
            Toast.makeText(MultiEditorActivity.this, files != null ? "Images save in photo gallery."
                    : "Some images could not be saved.", Toast.LENGTH_LONG).show();
            Runtime.getRuntime().gc();
            loadingView.setVisibility(View.GONE);
        }

        private File saveAsJpeg(Bitmap bitmap){
            File dest = null;
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }
                    // The name is the app name, an underscore, the current time in milliseconds
                    // and ".jpg".
                    String imgFile = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";
                    dest = new File(mediaStorageDir, imgFile);
                    try (FileOutputStream fos = new FileOutputStream(dest)) {
                        // Quality 100 is the highest JPEG quality.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }
                } catch (IOException e) {
                    // On IOException the file object is still returned; onPostExecute skips it if
                    // no file exists.
                    e.printStackTrace();
                }
            }
            return  dest;
        }
        /**
         * Returns null only for a missing or recycled bitmap. Otherwise the write is left to
         * AppUtils.savePng.
         */
        private File saveAsPng(Bitmap bitmap){
            File mediaStorage =null;
            if (bitmap != null && !bitmap.isRecycled()) {
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationContext().getString(R.string.app_name));
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
                String imgFile = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png";
                mediaStorage = new File(mediaStorageDir, imgFile);
                AppUtils.savePng(mediaStorage, bitmap);
            }
            return  mediaStorage;
        }
    }
}

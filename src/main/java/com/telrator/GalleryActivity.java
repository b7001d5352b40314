/*
 * Shows saved result images in a swipeable ViewPager with tab dots and offers back, share, rename
 * and delete on the current page. Pages are built in Init from ResultImages.getResultImages. The
 * buttons, however, use the pager position as an index into the shared
 * MainActivity.ResultFileList, so the code relies on both lists holding the same images in the
 * same order. Deletion depends on the API level: below Q it deletes a file path, on Q it deletes
 * through the content resolver, and above Q it asks the user through a system dialog, removing the
 * entry only in onActivityResult. Leaving by the back button or a single tap stores the current
 * position in MainActivity.CurrentFileIndex.
 */
package com.telrator;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrator.Images.ResultImage;
import com.telrator.ResultImages.ResultImages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties the system delete-confirmation dialog to its result in
     * onActivityResult.
     */
    private static final int REQUEST_PERM_DELETE = 123;
    public static String CurrentImageUri1;
    MyPagerAdapter pagerAdapter;
    GestureDetector tapGestureDetector;
    private TabLayout mTabLayout;
    private ViewPager mMyViewPager;

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view with a fresh lookup, so only the four gallery
        // buttons trigger an action.
        if (v == findViewById(R.id.ButtonGalleryBack)) {
            MainActivity.CurrentFileIndex = mMyViewPager.getCurrentItem();
            finish();
        }

        if (v == findViewById(R.id.ButtonGalleryShare)) {
            MainActivity.ShareFilebyIndex(mMyViewPager.getCurrentItem());
        }

        if (v == findViewById(R.id.ButtonGalleryRename)) {
            final EditText txtName = new EditText(this);
            // The field starts filled with the current name, and the hint shows the same name if
            // it is cleared.
            txtName.setHint(MainActivity.ResultFileList.get(mMyViewPager.getCurrentItem()).GetDisplay_name());
            txtName.setText(MainActivity.ResultFileList.get(mMyViewPager.getCurrentItem()).GetDisplay_name());

            new AlertDialog.Builder(this)
                    .setTitle(R.string.rename_file_title)
                    .setMessage(R.string.rename_file_prompt)
                    .setView(txtName)
                    .setPositiveButton("Save change", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String NewName = txtName.getText().toString();
                            // The pager position is read when Save is pressed. Below Q, RenameFile
                            // does nothing, so the name stays unchanged.
                            FileFunctions.RenameFile(mMyViewPager.getCurrentItem(), NewName, MainActivity.mInstance.getContentResolver());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();

        }


        if (v == findViewById(R.id.ButtonGalleryDelete)) {
            // Disabled while the delete runs so repeated taps cannot start a second delete. Every
            // path re-enables it at the end of this branch.
            findViewById(R.id.ButtonGalleryDelete).setEnabled(false);
            DeleteResultFileByIndex(mMyViewPager.getCurrentItem());
            // From API 30 the removal happens in onActivityResult after the user confirms
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Up to and including Q, the file is already gone at this point, so the list entry
                // and pager page are removed at once at the same index.
                int CurrentIndex = mMyViewPager.getCurrentItem();
                if (MainActivity.ResultFileList.size() > 0) {
                    if (CurrentIndex < MainActivity.ResultFileList.size()) {
                        MainActivity.ResultFileList.remove(CurrentIndex);
                        pagerAdapter.deletePage(CurrentIndex);
                        findViewById(R.id.ButtonGalleryDelete).setEnabled(true);
                    }
                }
                // When no images remain, the index is reset to -1 and the gallery closes.
                if ((MainActivity.ResultFileList == null) || (MainActivity.ResultFileList.size() == 0)) {
                    MainActivity.CurrentFileIndex = -1;
                    findViewById(R.id.ButtonGalleryDelete).setEnabled(true);
                    finish();
                }
            }
            // Re-enabled unconditionally, including above Q while the confirmation dialog is still
            // open.
            findViewById(R.id.ButtonGalleryDelete).setEnabled(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Gallery", "Delete activity result");
        // Only RESULT_OK for this request changes anything. If the user cancels, the list and
        // pages stay as they were.
        if (requestCode == REQUEST_PERM_DELETE) {
            switch (resultCode) {
                case RESULT_OK:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Log.d("Gallery", "Delete activity result deleted " + mMyViewPager.getCurrentItem() );
                        if (MainActivity.ResultFileList != null)
                            if (MainActivity.ResultFileList.size() > 0) {
                                if (mMyViewPager.getCurrentItem() >= 0) {
                                    if (mMyViewPager.getCurrentItem() < MainActivity.ResultFileList.size()) {
                                        // The index is checked against the list bounds before
                                        // removal. An empty or null list leaves the list
                                        // untouched.
                                        MainActivity.ResultFileList.remove(mMyViewPager.getCurrentItem());
                                    }
                                }
                            }
                        // The pager page at the current position is removed so the pager stays
                        // aligned with ResultFileList.
                        pagerAdapter.deletePage(mMyViewPager.getCurrentItem());
                        if ((MainActivity.ResultFileList == null) || (MainActivity.ResultFileList.size() == 0)) {
                            MainActivity.CurrentFileIndex = -1;
                            finish();
                        }
                    }
                    break;
                case RESULT_CANCELED:
                    break;
            }
        }
    }

    /**
     * Does nothing for a null or empty list or for an index outside 0..size-1. Otherwise it passes
     * the stored URI string to DeleteResultFile.
     */
    public void DeleteResultFileByIndex(int CurrentIndex) {
        if (MainActivity.ResultFileList != null)
            if (MainActivity.ResultFileList.size() > 0) {
                if ((CurrentIndex >= 0) && (CurrentIndex <= MainActivity.ResultFileList.size() - 1)) {
                    DeleteResultFile(MainActivity.ResultFileList.get(CurrentIndex).GetUri());
                    Log.d("Gallery","ResultFileList " + MainActivity.ResultFileList.get(CurrentIndex).GetUri() );
                }
            }
    }


    /**
     * Exactly one branch runs for any API level. The string is parsed as a content URI on Q and
     * above, but treated as a file path below Q, which matches what SaveImage stores on each
     * release. Any failure is only printed.
     */
    public void DeleteResultFile(String uriresult) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            try {
                    getContentResolver().delete(Uri.parse(uriresult), null, null);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Log.d("Gallery", "Delete a30+ " + uriresult);
            List<Uri> uriList = new ArrayList<Uri>();
            Log.d("Gallery", "Delete a30+ " + uriresult);
            uriList.add(Uri.parse(uriresult));
            // The returned PendingIntent opens the system confirmation dialog. Its outcome comes
            // back to onActivityResult with REQUEST_PERM_DELETE.
            PendingIntent editPendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                IntentSender is = editPendingIntent.getIntentSender();
                startIntentSenderForResult(is, REQUEST_PERM_DELETE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                File fo = new File(uriresult);
                if (fo.exists()) {
                    fo.delete();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        this.mTabLayout = findViewById(R.id.tab_layout);
        this.mMyViewPager = findViewById(R.id.view_pager);
        findViewById(R.id.view_pager).setOnClickListener(this);
        // Init must run after mMyViewPager and mTabLayout are looked up, because it sets the
        // adapter and links the tabs to the pager.
        Init();
        tapGestureDetector = new GestureDetector(this, new TapGestureListener());
        // Every touch goes to the tap detector before performClick. Returning false leaves the
        // event for the ViewPager, so swiping still works.
        findViewById(R.id.view_pager).setOnTouchListener((view, motionEvent) -> {
            tapGestureDetector.onTouchEvent(motionEvent);
            view.performClick();
            return false;
        });
    }

    /**
     * A confirmed single tap, meaning one not followed by a second tap, saves the current position
     * and closes the gallery, just like the back button.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            MainActivity.CurrentFileIndex = mMyViewPager.getCurrentItem();
            finish();
            return true;
        }
    }

    private void Init() {
        final ArrayList<Fragment> fragments = new ArrayList<>();

        // Each image gets its own fragment, in the order the query returns them.
        ArrayList<ResultImage> resultImages = ResultImages.getResultImages(getContentResolver());
        Log.d("Gallery", "init results: " + resultImages.size());
        for (int i = 0; i < resultImages.size(); i++) {
            Fragment fragment = ViewPagerItemFragment.getInstance(resultImages.get(i));
            Log.d("Gallery", "results: " + resultImages.get(i).GetUri());
            fragments.add(fragment);
        }
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        mMyViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mMyViewPager, true);
        // The saved position is applied only when it is above 0, since 0 is already the first page
        // and -1 marks "none". For example, with 3 pages, CurrentFileIndex 2 opens the third page,
        // while -1 stays on the first.
        if (pagerAdapter.getCount() > 0)
            if ((MainActivity.CurrentFileIndex > 0) && (MainActivity.CurrentFileIndex <= pagerAdapter.getCount())) {
                mMyViewPager.setCurrentItem(MainActivity.CurrentFileIndex);
            }
    }

}

/*
 * Takes the URIs returned by a photo picker and turns them into file paths on the history detail
 * fragment. It rejects the whole selection when it holds more than 4 images or exceeds 5MB in
 * total. Accepted file names are then shown in the fragment's file name view. Each rejection
 * clears the fragment's path list, so the later steps see an empty list and show nothing.
 */
package app.payment;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PhotoPickerCallback implements ActivityResultCallback {

    public final HistoryDetailFragment fragment;

    public PhotoPickerCallback(HistoryDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object uris) {
        List uriList = (List) uris;

        fragment.imagePaths = new ArrayList();
        for (int i = 0; i < uriList.size(); i++) {
            String path = HistoryDetailFragment.getFilePathFromUri(fragment.getContext(), (Uri) uriList.get(i));
            if (path != null) fragment.imagePaths.add(path); // an image that cannot be read is not attached
        }

        fragment.imageCount = fragment.imagePaths.size();
        if (fragment.imageCount > 4) {
            fragment.imagePaths = new ArrayList();
            fragment.fileNameView.setText(null);
            fragment.fileNameView.setVisibility(View.GONE);
            Toast.makeText(fragment.getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
        }

        fragment.size = 0L;
        long totalBytes = 0L; // megabytes rounded up, so any total over 5MB counts as more than 5
        for (int i = 0; i < fragment.imagePaths.size(); i++) {
            totalBytes += new File(fragment.imagePaths.get(i)).length();
            // Example: 5,242,880 bytes gives (5,242,880 + 1,048,575) / 1,048,576 = 5, which
            // passes, while one more byte gives 6, which is rejected. The check runs after each
            // file, so the loop stops at the first file that pushes the total over.
            fragment.size = (totalBytes + 1024 * 1024 - 1) / 1024 / 1024;
            if (fragment.size > 5) {
                fragment.imagePaths = new ArrayList();
                fragment.fileNameView.setText(null);
                fragment.fileNameView.setVisibility(View.GONE);
                Toast.makeText(fragment.getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                break;
            }
        }

        String fileNames = "";
        for (int i = 0; i < fragment.imagePaths.size(); i++) {
            // A single file shows its bare name, for example "/a/b/x.jpg" shows as "x.jpg". With
            // several files, each name ends in a newline.
            if (fragment.imagePaths.size() == 1) {
                fileNames = fragment.imagePaths.get(i).substring(fragment.imagePaths.get(i).lastIndexOf("/") + 1);
            } else {
                fileNames += fragment.imagePaths.get(i).substring(fragment.imagePaths.get(i).lastIndexOf("/") + 1) + "\n";
            }
        }

        if (!fileNames.equals("")) {
            fragment.fileNameView.setVisibility(View.VISIBLE);
            fragment.fileNameView.setText(fileNames);
        }
    }
}

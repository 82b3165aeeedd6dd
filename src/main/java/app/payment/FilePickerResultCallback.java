/*
 * Handles the files chosen in the question form's picker: it resolves each Uri to a file path,
 * allows at most four files and 5 MB in total, and shows the kept file names in the fragment's
 * filename view. Results land in the fragment's selectedFiles, selectedCount and totalSizeMb
 * fields.
 */
package app.payment;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FilePickerResultCallback implements ActivityResultCallback<List<Uri>> {

    public final QuestionFragment fragment;

    public FilePickerResultCallback(QuestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(List<Uri> uris) {
        // The list is rebuilt on each pick, so earlier selections are replaced, not added to.
        fragment.selectedFiles = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            String path = QuestionFragment.resolveUriToFile(fragment.getContext(), uris.get(i));
            if (path != null) { // an image that cannot be read is not attached
                fragment.selectedFiles.add(path);
            }
        }
        fragment.selectedCount = fragment.selectedFiles.size();
        // Too many files empties the list, which makes the size check and name listing below do
        // nothing.
        if (fragment.selectedCount > 4) {
            fragment.selectedFiles = new ArrayList<>();
            fragment.filenameView.setText(null);
            fragment.filenameView.setVisibility(View.GONE);
            Toast.makeText(fragment.getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
        }

        // total size in megabytes, rounded up, limited to 5MB
        fragment.totalSizeMb = 0L;
        long totalBytes = 0L;
        int index = 0;
        while (index < fragment.selectedFiles.size()) {
            String path = fragment.selectedFiles.get(index);
            totalBytes += new File(path).length();
            // Adding one megabyte minus one byte before dividing rounds up: 5,242,880 bytes gives
            // 5 and passes, while 5,242,881 bytes gives 6 and rejects the whole selection.
            fragment.totalSizeMb = (totalBytes + 1024L * 1024L - 1) / 1024L / 1024L;
            if (fragment.totalSizeMb <= 5L) {
                index++;
                continue;
            }
            fragment.selectedFiles = new ArrayList<>();
            fragment.filenameView.setText(null);
            fragment.filenameView.setVisibility(View.GONE);
            Toast.makeText(fragment.getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
            break;
        }

        String fileNames = "";
        for (int i = 0; i < fragment.selectedFiles.size(); i++) {
            String path = fragment.selectedFiles.get(i);
            // A single file is shown without a newline; with several, each name is followed by
            // one.
            if (fragment.selectedFiles.size() == 1) {
                fileNames = path.substring(path.lastIndexOf("/") + 1);
            } else {
                fileNames = fileNames + path.substring(path.lastIndexOf("/") + 1) + "\n";
            }
        }
        // Nothing is written when no file survives the checks.
        if (!fileNames.equals("")) {
            fragment.filenameView.setVisibility(View.VISIBLE);
            fragment.filenameView.setText(fileNames);
        }
    }
}

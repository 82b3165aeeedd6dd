package app.payment;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FilePickerResultCallback implements ActivityResultCallback<List<Uri>> {

    public final QuestionFragment fragment;

    public FilePickerResultCallback(QuestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(List<Uri> uris) {
        Objects.toString(uris);
        fragment.filePaths = new ArrayList<>();
        fragment.filePaths.clear();
        for (int i = 0; i < uris.size(); i++) {
            fragment.filePaths.add(QuestionFragment.getPathFromUri(fragment.getContext(), uris.get(i)));
        }
        Objects.toString(fragment.filePaths);
        if (fragment.filePaths.size() > 4) {
            fragment.fileCount = fragment.filePaths.size();
            fragment.fileNameText.setText(null);
            fragment.fileNameText.setVisibility(View.GONE);
            Toast.makeText(fragment.getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
        }

        // total size in whole megabytes, limited to 5MB
        fragment.totalSizeMb = 0L;
        int index = 0;
        while (index < fragment.filePaths.size()) {
            long previousTotal = fragment.totalSizeMb;
            String path = fragment.filePaths.get(index);
            fragment.totalSizeMb = new File(path).length() / 1024L / 1024L + previousTotal;
            if (fragment.totalSizeMb <= 5L) {
                index++;
                continue;
            }
            fragment.filePaths = new ArrayList<>();
            fragment.fileNameText.setText(null);
            fragment.fileNameText.setVisibility(View.GONE);
            Toast.makeText(fragment.getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
            break;
        }

        String fileNames = "";
        for (int i = 0; i < fragment.filePaths.size(); i++) {
            String path = fragment.filePaths.get(i);
            if (fragment.filePaths.size() == 1) {
                fileNames = path.substring(path.lastIndexOf("/") + 1);
            } else {
                fileNames = fileNames + path.substring(path.lastIndexOf("/") + 1) + "\n";
            }
        }
        if (!fileNames.equals("")) {
            fragment.fileNameText.setVisibility(View.VISIBLE);
            fragment.fileNameText.setText(fileNames);
        }
    }
}
